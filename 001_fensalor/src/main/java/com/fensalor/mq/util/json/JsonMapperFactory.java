/*
 * Builds a mapper for a JsonMapperType: Gson gives a new GsonAdapter, and any other type gives
 * null.
 */
package com.fensalor.mq.util.json;

public class JsonMapperFactory {

    private JsonMapperFactory() {

    }

    public static JsonMapper createJsonMapper(JsonMapperType type) {
        JsonMapper mapper = null;
        if (type.equals(JsonMapperType.Gson)) {
            mapper = new GsonAdapter();
        }
        return mapper;
    }

}
