/*
 * Decides dead-letter routing from three flags and a redelivery limit, which resolveURI sets from
 * a parsed URI-style property string or the setters set directly. isSendToDeadLetter maps the
 * numeric type to a single flag check. Until something sets them, every flag is false and the
 * limit is 0, so types 0 to 2 are never routed.
 */
package com.fensalor.mq.queue.policy;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.util.StringUtils;

import java.util.Map;

public class DefaultDeadLetterStategy implements DeadLetterStrategy {
    private boolean processExpired;
    private boolean processDiscard;
    private boolean processRedeliveryLimit;
    private int redeliveryLimit;

    // type: 0 过期, 1 重投递次数达到上限, 2 抛弃; 其它类型一律标记到死信队列
    @Override
    public boolean isSendToDeadLetter(WireMessage msg, int type) {
        // Starts true, so any type other than 0, 1 or 2 is always routed to the dead-letter queue.
        boolean sendDLQ = true;
        switch (type) {
        case 0:
            sendDLQ = processExpired && msg.getMessageHandle().isExpired();
            break;
        case 1:
            // Example: with redeliveryLimit 3, a message delivered 3 times is routed (3 >= 3), and
            // one delivered 2 times is not.
            sendDLQ = processRedeliveryLimit && msg.getDeliveryCount() >= this.redeliveryLimit;
            break;
        case 2:
            sendDLQ = processDiscard;
            break;
        default:
            break;
        }
        return sendDLQ;
    }

    public boolean isProcessExpired() {
        return processExpired;
    }

    public void setProcessExpired(boolean processExpired) {
        this.processExpired = processExpired;
    }

    public boolean isProcessDiscard() {
        return processDiscard;
    }

    public void setProcessDiscard(boolean processDiscard) {
        this.processDiscard = processDiscard;
    }

    public boolean isProcessRedeliveryLimit() {
        return processRedeliveryLimit;
    }

    public void setProcessRedeliveryLimit(boolean processRedeliveryLimit) {
        this.processRedeliveryLimit = processRedeliveryLimit;
    }

    public int getRedeliveryLimit() {
        return redeliveryLimit;
    }

    public void setRedeliveryLimit(int redeliveryLimit) {
        this.redeliveryLimit = redeliveryLimit;
    }

    @Override
    public void resolveURI(String uri) throws MessageQueueException {
        try {
            Map<String, String> map = StringUtils.parseUri(uri);
            // Only keys present in the map change a flag; absent keys keep the earlier value.
            // Boolean.valueOf gives true only for "true", in any case, and false for any other
            // text.
            if (map.containsKey(DISCARD))
                this.setProcessDiscard(Boolean.valueOf(map.get(DISCARD)));
            if (map.containsKey(EXPIRED))
                this.setProcessExpired(Boolean.valueOf(map.get(EXPIRED)));
            if (map.containsKey(REDELIVERY))
                this.setProcessRedeliveryLimit(Boolean.valueOf(map.get(REDELIVERY)));
            if (map.containsKey(REDELIVERYLIMIT)) {
                int redeliveryLimit = Integer.valueOf(map.get(REDELIVERYLIMIT));
                this.setRedeliveryLimit(redeliveryLimit);
            } else {
                // Unlike the flags, the limit falls back to 3 on every call whose URI lacks the
                // key.
                this.setRedeliveryLimit(3);
            }
        } catch (Exception e) {
            // A non-numeric limit makes Integer.valueOf throw NumberFormatException, and that,
            // like any parse failure, surfaces as MessageQueueException.
            throw new MessageQueueException("can not resolve uri " + uri);
        }

    }

}
