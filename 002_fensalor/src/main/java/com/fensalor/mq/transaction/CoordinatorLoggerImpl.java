/*
 * Persists the two-phase-commit state of coordinated transactions in two file stores, one holding
 * a phase record per xid and one holding the cohort (the participating transactions and parent
 * coordinator) per xid, so that unfinished work can be resolved after a restart. startUp opens
 * both stores and replays them at once through recoverTrasaction, which commits, rolls back or
 * retains each xid according to its logged phase. The logging methods return without writing while
 * running is false, and the store failures they catch are logged rather than rethrown. Cohorts
 * that recovery could not finish are parked in a list that notifyResourceEnable retries; shutdown
 * clears running and closes the stores.
 */
package com.fensalor.mq.transaction;

import com.fensalor.logging.Logger;
import com.fensalor.mq.queue.MessageQueueException;
import com.fensalor.mq.routing.RoutingConnection;
import com.fensalor.mq.routing.RoutingManager;
import com.fensalor.mq.routing.protocol.CoordinatorMessage;
import com.fensalor.mq.server.MQServer;
import com.fensalor.mq.util.FileStore;
import com.fensalor.mq.util.FileStoreException;
import com.fensalor.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.xa.Xid;

public class CoordinatorLoggerImpl implements CoordinatorLogger {
    private static final Logger logger = Logger.getLogger("TransactionCoordinatorLogger");

    /**
     * Phase record per xid, looked up through CoordinatorLog.getKey; null before startUp and after
     * shutdown.
     */
    private FileStore<CoordinatorLog> coordinatorLogStore;
    /**
     * Cohort record per xid, written by prepare and read back during recovery to rebuild the
     * transactions.
     */
    private FileStore<Cohort> coordinatorCohortStore;
    private boolean running;
    /**
     * Cohorts whose recovery was blocked by a pending resource or an unreachable parent
     * coordinator; every access holds this object's lock.
     */
    private List<Cohort> awatingTransaction = Utils.newList(3);

    /**
     * Replaces the phase record saved by prepare with a commit record; the cohort record is kept
     * so the transactions can still be rebuilt.
     */
    public void commit(Xid xid) {
        if (!running) return;
        if (xid == null) return;
        try {
            coordinatorLogStore.update(CoordinatorLog.commit(xid));
        } catch (FileStoreException e) {
            logger.error("Write commit transactionLog  fail, xid = " + xid, e);
        }
    }

    /**
     * Deleting both records means a restart no longer sees this xid at all; unlike the other
     * writers it catches any Exception.
     */
    public void commited(Xid xid) {
        if (!running) return;
        if (xid == null) return;
        try {
            coordinatorLogStore.remove(CoordinatorLog.getKey(xid));
            coordinatorCohortStore.remove(Cohort.getKey(xid));
        } catch (Exception e) {
            logger.error("Write commited transactionLog  fail, xid = " + xid, e);
        }
    }

    /**
     * A positive count keeps the xid by rewriting its phase record with that count, which
     * getCohortCountInDoubt returns later; 0 or less falls through to commited and deletes both
     * records. For example, 2 stores a record holding 2, while 0 leaves nothing behind.
     */
    public void commitedInComplete(Xid xid, int countInDoubt) {
        if (!running) return;
        if (xid == null) return;
        try {
            if (countInDoubt > 0) {
                CoordinatorLog log = CoordinatorLog.commitedInComplete(xid);
                log.setCountIndoubt(countInDoubt);
                coordinatorLogStore.update(log);
            } else {
                commited(xid);
            }
        } catch (FileStoreException e) {
            logger.error("Write commited transactionLog(Indoubt)  fail, xid = " + xid, e);
        }
    }

    /**
     * Both saves share one try, so if the phase save fails the cohort save is skipped; prepare
     * creates the records that prepared and commit later update.
     */
    public void prepare(Xid xid, Collection<MQTransaction> transactions, String parentCoordinator) {
        if (!running) return;
        if (xid == null) return;
        try {
            coordinatorLogStore.save(CoordinatorLog.prepare(xid));
            coordinatorCohortStore.save(Cohort.create(transactions, xid, parentCoordinator));
        } catch (MessageQueueException e) {
            logger.error("Write prepare transactionLog  fail, xid = " + xid, e);
        }
    }

    /**
     * A branch cohort left in this phase makes recovery and notifyResourceEnable ask the parent
     * coordinator before committing.
     */
    public void prepared(Xid xid) {
        if (!running) return;
        if (xid == null) return;
        try {
            coordinatorLogStore.update(CoordinatorLog.prepared(xid));
        } catch (FileStoreException e) {
            logger.error("Write perpared transactionLog  fail, xid = " + xid, e);
        }
    }

    /**
     * The in-doubt count is ignored: an incomplete rollback deletes both records exactly like a
     * full one.
     */
    public void rollbackInComplete(Xid xid, int countInDoubt) {
        rollback(xid);
    }

    public void rollback(Xid xid) {
        if (!running) return;
        if (xid == null) return;
        try {
            coordinatorLogStore.remove(CoordinatorLog.getKey(xid));
            coordinatorCohortStore.remove(Cohort.getKey(xid));
        } catch (MessageQueueException e) {
            logger.error("Clear transactionLog  fail when rollback, xid = " + xid, e);
        }
    }

    /**
     * The null check comes before the running check, so a null xid gives 0 even when stopped.
     * Results: -1 when stopped or PREPARED, the stored count when IN_DOUBT, and 0 for no record,
     * any other phase or a store error.
     */
    public int getCohortCountInDoubt(Xid xid) {
        if (xid == null) return 0;
        if (!running) return -1;
        try {
            CoordinatorLog log = coordinatorLogStore.find(CoordinatorLog.getKey(xid));
            if (log == null) return 0;
            if (log.getPhase().equals(CoordinatorLog.Phase.IN_DOUBT))
                return log.getCountIndoubt();
            if (log.getPhase().equals(CoordinatorLog.Phase.PREPARED))
                return -1;
        } catch (FileStoreException e) {
            logger.error("get  cohort count of inDoubt fail, xid = " + xid, e);
        }
        return 0;
    }

    /**
     * Both lifecycle hooks are empty; the stores are opened by startUp and closed by shutdown
     * instead.
     */
    public void start() throws MessageQueueException {
    }

    public void stop() throws MessageQueueException {

    }

    public void startUp() throws MessageQueueException {
        // The whole start runs under the lock, so a second caller waits until the stores below
        // are open.
        synchronized (this) {
            if (running) return;
            // Set before the stores open and recovery runs, because recovery reaches
            // commitedInComplete, which would skip its write while running is false.
            running = true;
            boolean started = false;
            try {
                // Without a server instance the stores go under a relative "store" directory, each
                // file in its "log" subfolder.
                MQServer inst = MQServer.getInstance();
                String dir;
                if (inst == null)
                    dir = "store";
                else
                    dir = inst.getBaseStoreDir();

                coordinatorLogStore = new FileStore<CoordinatorLog>(CoordinatorLog.class);
                coordinatorLogStore.open(FileStore.initFile(dir, "log", "coordinator_log.db"));
                coordinatorCohortStore = new FileStore<Cohort>(Cohort.class);
                coordinatorCohortStore.open(FileStore.initFile(dir, "log", "coordinator_cohort.db"));
                // Recovery runs inside startUp; if it or an open throws, running is cleared and
                // the opened stores are closed.
                recoverTrasaction(coordinatorLogStore.list(), coordinatorCohortStore.list());
                started = true;
            } finally {
                if (!started) shutdown();
            }
        }
    }

    /**
     * Handles every phase record in turn. An xid with a cohort is kept in doubt if rebuilding its
     * transactions raised an exception, if it was logged IN_DOUBT, or if its parent could not be
     * asked. It is committed if logged COMMITING or if it is a PREPARED branch whose parent
     * answers IN_DOUBT, and rolled back otherwise. Resolved xids lose both records.
     */
    private void recoverTrasaction(Collection<CoordinatorLog> logs, Collection<Cohort> cohorts)
            throws MessageQueueException {
        Map<Xid, Cohort> cohortsMap = new HashMap<Xid, Cohort>();
        Set<Xid> retainedLogs = new HashSet<Xid>();

        for (Cohort cohort : cohorts)
            cohortsMap.put(cohort.getXid(), cohort);
        for (CoordinatorLog log : logs) {
            Xid xid = log.getXid();
            boolean logIndoubt = false;
            boolean commit = false;
            // A phase record with no cohort keeps both flags false and is simply deleted.
            if (cohortsMap.containsKey(xid)) {
                Cohort cohort = cohortsMap.get(xid);
                Cohort.RecoverTransaction recoverResult = cohort.recover();
                List<MQTransaction> transactions = recoverResult.getTransactions();
                CoordinatorLog.Phase phase = log.getPhase();
                commit = (phase == CoordinatorLog.Phase.COMMITING);
                if (recoverResult.hasException()) {
                    logIndoubt = true;
                    // Only a committing xid whose rebuilt transactions are still awaiting a
                    // resource is parked for notifyResourceEnable; other failures just stay in
                    // doubt.
                    if (commit && recoverResult.isAwaiting()) {
                        synchronized (this) {
                            awatingTransaction.add(cohort);
                        }
                    }
                } else if (phase.equals(CoordinatorLog.Phase.IN_DOUBT)) {
                    logIndoubt = true;
                }

                // For a PREPARED branch the parent's answer decides: IN_DOUBT means commit, any
                // other phase means rollback, and an exception keeps the xid in doubt.
                if (cohort.isBranch() && phase.equals(CoordinatorLog.Phase.PREPARED)) {
                    try {
                        commit = isParenInDoubt(cohort);
                    } catch (Exception ex) {
                        logIndoubt = true;
                    }
                }

                if (logIndoubt) {
                    logIndoubt = true;
                    retainedLogs.add(xid);
                } else if (commit) {
                    // doCommit returns true only after a partial commit, when it has already
                    // rewritten the phase record as in doubt.
                    logIndoubt = doCommit(cohort, transactions);
                    if (logIndoubt)
                        retainedLogs.add(xid);
                } else {
                    // Rollback failures are swallowed, so the records are still removed
                    // afterwards.
                    doRollback(transactions);
                }
                if (!logIndoubt) coordinatorCohortStore.remove(cohort);
            }
            if (!logIndoubt) coordinatorLogStore.remove(log);
        }
        // Final sweep deletes every cohort whose xid was not retained, including cohorts that had
        // no phase record.
        for (Cohort cohort : cohorts) {
            if (!retainedLogs.contains(cohort.getXid()))
                coordinatorCohortStore.remove(cohort);
        }
    }

    /**
     * Asks the parent coordinator for this xid's phase and returns true only when the reply names
     * IN_DOUBT; a status that is not a Phase constant makes valueOf throw. With no connection the
     * cohort is parked and an exception is thrown, so callers treat the parent as unreachable.
     */
    private boolean isParenInDoubt(Cohort cohort) throws Exception {
        String parentCoordinator = cohort.getParentCoordinator();
        RoutingConnection connction = getConnction(parentCoordinator);
        if (connction != null) {
            try {
                CoordinatorMessage response = connction.request(CoordinatorMessage
                        .createRequestMessage(cohort.getXid(), parentCoordinator));
                CoordinatorLog.Phase phase = CoordinatorLog.Phase.valueOf(response.getStatus());
                return phase.equals(CoordinatorLog.Phase.IN_DOUBT);
            } catch (Exception ex) {
                throw ex;
            }
        }
        synchronized (this) {
            awatingTransaction.add(cohort);
        }
        throw new Exception("No Conneciton for " + parentCoordinator);
    }

    /**
     * Each failure is ignored so one bad transaction does not stop the rest from rolling back.
     */
    private void doRollback(List<MQTransaction> transactions) {
        for (MQTransaction tran : transactions) {
            try {
                tran.rollback();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Commits the recovered transactions; returns true if the logs must be kept.
     */
    private boolean doCommit(Cohort cohort, List<MQTransaction> transactions) throws FileStoreException {
        // Once a commit fails before any succeeded, that transaction and the rest are rolled back;
        // after a success the rest still commit and a failure leaves the xid in doubt.
        boolean committed = false;
        boolean rollback = false;
        int countIndoubt = 0;
        for (MQTransaction tran : transactions) {
            // Example with A, B, C: if A fails first, A, B and C are all rolled back and false is
            // returned. If A commits and B fails, B is counted but not rolled back, C still
            // commits, and the result is commitedInComplete(xid, 1) and true.
            if (!committed && rollback) {
                try {
                    tran.rollback();
                } catch (Exception e) {
                }
                continue;
            }
            try {
                tran.commit(false);
                committed = true;
            } catch (InvalidTransactionException ex) {
                logger.warning("Restore transaction to commit failed when " +
                        "server start", ex);
            } catch (Exception ex) {
                logger.error("Restore transaction to commit failed when server" +
                        " start", ex);
                countIndoubt++;
                rollback = true;
                if (!committed) {
                    try {
                        tran.rollback();
                    } catch (Exception e) {
                    }
                }
            }
        }
        Xid xid = cohort.getXid();
        if (committed && rollback) {
            commitedInComplete(xid, countIndoubt);
            return true;
        }
        // The forget message is sent only for a branch cohort when no commit failed; a send error
        // is logged and the result stays false, so callers delete the records.
        if (!rollback && cohort.isBranch()) {
            String parentCoordinator = cohort.getParentCoordinator();
            RoutingConnection connction = getConnction(parentCoordinator);
            if (connction != null) {
                try {
                    connction.sendRequest(CoordinatorMessage
                            .createForgetMessage(xid, parentCoordinator));
                } catch (Exception ex) {
                    logger.error("Send forget message of xa transaction to "
                            + "parent coordinator - " + parentCoordinator, ex);
                }
            }
        }
        return false;
    }

    /**
     * Works on a copy taken under the lock, so the parked list can be changed during the loop.
     * Cohorts still awaiting are skipped; the others are committed, or rolled back if their parent
     * is not in doubt. Resolved cohorts lose both records and leave the list, while a partial
     * commit stays parked. A MessageQueueException ends the whole pass.
     */
    public void notifyResourceEnable(Object resource) {
        List<Cohort> cohorts = null;
        synchronized (this) {
            cohorts = new ArrayList<Cohort>(awatingTransaction);
        }
        try {
            for (Cohort cohort : cohorts) {
                Cohort.RecoverTransaction rt = cohort.recover();
                if (rt.isAwaiting()) continue;
                Xid xid = cohort.getXid();
                CoordinatorLog log = coordinatorLogStore.find(CoordinatorLog.getKey(xid));
                // A branch left PREPARED still needs its parent's answer before it commits.
                if (cohort.isBranch() && log != null
                        && log.getPhase().equals(CoordinatorLog.Phase.PREPARED)) {
                    // Checking the connection first avoids isParenInDoubt adding this cohort to
                    // the list a second time.
                    if (getConnction(cohort.getParentCoordinator()) == null) continue;
                    boolean parentInDoubt;
                    try {
                        parentInDoubt = isParenInDoubt(cohort);
                    } catch (Exception e) {
                        continue;
                    }
                    if (!parentInDoubt) {
                        doRollback(rt.getTransactions());
                        coordinatorCohortStore.remove(cohort);
                        coordinatorLogStore.remove(CoordinatorLog.getKey(xid));
                        synchronized (this) {
                            awatingTransaction.remove(cohort);
                        }
                        continue;
                    }
                }
                if (!doCommit(cohort, rt.getTransactions())) {
                    coordinatorCohortStore.remove(cohort);
                    coordinatorLogStore.remove(CoordinatorLog.getKey(cohort.getXid()));
                    synchronized (this) {
                        awatingTransaction.remove(cohort);
                    }
                }
            }
        } catch (MessageQueueException ex) {
            logger.error("Restore transaction failed when a resource enabled",
                    ex);
        }
    }

    /**
     * Returns null for a null or empty name, a missing server instance or the local router's own
     * name; otherwise it returns whatever the routing manager holds, which may also be null.
     */
    private RoutingConnection getConnction(String coordinatorName) {
        RoutingConnection connection = null;
        MQServer server = MQServer.getInstance();
        if (coordinatorName == null || coordinatorName.length() <= 0 || server == null)
            return connection;
        RoutingManager manager = server.getRoutingManager();
        if (!server.isLocalRouter(coordinatorName))
            connection = manager.getConnection(coordinatorName);
        return connection;
    }

    /**
     * Can be called repeatedly; nulling the stores lets a later startUp open fresh ones, and a
     * failed startUp calls this to undo a partial open.
     */
    public void shutdown() throws MessageQueueException {
        synchronized (this) {
            running = false;
            if (coordinatorLogStore != null) {
                coordinatorLogStore.close();
                coordinatorLogStore = null;
            }
            if (coordinatorCohortStore != null) {
                coordinatorCohortStore.close();
                coordinatorCohortStore = null;
            }
        }
    }

}
