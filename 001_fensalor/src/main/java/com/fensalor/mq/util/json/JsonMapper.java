/*
 * Contract for converting objects to and from JSON strings, by Class or by reflective Type.
 */
package com.fensalor.mq.util.json;

import java.lang.reflect.Type;

public interface JsonMapper {

    public String toJson(Object object);

    public <T> T fromJson(String json, Class<T> classOfT) throws Exception;

    public <T> T fromJson(String json, Type typeOfT) throws Exception;
}
