/*
 * Enum-like type built on EnumType: each constant adds itself to a static list, which valueOf
 * searches by toString and values copies out.
 */
package com.fensalor.mq.util.json;

import com.fensalor.mq.EnumType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JsonMapperType extends EnumType implements Serializable{

    private static final long serialVersionUID = -4192142017550653857L;

    /**
     * Declared before Gson so that the list already exists when Gson's constructor adds itself;
     * static fields initialize in textual order, so swapping them would make that add fail on a
     * null list.
     */
    private static final List<JsonMapperType> values = new ArrayList<JsonMapperType>();

    public static final JsonMapperType Gson = new JsonMapperType("Gson");
    
    private JsonMapperType(String enumStr) {
        super(enumStr);
        values.add(this);
    }

    public static JsonMapperType valueOf(String name) {
        for (JsonMapperType type : values) {
            if (type.toString().equals(name)) {
                return type;
            }
        }
        // Reached when no registered constant's toString equals name exactly; the comparison is
        // case-sensitive.
        throw new IllegalArgumentException(name + " is not a EnumType.");
    }
    
    public static JsonMapperType[] values() {
        return values.toArray(new JsonMapperType[values.size()]);
    }

}
