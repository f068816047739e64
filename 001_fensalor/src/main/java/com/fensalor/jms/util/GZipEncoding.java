/*
 * Compresses and decompresses message bodies with GZIP when the string property
 * MQ_FENSALOR_Compress_Algorithm equals "gzip", ignoring case. Any other value, a missing property
 * or a JMSException means the body is left alone. In both directions a caught exception is logged
 * and the input bytes are returned unchanged.
 */
package com.fensalor.jms.util;

import com.fensalor.logging.Level2;
import com.fensalor.mq.message.MessageCoding;
import com.fensalor.util.ByteBufferManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * GZIP压缩编解工具类
 */

public class GZipEncoding implements MessageCoding
{
	private static Logger logger = Logger.getLogger("Encoding.Encrypt");
	private final static int SYMBOL_GZIP = 0x14;
	public int getSymbol() {
		return SYMBOL_GZIP;
	}

	public boolean needEncode(Message msg) {
		try{
			if (!"gzip".equalsIgnoreCase(msg.getStringProperty("MQ_FENSALOR_Compress_Algorithm"))) {
				return false;
			}
			return true;
		} catch(JMSException e){
		}
		return false;
	}

	public byte[] encode(Message msg, byte[] data) {
		try {
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level2.DEBUG, "gzip compress message ");
			}
			// Half the input length is only an initial capacity; the stream grows as needed.
			// finish writes the GZIP trailer without closing the underlying stream, so toByteArray
			// sees complete output.
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2);
			GZIPOutputStream gzipOut = new GZIPOutputStream(out);
			gzipOut.write(data);
			gzipOut.finish();
			return out.toByteArray();
		} catch(Exception e) {
			logger.log(Level2.ERROR, "gzip compress data fail");
			return data;
		}
	}

	public boolean needDecode(Message msg) {
		try {
			if (!"gzip".equalsIgnoreCase(msg.getStringProperty("MQ_FENSALOR_Compress_Algorithm"))) {
				return false;
			}
			return true;
		} catch (JMSException e) {
		}

		return false;
	}

	public byte[] decode(Message msg, byte[] data) {
		// The scratch buffer comes from a shared manager and is handed back in the finally block
		// whether decompression succeeds or fails, so it must not be referenced after decode
		// returns.
		byte[] buffer = ByteBufferManager.getManager().allocBuffer();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length << 1);
		ByteArrayInputStream in = new ByteArrayInputStream(data);

		try {
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level2.DEBUG, "gzip deCompress message ");
			}
			GZIPInputStream gzipIn = new GZIPInputStream(in);

			int read;
			// Copies decompressed chunks into the output until read stops returning positive
			// counts.
			while((read = gzipIn.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

			return out.toByteArray();
		} catch (Exception e) {
			logger.log(Level2.ERROR, "gzip decompress data fail");
			return data;
		} finally {
			ByteBufferManager.getManager().freeBuffer(buffer);
		}
	}
}
