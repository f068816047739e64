// Stand-in for the host application server's class com.fensalor.util.NewDBM:
// the newer key-value file of the host (see DbmFile).
package com.fensalor.util;

import java.io.File;
import java.io.IOException;

public class NewDBM extends DbmFile {
    static final int MAGIC = 0x46444232; // "FDB2"

    /** mode: the host's open flags; the file is always opened for reading and writing, created when missing. */
    public NewDBM(File file, int mode) throws IOException {
        super(file, mode, MAGIC);
    }
}
