// Stand-in for the host application server's class com.fensalor.util.DBM:
// the older key-value file of the host (see DbmFile), told apart from NewDBM by its magic number.
package com.fensalor.util;

import java.io.File;
import java.io.IOException;

public class DBM extends DbmFile {
    static final int MAGIC = 0x46444231; // "FDB1"

    /** mode: the host's open flags; the file is always opened for reading and writing, created when missing. */
    public DBM(File file, int mode) throws IOException {
        super(file, mode, MAGIC);
    }

    /** TRUE for a file of this format, FALSE for another, null when the file is missing or empty. */
    public static Boolean isDBMFile(String path) throws IOException {
        Integer m = readMagic(path);
        return m == null ? null : Boolean.valueOf(m == MAGIC);
    }
}
