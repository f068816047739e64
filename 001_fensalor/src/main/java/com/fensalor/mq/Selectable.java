/*
 * Lets an object be viewed as a map of named values.
 */
package com.fensalor.mq;

import java.util.Map;

/**
 * 这个接口支持选择器功能，而接口方法提供了转换成MAP的能力。
 */
public interface Selectable {
    Map<String, Object> toMap();
}
