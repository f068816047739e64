/*
 * Looks up checksum strategies by algorithm name, ignoring case, and returns each checksum as a
 * string. For crc32 that string is the decimal form of the unsigned value from ByteUtils; md5 is
 * delegated to StringUtils. validateCheckSum recomputes over the whole array and throws when the
 * result differs from the expected string.
 */
package com.fensalor.mq.util;

import java.util.HashMap;
import java.util.Map;

public final class CheckSumUtils {
	public static final String CHECK_SUM_ALG_CRC32 = "crc32";
	public static final String CHECK_SUM_ALG_MD5   = "md5";
	private CheckSumUtils(){}
	
	/**
	 * Keys are stored lower-cased so that lookups, which lower-case their input, match "CRC32" and
	 * "crc32" alike.
	 */
	private static final Map<String, CheckSumAlg>  SP_CHECK_SUM_ALG = new java.util.HashMap<String, CheckSumAlg>();
	
	private final static CheckSumAlg md5CheckSum = new MD5ChechSum();
	
	private final static CheckSumAlg crc32checkSum = new CRC32CheckSum();

	static{
		SP_CHECK_SUM_ALG.put(CHECK_SUM_ALG_CRC32.toLowerCase(), crc32checkSum);
		SP_CHECK_SUM_ALG.put(CHECK_SUM_ALG_MD5.toLowerCase(), md5CheckSum);
	}
	
	public static boolean isAlgSupport(String alg){
		return SP_CHECK_SUM_ALG.containsKey(alg.toLowerCase());
	}
	
	public static String checkSum(String alg, byte[] bytes, int offset, int length) throws Exception{
		alg = alg.toLowerCase();
		CheckSumAlg algObj = SP_CHECK_SUM_ALG.get(alg);
		if(algObj == null){
			// An unknown name fails with a plain Exception that carries the lower-cased name,
			// rather than returning null.
			throw new Exception("Unsupported check sum operation:" + alg);
		}else{
			return algObj.checkSum(bytes, offset, length);
		}
	}
	
	public static String checkSum(String alg, byte[] bytes) throws Exception{
		return checkSum(alg, bytes, 0, bytes.length);
	}
	
	public static void validateCheckSum(String alg, String checkSum, byte[] b) throws Exception{
		String newCheckSum = checkSum(alg, b, 0, b.length);
		// Comparison is exact string equality, so the expected value must be in the same form
		// produced here, e.g. decimal digits for crc32.
		if(!newCheckSum.equals(checkSum)){
			throw new Exception(String.format("Expected checksum[%s] but get[%s]", checkSum, newCheckSum));
		}
	}
	
	private interface CheckSumAlg{
		public String checkSum(byte[] b, int offset, int length) throws Exception;
	}
	
	private final static class CRC32CheckSum implements CheckSumAlg{
		@Override
		public String checkSum(byte[] b, int offset, int length) throws Exception{
			// Decimal text of the long result, e.g. "3610a686" in hex would appear as "907060870".
			return String.valueOf(ByteUtils.crc32Bytes(b, offset, length));
		}
	}
	
	private static class MD5ChechSum implements CheckSumAlg{
		@Override
		public String checkSum(byte[] b, int offset, int length)
				throws Exception {
			return StringUtils.md5Bytes(b, offset, length);
		}
	}
}
