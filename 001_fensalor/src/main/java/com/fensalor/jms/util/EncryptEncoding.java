/*
 * Encrypts and decrypts message bodies with a JCE cipher chosen per message by the string property
 * MQ_FENSALOR_Cipher_Protocols. The property holds an algorithm name, optionally followed by a
 * comma and a provider name. needEncode and needDecode only check that the property exists; encode
 * and decode parse it and delegate to the static methods. The static encode generates a new random
 * key on each call and returns a 4-byte big-endian key length, the encoded key and then the
 * ciphertext; the static decode reads that same layout back.
 */
package com.fensalor.jms.util;

import com.fensalor.logging.Level2;
import com.fensalor.mq.message.MessageCoding;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * 加密编解工具类
 */

public class EncryptEncoding implements MessageCoding
{
	private static Logger logger = Logger.getLogger("Encoding.Encrypt");
	/**
	 * Splits only when the first comma is past index 0. For example, "AES, BC" gives {"AES","BC"},
	 * while ",BC" or "AES" keep the whole trimmed text as the algorithm with a null provider.
	 */
	private String[] parse(String algorithms)throws Exception{
		String algorithm;
		String provider = null;
		if(	algorithms.indexOf(',') > 0) {
			int p = algorithms.indexOf(',');
			algorithm = algorithms.substring(0,p).trim();
			provider = algorithms.substring(p+1).trim();
		} else {
			algorithm = algorithms.trim();
		}
	
		String[] as = new String[2];
		as[0]=algorithm;
		as[1]=provider;
		return as;
	}
	private final static int SYMBOL_ENCRYPT = 0x13;
	public int getSymbol() {
		return SYMBOL_ENCRYPT;
	}

	/**
	 * A JMSException while reading the property is swallowed and treated as "no decryption
	 * needed".
	 */
	public boolean needDecode(Message msg) {
		try{
			if (msg.getStringProperty("MQ_FENSALOR_Cipher_Protocols") != null) {
				return true;
			}
		} catch(JMSException e){
		}
		return false;
	}

	public byte[] decode(Message msg, byte[] data) {
		String algorithms = null;
		try{
			algorithms = msg.getStringProperty("MQ_FENSALOR_Cipher_Protocols");
			if(algorithms == null) {
				return data;
			}
			String[] as=parse(algorithms);
			
			return decode(as[0],as[1],data);
		} catch(Exception e){
			logger.log(Level2.ERROR, "decode fail use "+algorithms, e);
			return data;
		}
	}

	public static byte[] decode(String algorithm, String provider, byte[] data)
			throws Exception {
		if (data.length < 4) // CodecHeader lenth = 4
			return data;
		if(logger.isLoggable(Level.FINE)) {
			logger.log(Level2.DEBUG, "decode message use "+algorithm);
		}
		// 读出密钥
		int klen = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16)
				| ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		// A declared key length beyond the available bytes returns the input unchanged instead of
		// reading past the end. For example, a header of 16 on a 10-byte array does this.
		if (data.length < 4 + klen) {
			return data;
		}
		// The key occupies bytes 4 to 4+klen; everything after it is ciphertext.
		SecretKeySpec key = new SecretKeySpec(data, 4, klen, algorithm);

		// 计算
		Cipher cipher;
		if (provider == null) {
			// With a null provider, the JCE picks the first installed provider that supports the
			// algorithm.
			cipher = Cipher.getInstance(algorithm);
		} else {
			cipher = Cipher.getInstance(algorithm, provider);
		}
		cipher.init(Cipher.DECRYPT_MODE, key); // 初始化解密

		// 解密
		return cipher.doFinal(data, 4 + klen, data.length - 4 - klen);
	}
	
	public boolean needEncode(Message msg) {
		try{
			if (msg.getStringProperty("MQ_FENSALOR_Cipher_Protocols") != null) {
				return true;
			}
		} catch(JMSException e){
		}
		return false;
	}

	public byte[] encode(Message msg, byte[] data) {
		
		String algorithms = null;
		try{
			algorithms = msg.getStringProperty("MQ_FENSALOR_Cipher_Protocols");
			if(algorithms == null) {
				return data;
			}
			String[] as=parse(algorithms);
			
			return encode(as[0],as[1],data);
		} catch(Exception e){
			logger.log(Level2.ERROR, "encode fail use "+algorithms, e);
			// A failure here is rethrown as an unchecked IllegalStateException, so the caller
			// never gets the plain bytes back as if they had been encoded.
			throw new IllegalStateException("encode fail use "+algorithms, e);
		}
	}

	public static byte[] encode(String algorithm, String provider, byte[] data)
			throws Exception {
		if(logger.isLoggable(Level.FINE)) {
			logger.log(Level2.DEBUG, "encode message use "+algorithm);
		}
		SecureRandom sr = new SecureRandom();
		Cipher cipher;
		KeyGenerator kgen;
		if (provider == null) {
			cipher = Cipher.getInstance(algorithm);
			kgen = KeyGenerator.getInstance(algorithm);
		} else {
			cipher = Cipher.getInstance(algorithm, provider);
			kgen = KeyGenerator.getInstance(algorithm, provider);
		}
		/* 声明KeyGenerator对象 接受一个特定的随机源（该类提供加密强随机数生成器 CSPRNG） */
		kgen.init(sr);
		// The generator is initialised only with a random source, so the key size is the
		// provider's default for the algorithm.
		SecretKey key = kgen.generateKey();

		byte[] ke = key.getEncoded(); // 获取密钥
		int klen = ke.length;

		cipher.init(Cipher.ENCRYPT_MODE, key);// 初始化加密

		byte[] ed = cipher.doFinal(data);// 计算结束,完成加密

		// 合并参数
		byte[] r = new byte[4 + klen + ed.length];
		r[0] = (byte) ((klen >>> 24) & 0xFF);
		r[1] = (byte) ((klen >>> 16) & 0xFF);
		r[2] = (byte) ((klen >>> 8) & 0xFF);
		r[3] = (byte) (klen & 0xFF);
		System.arraycopy(ke, 0, r, 4, klen);
		System.arraycopy(ed, 0, r, 4 + klen, ed.length);
		return r;
	}

	/**
	 * Round-trips a fixed sample string through each listed algorithm with the default provider.
	 * It prints the ciphertext and the decrypted text, or the error for an algorithm the runtime
	 * rejects.
	 */
	public static void main(String[] args) throws Exception {
		// 加密解密 PBE PBEWithMD5AndDES PBEWithHmacSHA1AndDESede
		String[] algorithms = {"AES", "ARCFOUR/R4", "Blowfish", "DES", "DESede", 
				"ECIES", "PBEWithMD5AndDES", "PBEWithHmacSHA1AndDESede", "RC5"
				, "RSA"};
		for (String algorithm:algorithms) {
			try{
				EncryptEncoding ec=new EncryptEncoding(); 
				ec.parse(algorithm);
				byte[] s = encode(algorithm, null, "测试加密".getBytes());
	
				System.out.println(algorithm + " 密文:" + new String(s));
				System.out.println(algorithm + " 解密成:" + new String(decode(algorithm, null, s)));
			} catch(Exception e){
				System.err.println(algorithm+"不支持=="+e.getLocalizedMessage());
			}
		}
	}

}
