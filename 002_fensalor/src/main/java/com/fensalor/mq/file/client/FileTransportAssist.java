/*
 * Shared names for file-transfer messages: message property keys, all prefixed with "file:", and
 * the two system queues used for admin requests and replies.
 */
package com.fensalor.mq.file.client;

public final class FileTransportAssist {

    public static final String  PROP_MSG_START   = "file:msg_start";

    public static final String  PROP_MSG_SEQ     = "file:msg_seq";

    public static final String  PROP_FILE_UID    = "file:file_uid";

    public static final String  PROP_FILE_SIZE   = "file:file_size";

    public static final String  PROP_FILE_NAME   = "file:file_name";

    public static final String  PROP_MSG_NUM     = "file:msg_num";

    public static final String  PROP_START_TIME  = "file:start_time";

    public static final String  PROP_FILE_REMARK = "file:file_remark";

    public static final String  PROP_MSG_SIEZ    = "file:msg_size";

    public static final String  PROP_SENDER      = "file:sender";

    public static final String  PROP_SRC_ROUTER  = "file:src_router";

    public static final String  PROP_FILE_MD5    = "file:file_md5";

    public static final String  PROP_HAS_MD5     = "file:has_md5";

    public static final String  PROP_POOL_TRACK  = "file:pool_track";

    /**
     * Admin requests go to this queue, and replies come back on QUEUE_ADMIN_REPLY.
     */
    public static final String  QUEUE_ADMIN_REQUEST = "SYSTEM.Queue.Local.FT_ADMIN_REQUEST";

    public static final String  QUEUE_ADMIN_REPLY = "SYSTEM.Queue.Local.FT_ADMIN_REPLY";

    /**
     * The private constructor prevents instances; the class only holds constants.
     */
    private FileTransportAssist() {}
}
