// Stand-in for the host application server's interface com.fensalor.util.ThreadPoolStats:
// the statistics type of a thread pool; the code only names it as a return type.
package com.fensalor.util;

public interface ThreadPoolStats {
}
