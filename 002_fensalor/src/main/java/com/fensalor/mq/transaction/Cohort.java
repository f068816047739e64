/*
 * Records which local resources (queues, topics and durable subscriptions) took part in the
 * transaction named by an Xid, together with an optional parent coordinator name, so the set can
 * be stored and rebuilt later. create turns live MQTransaction objects into prefixed name strings
 * ("Q:", "T:", "D:"). getKey stores the xid as the key, and getContent stores the parent and the
 * names as the content; resolve rebuilds a Cohort from those two byte arrays. recover passes each
 * stored name to build, which looks the resource up on the MQServer singleton and wraps it in a
 * new transaction bound to the same xid.
 */
package com.fensalor.mq.transaction;

import com.fensalor.logging.Logger;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.server.DurableTransaction;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.topic.DurableSubscription;
import com.fensalor.mq.topic.TopicBroker;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.mq.util.FileStoreable;
import com.fensalor.util.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.transaction.xa.Xid;

public class Cohort implements FileStoreable, Serializable {
    private static final long serialVersionUID = -318071872259867030L;
    private static final Logger logger = Logger.getLogger("coordinatorCohort");

    private final Xid xid;
    private final List<String> cohorts;
    private final String parentCoordinator;

    public Cohort(Xid xid, List<String> cohorts, String parentCoordinator) {
        this.xid         = xid;
        this.cohorts     = cohorts;
        this.parentCoordinator = parentCoordinator;
    }

    /**
     * The key is only the serialized Xid, so a stored entry can be located from the xid alone; the
     * instance getKey delegates here.
     */
    public static byte[] getKey(Xid xid) {
        DataByteArrayOutputStream out = new DataByteArrayOutputStream(132);
        try {
            out.writeXid(xid);
        } catch(IOException e) {}
        return out.toByteArray();
    }

    @Override
    public byte[] getContent() throws IOException {
        // The layout is the parent name as UTF, then the name count as an int, then each name as
        // UTF; resolve must read the fields in exactly this order.
        DataByteArrayOutputStream out = new DataByteArrayOutputStream();
        out.writeUTF(parentCoordinator);
        out.writeInt(cohorts.size());
        for(String cohort : cohorts) {
            out.writeUTF(cohort);
        }
        return out.toByteArray();
    }

    @Override
    public byte[] getKey() throws IOException {
        return getKey(xid);
    }

    public static FileStoreable resolve(byte[] key, byte[] data) throws IOException {
        DataByteArrayInputStream in = new DataByteArrayInputStream(key);
        Xid xid = in.readXid();
        // The same stream is reused: after the xid is read from the key bytes, restart switches it
        // to the content bytes.
        in.restart(data);
        String parent = in.readUTF();
        int size = in.readInt();
        List<String> cohorts = Utils.newList(size);
        for(int i = 0; i < size; i++) {
            cohorts.add(in.readUTF());
        }
        return new Cohort(xid, cohorts, parent);
    }

    /**
     * The prefix follows the runtime type; for example, a queue named "orders" becomes "Q:orders".
     * Transactions of any other type are dropped without notice, so the list can be shorter than
     * the input.
     */
    public static Cohort create(Collection<MQTransaction> transactions, Xid xid, String parent) throws MessageQueueException {
        List<String> cohorts = Utils.newList(transactions.size());
        for(MQTransaction t : transactions) {
            if(t instanceof QueueTransaction) {
                MessageQueue queue = ((QueueTransaction)t).getMessageQueue();
                cohorts.add("Q:" + queue.getQueueName());
            } else if (t instanceof TopicTransaction) {
                TopicBroker broker = ((TopicTransaction)t).getTopicBroker();
                cohorts.add("T:" + broker.getTopicName());
            } else if (t instanceof DurableTransaction) {
                DurableTransaction transaction = (DurableTransaction)t;
                DurableSubscription durableSub = transaction.getDurableSubscription();
                cohorts.add("D:" + durableSub.getSubscriptionName());
            }
        }
        return new Cohort(xid, cohorts, parent);
    }

    /**
     * Names whose resource no longer exists make build return null; they are left out and flagged
     * through the exception field. An empty name or an unknown prefix makes build throw, and that
     * exception ends recovery.
     */
    public RecoverTransaction recover() throws MessageQueueException {
        List<MQTransaction> transactions = Utils.newList(cohorts.size());
        RecoverTransaction recoverTransaction = new RecoverTransaction();
        for (String cohort : cohorts) {
            MQTransaction transaction = build(cohort, xid);
            if (transaction == null) {
                recoverTransaction.exception =  true;
                if (cohort.startsWith("F:"))
                    recoverTransaction.awaiting = true;
                continue;
            }
            transactions.add(transaction);
        }
        recoverTransaction.transactions = transactions;
        return recoverTransaction;
    }

    /**
     * substring(2) strips the two-character prefix. A null result means the resource was not
     * found; failed topic and durable-subscription lookups are logged and also give null, while
     * the queue lookup has no catch.
     */
    public static MQTransaction build(String cohort, Xid xid) throws MessageQueueException {
        if (cohort == null || cohort.length() == 0) {
            throw new MessageQueueException("JMSTransaction build fail, the cohort is empty");
        } else if(cohort.startsWith("Q:")) {
            String queueName = cohort.substring(2);
            MessageQueue queue = MQServer.getInstance().getQueueRepository().getMessageQueue(queueName);
            if(queue != null) {
                return new QueueTransaction(queue, xid);
            } else {
                return null;
            }
        } else if(cohort.startsWith("T:")) {
            String topicName = cohort.substring(2);
            TopicBroker broker = null;
            try {
                broker = MQServer.getInstance().getTopicManager().getTopicBroker(topicName);
            } catch (MessageQueueException e) {
                logger.error("Restore topic transaction failed, info = " + cohort, e);
            }
            if (broker != null) {
                return new TopicTransaction(broker, xid);
            } else {
                return null;
            }
        } else if(cohort.startsWith("D:")) {
            String subName = cohort.substring(2);
            DurableSubscription durableSub = null;
            try {
                durableSub = MQServer.getInstance().getTopicManager().getSubscribe(subName);
            } catch (MessageQueueException e) {
                logger.error("Restore durable subscription transaction failed, info = " + cohort, e);
            }
            if (durableSub != null) {
                return new DurableTransaction(durableSub, xid);
            } else {
                return null;
            }
        } else {
            throw new MessageQueueException("JMSTransaction build fail, unhnown the cohort: " + cohort);
        }
    }

    /**
     * Holds the result of recover; the constructor is private, so only recover fills it.
     */
    static public class RecoverTransaction {

        private List<MQTransaction> transactions;
        private boolean exception;
        private boolean awaiting;

        private RecoverTransaction() {
        }

        public List<MQTransaction> getTransactions() {
            return transactions;
        }

        public boolean hasException() {
            return exception;
        }

        public boolean isAwaiting() {
            return awaiting;
        }
    }

    public Xid getXid() {
        return xid;
    }

    @Override
    public String toString() {
        return xid + " cohorts " + cohorts;
    }
    
    public String getParentCoordinator() {
        return parentCoordinator;
    }

    /**
     * 判断parentCoordinator是否为空
     */
    public boolean isBranch() {
        // True exactly when a parent coordinator name was recorded.
        return parentCoordinator != null;
    }
}
