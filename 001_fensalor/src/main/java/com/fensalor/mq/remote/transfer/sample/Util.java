/*
 * Static helpers: Properties read from and written to XML files, a fixed-width hex formatter, and
 * a null-aware array length.
 */
package com.fensalor.mq.remote.transfer.sample;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Util 
{
    /**
     * Values from the file override defProps. A missing file yields a copy of defProps, or empty
     * properties when defProps is null.
     */
    public static Properties loadProperties(File file,Properties defProps) throws IOException 
    {
        Properties props = new Properties();
        if (file.exists()) {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                props.loadFromXML(in);
            }finally {
                in.close();
            }
        }
        if (defProps == null) {
            return props;
        }
        Properties ret = new Properties();
        ret.putAll(defProps);
        ret.putAll(props);
        return ret;
    }
    public static void saveProperties(File file,Properties props) throws IOException 
    {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            props.storeToXML(out, null);
        }finally {
            out.close();
        }
    }
    /**
     * Keeps the last eight hex digits: 255 gives 000000ff, while values above 0xffffffff lose
     * their high digits.
     */
    public static String fixZero(long l) 
    {
        String s="00000000"+Long.toHexString(l);
        return s.substring(s.length()-8);
    }
    public static int sizeOf(byte[] bs) 
    {
        return bs==null?0:bs.length;
    }
}
