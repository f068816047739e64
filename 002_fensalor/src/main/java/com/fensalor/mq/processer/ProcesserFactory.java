/*
 * Builds a Processer from its config by process name. Only "redirect" is supported and yields a
 * RedirectProcesser; any other value raises an exception. Because the constant is compared first,
 * a null process gets that exception too.
 */
package com.fensalor.mq.processer;

import com.fensalor.mq.config.processer.ProcesserConfig;
import com.fensalor.mq.processer.redirect.RedirectProcesser;
import com.fensalor.mq.server.MQServer;

public final class ProcesserFactory {
    private static final String PROCESS_BINDING = "redirect";
    private ProcesserFactory() {
    }

    public static Processer createProcesser(MQServer server, ProcesserConfig config)
        throws Exception {
        String process = config.getProcess();
        if ( PROCESS_BINDING.equals(process)) {
            return new RedirectProcesser(config, server);
        }
        throw new Exception("Unsupported process:"+process);
    }
}
