// Stand-in for the host application server's class com.fensalor.util.FileUtil:
// file helpers over java.io and java.security.
package com.fensalor.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileUtil {
    private FileUtil() {
    }

    /** Closes quietly; null is allowed. */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /** The MD5 digest of the file's content, as lower-case hex. */
    public static String md5(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                md.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest())
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** Deletes a directory with everything under it; true if it is gone. */
    public static boolean removeDir(File dir) {
        return removeFile(dir, true);
    }

    public static boolean removeFile(File file) {
        return removeFile(file, false);
    }

    /** Deletes the file; a directory loses its content first when recursive is true. */
    public static boolean removeFile(File file, boolean recursive) {
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children)
                    removeFile(child, true);
        }
        return file.delete() || !file.exists();
    }
}
