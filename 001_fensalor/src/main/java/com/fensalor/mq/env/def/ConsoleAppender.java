/*
 * Writes each log record to standard output as one bracketed line, followed by any stack trace,
 * and holds the text in a buffer until the outputer thread asks for a flush.
 */
package com.fensalor.mq.env.def;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConsoleAppender extends LogAppender {
    /**
     * Autoflush is off, so text reaches the console only when flushLog runs. When System.out is
     * null, both methods do nothing.
     */
    final static PrintWriter out = System.out == null ?
            null : new PrintWriter(System.out, false);

    private final static SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public void flushLog() {
        if (out == null) return;
        out.flush();
    }

    @Override
    public void appendLog(LogRecord log) {
        if (out == null) return;
        StringBuilder sb = new StringBuilder();
        // Each line reads [LEVEL][yyyy-MM-dd HH:mm:ss.SSS][thread][logger name], then a tab, then
        // the message.
        sb.append("[").append(log.level.getName()).append("]");
        sb.append("[").append(dateFormat.format(new Date(log.time))).append("]");
        sb.append("[").append(log.thread).append("]");
        sb.append("[").append(log.logger.getName()).append("]");
        sb.append("\t");
        sb.append(log.msg);
        out.println(sb);
        if (log.err != null) {
            log.err.printStackTrace(out);
        }
    }
}
