package com.fensalor.mq.module;

import com.fensalor.util.Utils;

import java.util.List;
import java.util.Map;

/**
 * Extension point a module declares: its id, namespace (moduleId.pointId) and the attributes
 * an extension of it may set.
 */
public class MQExtensionPoint {

    private String id;

    private String namespace;

    /** declared attributes by name */
    private Map<String,MQModuleAttribute> attributes = Utils.newMap();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The name is not kept: nothing reads it. */
    public void setName(String name) {
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Replaces the whole map, so attributes set before are dropped. Of two attributes with the
     * same name, the later one in the list wins.
     */
    public void setAttributes(List<MQModuleAttribute> attributes) {
        Map<String,MQModuleAttribute> map = Utils.newMap();
        for (MQModuleAttribute attribute : attributes) {
            map.put(attribute.getName(), attribute);
        }
        this.attributes = map;
    }

    /** The declared attribute of that name, or null. */
    public MQModuleAttribute getAttribute(String name) {
        // Returns null both for an unknown name and before any attributes are set, since the map
        // starts empty.
        return attributes.get(name);
    }
}
