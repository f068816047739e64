package com.fensalor.mq.util;

public final class DestinationUtils {
  // temporary queue type
  private static final String TEMPORARY_QUEUE_TYPE = "TempQ";

  // temporary topic type
  private static final String TEMPORARY_TOPIC_TYPE = "TempT";

  // 服务器上定义的queue类型destination名称的前缀
  public static final String QUEUE_PREFIX = "AMQ.Queue.";

  // 服务器上定义的topic类型destination名称的前缀
  public static final String TOPIC_PREFIX = "AMQ.Topic.";

  // 临时队列名称前缀
  public static final String TEMP_QUEUE_PREFIX = "AMQ.TempQ.";

  // 临时订阅主题名称前缀
  public static final String TEMP_TOPIC_PREFIX = "AMQ.TempT.";

  // 扩展的Destination名称前缀
  public static final String EXT_PREFIX = "AMQ.Ext.";

  private DestinationUtils() {
  }

  public static String getName(String aDest) {
    String prefix = null;
    // Prefixes are checked in order; none is a prefix of another, so at most one matches.
    if (aDest.startsWith(QUEUE_PREFIX)) {
        prefix = QUEUE_PREFIX;
    } else if (aDest.startsWith(TOPIC_PREFIX)) {
        prefix = TOPIC_PREFIX;
    } else if (aDest.startsWith(TEMP_QUEUE_PREFIX)) {
        prefix = TEMP_QUEUE_PREFIX;
    } else if (aDest.startsWith(TEMP_TOPIC_PREFIX)) {
        prefix = TEMP_TOPIC_PREFIX;
    } else if (aDest.startsWith(EXT_PREFIX)) {
        prefix = EXT_PREFIX;
    } else {
      // Names without a known prefix are rejected rather than returned unchanged.
      throw new IllegalArgumentException();
    }
    return aDest.substring(prefix.length());
  }

  public static String getLocalName(String name) {
    // The part before the first '@' is the local name; with no '@' the whole name is local.
    int at = name.indexOf('@');
    if (at == -1) {
        return name;
    } else {
        return name.substring(0, at);
    }
  }

  public static String getRouterName(String name) {
    int at = name.indexOf('@');
    if (at == -1) {
        return null;
    } else {
        return name.substring(at + 1);
    }
  }

  /**
   * Creates a new temporary queue name.
   *
   * @param messageId the message ID.
   * @param connId the connection ID.
   * @param routerName the name of router

   * @return a temporary queue name.
   */
 public static String createTemporaryQ(int messageId, String connId, 
                                         String routerName) {
    // For example, id 7, connection c1, router r gives "TempQ7$c1@r".
    return String.format("%s%d$%s@%s",
                         TEMPORARY_QUEUE_TYPE, messageId, connId, routerName);
  }

  /**
   * Creates a new temporary topic name.
   *
   * @param messageId the message ID.
   * @param connId the connection ID.
   * @param routerName the name of router

   * @return a temporary topic name.
   */
  public static String createTemporaryT(int messageId, String connId, 
                                          String routerName) {
    return String.format("%s%d$%s@%s", 
                         TEMPORARY_TOPIC_TYPE, messageId, connId, routerName);
  }

  public static boolean isTempDestination(String destName) {
    // Tests the bare type marker, not the "AMQ.TempQ." prefix, so it applies to names built by
    // createTemporaryQ and createTemporaryT.
    return destName.startsWith(TEMPORARY_QUEUE_TYPE) ||
      destName.startsWith(TEMPORARY_TOPIC_TYPE);
  }

  public static String parseConnecionId(String tempName) {
    // Exactly one '$' is required; the connection ID is the text between '$' and the first '@'.
    String[] ids = tempName.split("\\$");
    if (ids.length != 2) {
      throw new IllegalArgumentException("Bad foramt of Temporary's name:" + tempName);
    }
    ids = ids[1].split("@");
    return ids[0];
  }
}
