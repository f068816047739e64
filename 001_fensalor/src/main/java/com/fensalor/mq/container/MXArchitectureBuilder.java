/*
 * Declares a single void operation that takes no arguments.
 */
package com.fensalor.mq.container;

/**
 * 构建完整的原生结构
 * 
 * @see MQMicroContainer
 */
public interface MXArchitectureBuilder {
    public void buildMXArchitecture();
}
