package com.fensalor.mq.file.server.event;

/**
 * 文件传输的操作配置。
 * 
 */
public class FileTransportEventListenerOperationConfig {
}
