/*
 * Management interface for redirect mappings, registered under an ObjectName built from the
 * Manager type and its service name. It adds a mapping from a source to a destination for given
 * MIME types, removes all mappings of a source or just one MIME type, and lists or looks up
 * configurations.
 */
package com.fensalor.mq.redirect;

import com.fensalor.mq.config.redirect.RedirectConfig;
import com.fensalor.mq.manager.MQManagerMBean;
import com.fensalor.mq.mbeans.MBeanUtils;
import com.fensalor.mq.mbeans.MQType;

import java.util.Collection;

import javax.management.ObjectName;

public interface RedirectMapManagerMBean extends MQManagerMBean {
    String SERVICE_NAME = "RedirectMapManager";

    ObjectName OBJECT_NAME = MBeanUtils.createObjectName(MQType.Manager, SERVICE_NAME);

    void addRedirectMap(String source, String destination, String mimeTypes) throws Exception;

    boolean removeRedirctMap(String source) throws Exception;

    boolean removeRedirectMap(String source, String mimeType) throws Exception;

    Collection<RedirectConfig> getRedirectMaps();

    RedirectConfig getRedirctConfig(String source);
}
