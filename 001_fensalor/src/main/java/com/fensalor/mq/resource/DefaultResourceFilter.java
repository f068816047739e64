/*
 * Matches a ResourceConfig against optional criteria: each non-null one of name, mqType and
 * resourceType must equal the config's value, and the first mismatch returns false.
 */
package com.fensalor.mq.resource;

import com.fensalor.mq.EnumType;
import com.fensalor.mq.config.resource.ResourceConfig;
import com.fensalor.mq.config.resource.ResourceType;
import com.fensalor.mq.mbeans.MQType;

public class DefaultResourceFilter implements ResourceFilter {
    private MQType mqType;
    private ResourceType resourceType;
    private EnumType subType;
    private String name;

    public DefaultResourceFilter(MQType mqType, ResourceType resourceType, EnumType subType, String name) {
        this.mqType = mqType;
        this.resourceType = resourceType;
        this.subType = subType;
        this.name = name;
    }

    public boolean accept(ResourceConfig config) {
        boolean res = false;
        if (this.name != null) {
            res = config.getName().equals(this.name);
            if (!res) {
                return false;
            }
        }

        if (this.mqType != null) {
            res = config.getMQType().equals(this.mqType);
            if (!res) {
                return false;
            }
        }

        if (this.resourceType != null) {
            res = config.getType().equals(this.resourceType);
            if (!res) {
                return false;
            }
        }

        if (this.subType != null) {
        }

        // res is set only by a comparison that ran, so with name, mqType and resourceType all null
        // the result is false whatever subType holds.
        return res;
    }
}
