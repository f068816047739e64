/*
 * Holds one configured extension of a module: the attribute strings read for it and typed readers
 * over them. Class-valued attributes are created through the owning module's newInstance and
 * cached per attribute name, and resource-valued ones are looked up through the module's class
 * loader. The target point, its id and namespace are filled in through setters by the code that
 * builds the extension.
 */
package com.fensalor.mq.module;

import com.fensalor.util.Utils;

import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * Extension describe
 *
 */
public class MQExtension {
    
    /**
     * Owning module; it supplies the class loader and the instantiation used by getValueAsClass
     * and getValueAsResource.
     */
    private final MQModule module;
    
    /** Referenced namesapce */
    private String namesapce;
    
    /** Referenced PointID */
    private String pointId;
    
    /** Referenced Point */
    private MQExtensionPoint point;
    
    /** attribute values */
    private Map<String,String> values = Utils.newMap();
    
    /** extension instance */
    private Map<String,Object> objects = Utils.newMap();

    public MQExtension(MQModule module){
        this.module = module;
    }

    public MQExtensionPoint getPoint() {
        return point;
    }

    public void setPoint(MQExtensionPoint point) {
        this.point = point;
    }

    public Map<String, String> getValues() {
        return values;
    }

    public Set<String> getNames(){
        return values.keySet();
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }
    
    public String getValue(String name){
        return values.get(name);
    }
    
    /**
     * parseBoolean gives false for a missing value or anything but "true" in any case, so "TRUE"
     * is true and "yes" is false.
     */
    public boolean getValueAsBoolean(String name){
        return Boolean.parseBoolean(values.get(name));
    }
    
    /**
     * Throws NumberFormatException when the attribute is missing or is not a decimal int.
     */
    public int getValueAsInt(String name){
        return Integer.parseInt(values.get(name));
    }
    
    /**
     * Synchronized so two threads asking for one name share a single instance; a missing value
     * returns null before the cache is checked.
     */
    public synchronized Object getValueAsClass(String name) throws MQModuleException{
        String value = values.get(name);
        if(value == null) return null;
        if(objects.containsKey(name)){
            return objects.get(name);
        }
        Object o = module.newInstance(value);
        objects.put(name, o);
        return o;
    }
    
    public URL getValueAsResource(String name){
        String value = values.get(name);
        if(value == null) return null;
        ClassLoader loader = module.getLoader();
        if(loader == null){
            loader = Thread.currentThread().getContextClassLoader();
        }
        // Falls back to the thread context loader when the module has none; getResource returns
        // null if the path is not found.
        return loader.getResource(value);
    }

    @Override
    public String toString() {
        return "extends " + pointId +"\t "+values;
    }

    public String getNamesapce() {
        return namesapce;
    }

    public void setNamesapce(String namesapce) {
        this.namesapce = namesapce;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }
}
