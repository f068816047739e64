/*
 * Describes one attribute that an extension point declares: its name, type name, a use flag, a
 * base and a default value. A static table maps XML Schema simple type names, plus the two
 * extension kinds "java" and "resource", to Java classes. getJavaType resolves the type through
 * this table, and MQModule.config uses the result as the parameter type when it looks up a setter.
 * Attributes are equal and hash alike by name alone.
 */
package com.fensalor.mq.module;

import com.fensalor.util.Utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.Map;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * Extension provider Attribute
 *
 */
public class MQModuleAttribute implements Serializable {

    private static final long serialVersionUID = 3780659547395035787L;

    /**
     * Filled once in the static block and only read afterwards; several names share a class, e.g.
     * base64Binary and hexBinary both map to byte[].
     */
    private static Map<String, Class<?>> xsdType2Java = Utils.newMap();
    
    /** value is a java classname */
    public static final String KIND_JAVA = "java";

    /** value is a resource path */
    public static final String KIND_RESOURCE = "resource";
    
    /**
     * Config type sypport you here:
     *      java.lang.String => <xsd:simpleType name="string">
           java.math.BigInteger => <xsd:simpleType name="positiveInteger">
           int => <xsd:simpleType name="int">
           long => <xsd:simpleType name="long">
           short => <xsd:simpleType name="short">
           java.math.BigDecimal => <xsd:simpleType name="decimal">
           float => <xsd:simpleType name="float">
           double => <xsd:simpleType name="double">
           boolean => <xsd:simpleType name="boolean">
           byte => <xsd:simpleType name="byte">
           javax.xml.namespace.QName => <xsd:simpleType name="QName">
           javax.xml.datatype.XMLGregorianCalendar => <xsd:simpleType name="dateTime">
           byte[] => <xsd:simpleType name="base64Binary">
           byte[] => <xsd:simpleType name="hexBinary">
           long =>  <xsd:simpleType name="unsignedInt">
           int => <xsd:simpleType name="unsignedShort">
           short => <xsd:simpleType name="unsignedByte">
           javax.xml.datatype.XMLGregorianCalendar => <xsd:simpleType name="time">
           javax.xml.datatype.XMLGregorianCalendar => <xsd:simpleType name="date">
           javax.xml.datatype.XMLGregorianCalendar => <xsd:simpleType name="g">
           java.lang.Object => <xsd:simpleType name="anySimpleType">
           javax.xml.datatype.Duration => <xsd:simpleType name="duration">
           javax.xml.namespace.QName => <xsd:simpleType name="NOTATION">
     */ 
    //simple type
    public static final String TYPE_STRING = "string";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_INT = "int";
    
    static{
        xsdType2Java.put(TYPE_STRING, String.class);
        xsdType2Java.put("positiveInteger",BigInteger.class);
        xsdType2Java.put(TYPE_INT,int.class);
        xsdType2Java.put("long",long.class);
        xsdType2Java.put("short",short.class);
        xsdType2Java.put("decimal",BigDecimal.class);
        xsdType2Java.put("float",float.class);
        xsdType2Java.put("double",double.class);
        xsdType2Java.put(TYPE_BOOLEAN,boolean.class);
        xsdType2Java.put("byte",byte.class);
        xsdType2Java.put("QName",QName.class);
        xsdType2Java.put("dateTime",XMLGregorianCalendar.class);
        xsdType2Java.put("base64Binary",byte[].class);
        xsdType2Java.put("hexBinary",byte[].class);
        // Unsigned types map to the next wider primitive, so unsignedInt maps to long and its full
        // range fits.
        xsdType2Java.put("unsignedInt",long.class);
        xsdType2Java.put("unsignedShort",int.class);
        xsdType2Java.put("unsignedByte",short.class);
        xsdType2Java.put("time",XMLGregorianCalendar.class);
        xsdType2Java.put("date",XMLGregorianCalendar.class);
        // Time-related names, "g" among them, all map to XMLGregorianCalendar.
        xsdType2Java.put("g",XMLGregorianCalendar.class);
        xsdType2Java.put("anySimpleType",Object.class);
        xsdType2Java.put("duration",Duration.class);
        xsdType2Java.put("NOTATION",QName.class);

        //extension type
        xsdType2Java.put(KIND_JAVA,Object.class);
        // getMethod matches parameter types exactly, so a "java" attribute needs a setter taking
        // Object and a "resource" attribute one taking URL.
        xsdType2Java.put(KIND_RESOURCE,URL.class);
    }
    
    private String name;
    private String type;
    private boolean use;
    private String baseOn;
    private String defaultValue;
    
    public MQModuleAttribute(String name,String type, boolean use, String baseOn, String defaultValue){
        this.name = name;
        this.type = type;
        this.use = use;
        this.baseOn = baseOn;
        this.defaultValue = defaultValue;
    }
    
    public MQModuleAttribute(){
        
    }

    public String getName() {
        return name;
    }
    
    /** name with its first letter upper-cased, for building setter names */
    public String geTiletName() {
        // A null or empty name is returned as is; "port" becomes "Port".
        if(name == null || name.length() == 0) return name;
        return Character.toUpperCase(name.charAt(0))+name.substring(1);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }
    
    public Class<?> getJavaType(){
        // A type not in the table gives null, e.g. "gYear", since only "g" is listed.
        return xsdType2Java.get(type);
    }
    
    public void setType(String type) {
        this.type = type;
    }

    public boolean isUse() {
        return use;
    }

    public void setUse(boolean use) {
        this.use = use;
    }

    public String getBaseOn() {
        return baseOn;
    }

    public void setBaseOn(String baseOn) {
        this.baseOn = baseOn;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    @Override
    public int hashCode() {
        // Hashes by name to stay consistent with equals; an unnamed attribute falls back to
        // identity.
        return name == null ? super.hashCode() : name.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof MQModuleAttribute))return false;
        // Attributes with the same name are equal whatever their type or default; an unnamed one
        // equals only itself.
        return name == null ? super.equals(obj) : name.equals(((MQModuleAttribute)obj).name);
    }

    @Override
    public String toString() {
        // Prints as name and type, e.g. "port:int".
        return this.name+":"+this.type;
    }
    
}
