/*
 * Serializable predicate that decides whether a ResourceConfig is accepted.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.config.resource.ResourceConfig;

import java.io.Serializable;

public interface ResourceFilter extends Serializable {
    boolean accept(ResourceConfig config);
}
