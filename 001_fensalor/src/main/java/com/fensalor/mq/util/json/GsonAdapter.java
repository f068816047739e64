/*
 * JsonMapper backed by one Gson instance per adapter; each method hands its arguments straight to
 * Gson.
 */
package com.fensalor.mq.util.json;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonAdapter implements JsonMapper {
    
    
    private Gson gson = new Gson();

    @SuppressWarnings("unchecked")
    public <T> T fromJson(String json, Class<T> classOfT) throws Exception {
        return gson.fromJson(json, classOfT);
    }

    /**
     * Unlike the interface method, this overload declares no checked exception.
     */
    public Object fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public String toJson(Object obj) {
        return gson.toJson(obj);
    }

}
