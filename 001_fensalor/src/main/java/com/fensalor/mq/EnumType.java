/*
 * Base for serializable enumeration-like constants identified by a string value, which equality,
 * hashing and toString all use. A demo entry point round-trips one constant through Java
 * serialization and prints whether the result is the same instance.
 */
package com.fensalor.mq;

import com.fensalor.mq.mbeans.MQType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class EnumType implements Serializable {
    private static final long serialVersionUID = 113844576630613531L;
    
    private String value;
    
    public String toString(){
	return value;
    }
    
    protected EnumType(final String value) { 
	    this.value = value;
    }
    
    /**
     * Two objects match when their runtime class names are equal and their values are equal, so
     * same-named classes from different class loaders also match.
     */
    public boolean equals(Object obj) {
	if (getClass().getName().equals(obj.getClass().getName()) == false){
	    return false;
	}
	
	EnumType myObj = (EnumType) obj;
	return value.equals(myObj.value);
    }
    
    
    public int hashCode() {
	return value.hashCode();
    }
    
    /**
     * Prints false unless MQType hands back a shared instance on deserialization, since readObject
     * otherwise yields a new object.
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	ObjectOutputStream dos = new ObjectOutputStream(out);
	
	MQType type = MQType.Resource;
	
	dos.writeObject(type);
	dos.flush();
	
	
	ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
	ObjectInputStream dis = new ObjectInputStream(in);
	MQType objType = (MQType) dis.readObject();
	
	System.out.println(objType == type);
    }
}
