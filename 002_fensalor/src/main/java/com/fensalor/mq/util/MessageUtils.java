/*
 * Static helpers that deliver one message at a time to a queue found through the server's message
 * redirect. The report senders take a code from the original message's report value, build a
 * report message and tag it with the source queue, the code and an optional remark. The event
 * senders build empty-body messages for a queue given as a destination string, which defaults to
 * the local router. Every path ends in putMessage(MQTransactionFactory, WireMessage), which
 * commits the put or rolls it back and rethrows.
 */
package com.fensalor.mq.util;

import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.message.WireMessageUtils;
import com.fensalor.mq.queue.MessageQueue;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.transaction.MQTransaction;
import com.fensalor.mq.transaction.MQTransactionFactory;
import com.fensalor.mq.transaction.QueueTransactionFactory;

import java.io.Serializable;
import java.util.Map;

public final class MessageUtils {
    private MessageUtils() { }

    /**
     * Any Exception thrown by the rollback is discarded, so a caller that is already handling a
     * failure keeps its own exception.
     */
    public static void rollbackMQTransaction(MQTransaction tran) {
        try {
            tran.rollback();
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * The code comes from WireMessageUtils.getReportExc applied to the original message's report
     * value, and the remark is passed on. The Coa, Exp and Cod senders below differ only in the
     * getter they use and send no remark.
     */
    public static void sendExcReportMessage(WireMessage wireMessage, MQServer mqServer,
                                            String sourceQueue, String remark) throws Exception {
        sendReportMessage(wireMessage, mqServer, sourceQueue,
                          WireMessageUtils.getReportExc(wireMessage.getReport()), remark);
    }

    public static void sendCoaReportMessage(WireMessage wireMessage, MQServer mqServer,
                                            String sourceQueue) throws Exception {
        sendReportMessage(wireMessage, mqServer, sourceQueue,
                          WireMessageUtils.getReportCoa(wireMessage.getReport()));
    }

    public static void sendExpReportMessage(WireMessage wireMessage, MQServer mqServer,
                                            String sourceQueue) throws Exception {
        sendReportMessage(wireMessage, mqServer, sourceQueue,
                          WireMessageUtils.getReportExp(wireMessage.getReport()));
    }

    public static void sendCodReportMessage(WireMessage wireMessage, MQServer mqServer,
                                            String sourceQueue) throws Exception{
        sendReportMessage(wireMessage, mqServer, sourceQueue,
                          WireMessageUtils.getReportCod(wireMessage.getReport()));
    }

    /**
     * When createReportMessage returns null, nothing is sent and no error is raised. Otherwise the
     * report is routed by its own destination and router through putMessage(WireMessage,
     * MQServer).
     */
    private static void sendReportMessage(WireMessage wireMessage, MQServer mqServer,
                                          String sourceQueue,int code, String remark) throws Exception {
        String sourceRouter = mqServer.getRouterName();
        WireMessage reportWirwMessage = WireMessageUtils.createReportMessage(wireMessage, sourceRouter, code);
        if (reportWirwMessage != null) {
            reportWirwMessage.setSystemProperty("MQ_FENSALOR_FB_Queue", sourceQueue);
            reportWirwMessage.setSystemProperty("MQ_FENSALOR_FB_Code", code);
            // The four-argument overload passes null here, so only the Exc report can carry a
            // remark.
            if(StringUtils.isNotEmpty(remark)){
                reportWirwMessage.setSystemProperty("MQ_FENSALOR_FB_REMARK", remark);
            }
            putMessage(reportWirwMessage, mqServer);
        }
    }

    private static void sendReportMessage(WireMessage wireMessage, MQServer mqServer,
                                          String sourceQueue,int code) throws Exception{
        sendReportMessage(wireMessage, mqServer, sourceQueue, code, null);
    }

    /**
     * DestinationUtils splits destQueueDest into a router and a local queue name; with no router
     * part, the event goes to this server's own router. If the queue does not resolve, an
     * Exception naming destQueueDest is thrown before any message is built.
     */
    public static void sendQueueEventMessage(MQServer mqServer, String queue, int code,
            int reason, long currentDepth, long totalMsgSize, String destQueueDest) throws Exception {
        String destRouter = DestinationUtils.getRouterName(destQueueDest);
        String sourceRouter = mqServer.getRouterName();
        if (destRouter == null) {
            destRouter = sourceRouter;
        }
        String destQueueName = DestinationUtils.getLocalName(destQueueDest);
        MessageQueue queueMngMessageQueue = findMessageQueue(mqServer, destQueueName, destRouter);
        if (queueMngMessageQueue == null) {
            throw new Exception("Failed to find the queue for event:" + destQueueDest);
        }
        WireMessage wireMessage = WireMessageUtils.createNullBodyMessage();
        wireMessage.setDestRouter(destRouter);
        wireMessage.setDestination(destQueueName);
        wireMessage.setSystemProperty("MQ_FENSALOR_Event_Type", code);
        wireMessage.setSystemProperty("MQ_FENSALOR_Event_SubCode", reason);
        wireMessage.setSystemProperty("MQ_FENSALOR_Event_CurDep", currentDepth);
        wireMessage.setSystemProperty("MQ_FENSALOR_Event_CurVol", totalMsgSize);
        wireMessage.setSystemProperty("MQ_FENSALOR_Event_Src_Router", sourceRouter);
        wireMessage.setSystemProperty("MQ_FENSALOR_Event_Src_Queue", queue);

        // Reuses the queue resolved above instead of calling putMessage(WireMessage, MQServer),
        // which would look it up a second time.
        QueueTransactionFactory tranFactory = new QueueTransactionFactory(queueMngMessageQueue);
        putMessage(tranFactory, wireMessage);
    }

    public static void sendClientEventMessage(MQServer mqServer, int type, int reason, String clientQueueDest, Map<String,Serializable> newSystemProperty) throws Exception {
        String destRouter = DestinationUtils.getRouterName(clientQueueDest);
        String sourceRouter = mqServer.getRouterName();
        if (destRouter == null) {
            destRouter = sourceRouter;
        }
        String destQueueName = DestinationUtils.getLocalName(clientQueueDest);
        MessageQueue queueMngMessageQueue = findMessageQueue(mqServer, destQueueName, destRouter);
        if (queueMngMessageQueue == null) {
            throw new Exception("Failed to find the queue for event:" + clientQueueDest);
        }
        WireMessage wireMessage = WireMessageUtils.createNullBodyMessage();
        wireMessage.setDestRouter(destRouter);
        wireMessage.setDestination(destQueueName);
        wireMessage.setSystemProperty("MQ_FENSALOR_Event_Type", type);
        wireMessage.setSystemProperty("MQ_FENSALOR_Event_SubCode", reason);
        wireMessage.setSystemProperty("MQ_FENSALOR_Event_Src_Router", sourceRouter);
        // Caller properties are set after the fixed event properties. A null map throws
        // NullPointerException here, after the queue lookup has already succeeded.
        for(Map.Entry<String, Serializable> entry: newSystemProperty.entrySet()){
            wireMessage.setSystemProperty(entry.getKey(), entry.getValue());
        }

        QueueTransactionFactory tranFactory = new QueueTransactionFactory(queueMngMessageQueue);
        putMessage(tranFactory, wireMessage);
    }

    /**
     * A null result means no queue was found; every caller in this class turns that into an
     * Exception.
     */
    public static MessageQueue findMessageQueue(MQServer mqServer, String queue, String router) throws Exception {
        return mqServer.getMessageRedirect().redirectMessage(queue, router);
    }

    public static void putMessage(WireMessage wireMessage,MQServer mqServer) throws Exception {
        MessageQueue queue = findMessageQueue(mqServer, wireMessage.getDestination(), wireMessage.getDestRouter());
        if (queue == null) {
            throw new Exception("Failed to find the queue for message:" + wireMessage.toString());
        }
        QueueTransactionFactory tranFactory = new QueueTransactionFactory(queue);
        putMessage(tranFactory, wireMessage);
    }

    /**
     * Each put runs in its own transaction, created with a null argument and committed with
     * commit(true). On any Exception, the transaction is rolled back if it was created and the
     * original exception is rethrown. If createTransaction itself fails, tran stays null and there
     * is nothing to roll back.
     */
    public static void putMessage(MQTransactionFactory tranFactory,WireMessage wireMessage) throws Exception{
        MQTransaction tran=null;
        try {
            tran = tranFactory.createTransaction(null);
            tran.putMessage(wireMessage);
            tran.commit(true);
        } catch(Exception ex){
            if (tran != null) {
                rollbackMQTransaction(tran);
            }
            throw ex;
        }
    }
}
