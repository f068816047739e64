package com.fensalor.mq.store.jdbc;

import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.server.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Implementation of a database-based UID generator.
 */
public class UIDGenerator {
    private static final int MAX_VALUE = Integer.MAX_VALUE;

    private static final int CACHE_VALUE = 10000;

    // The underlying data source to use.
    private final DataSource dataSource;

    // The name of this sequence.
    private String name;

    // The initial value for the this sequence.
    private long initval;

    // The next value to hand out this sequence.
    private long nextval;

    // The last available UID value for the sequence. When nextval reaches
    // it, this sequence needs to be incremented.
    private long lastval;

    // Lock object for this sequence.
    private byte[] mutex = new byte[0];

    // Constants - control access to the table name and column names where
    // sequence data is stored.
    public static final String tableName = "MQSEQ";

    private static final String nameColumn = "MQSEQNAME";

    private static final String nextvalColumn = "MQSEQNEXT";

    /**
     * Create a new UIDGenerator instance.
     * 
     * @param dataSource
     *            the data source to use.
     * @param name
     *            the name of the sequence.
     * @param initial
     *            the initial value to start the sequence at.
     */
    public UIDGenerator(DataSource dataSource, String name, int initial) {
        this.dataSource = dataSource;
        this.name = name;
        this.lastval = this.nextval = this.initval = initial;
    }

    public int getNextValue() throws MessageStoreException {
        synchronized (this.mutex) {
            // A new block is fetched only after every id in the current one is handed out; the
            // constructor sets lastval equal to nextval, so the first call always goes to the
            // database.
            if (this.nextval == this.lastval) {
                // The class-wide lock is taken inside the instance lock, so only one generator in
                // this JVM reserves a block at a time.
                synchronized (UIDGenerator.class) {
                    this.increment();
                }
            }

            long ret = nextval++;
            // Once lastval reaches Integer.MAX_VALUE it is reset to initval, which makes the next
            // call reserve a new block.
            if (this.lastval >= MAX_VALUE) {
                this.lastval = this.initval;
            }
            // The cast is lossless because increment keeps lastval, and therefore nextval, below
            // Integer.MAX_VALUE.
            return (int) ret;
        }
    }

    // Increment this sequence, and adjust lastval value of the sequence.
    private void increment() throws MessageStoreException {

        TransactionManager srm = Config.getTransactionManager();
        Transaction tx = null;
        boolean rollback = false;
        try {
            // Suspend any existing transactions.
            tx = srm.suspend();
            // Begin a new phony transaction.
            srm.begin();
            rollback = true;

            long newNext;
            long newLast;
            Connection dbConn = null;
            try {
                dbConn = dataSource.getConnection();
                // The no-op update takes a row lock on this sequence's row, so generators in other
                // processes wait here until this transaction commits.
                if (holdLock(dbConn)) {
                    // Row exists, load it
                    newNext = loadRow(dbConn);

                    // A stored value below lastval is not reused; starting at lastval avoids
                    // handing out ids this instance has already handed out.
                    if (newNext < lastval) {
                        newNext = lastval;
                    }

                    // Reserve a block of CACHE_VALUE UIDs, so the row only
                    // needs updating once per block
                    newLast = newNext + CACHE_VALUE;

                    // A block that would reach Integer.MAX_VALUE is dropped and the sequence
                    // restarts at initval, so the ids wrap around and may repeat ones still in the table.
                    if (newLast >= MAX_VALUE) {
                        // Wrap around to the initial value.
                        newNext = initval;
                        newLast = initval + CACHE_VALUE;
                    }
                    // Update persistent database
                    storeRow(dbConn, (int) newLast);
                } else {
                    // Record does not exist, create it
                    newNext = this.initval;
                    // Reserve a block of CACHE_VALUE UIDs, so the row only
                    // needs updating once per block
                    newLast = newNext + CACHE_VALUE;
                    // Create persistent state
                    createRow(dbConn, (int) newLast);
                }
            } finally {
                if (dbConn != null) {
                    try {
                        dbConn.close();
                    } catch (Exception e) {
                    }
                }
            }
            // Cleared only after the database work succeeds, so any exception before this point
            // leads to the rollback in the finally block.
            rollback = false;
            // Commit the wrapper tx.
            srm.commit();
            this.nextval = newNext;
            this.lastval = newLast;
        } catch (Exception e) {
            throw new MessageStoreException(e);
        } finally {
            // Ensure that the fake wrapper tx is ended correctly
            if (rollback) {
                try {
                    srm.rollback();
                } catch (Exception e1) {
                }
            }
            // Restore previous tx if neccessary
            if (tx != null) {
                try {
                    srm.resume(tx);
                } catch (Exception e2) {
                }
            }
        }
    }

    // Holds a row-level lock and returns true unless the row didn't exist
    private boolean holdLock(Connection con) throws SQLException {
        String lockSql = "UPDATE " + tableName + " SET " + nextvalColumn + "=" + nextvalColumn + " WHERE " + nameColumn + "=?";

        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(lockSql);
            stmt.setString(1, name);
            return stmt.executeUpdate() != 0;
        } finally {
            closeStatement(stmt);
        }
    }

    // Create the row that records our UID state
    private void createRow(Connection con, int lastval) throws SQLException {
        String insertSql = "INSERT INTO " + tableName + " (" + nameColumn + ", " + nextvalColumn + ") VALUES (?, ?)";
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(insertSql);
            stmt.setString(1, this.name);
            stmt.setInt(2, lastval);
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
        }
    }

    // Load our row
    private int loadRow(Connection con) throws SQLException {
        String loadSql = "SELECT " + nextvalColumn + " FROM " + tableName + " WHERE " + nameColumn + "=?";
        PreparedStatement stmt = null;
        ResultSet result = null;
        try {
            stmt = con.prepareStatement(loadSql);
            stmt.setString(1, name);
            result = stmt.executeQuery();
            // holdLock has just shown the row exists, so next() is expected to find it.
            result.next();
            return result.getInt(1);
        } finally {
            closeResultSet(result);
            closeStatement(stmt);
        }
    }

    // Store the sequence's row back into the database
    private void storeRow(Connection con, int nextval) throws SQLException {

        String storeSql = "UPDATE " + tableName + " SET " + nextvalColumn + "=? WHERE " + nameColumn + "=?";
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(storeSql);
            stmt.setInt(1, nextval);
            stmt.setString(2, name);
            stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
        }
    }

    private void closeResultSet(ResultSet result) {
        if (result != null) {
            try {
                result.close();
            } catch (Exception e) {
            }
        }
    }

    // Closes statement and ignores any Exceptions.
    private void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
            }
        }
    }

    String getDeleteSql() {
        // Single quotes in the name are doubled because the name is built into the SQL text rather
        // than bound as a parameter.
        return "DELETE FROM " + tableName + " WHERE " + nameColumn + "='" + name.replace("'", "''") + "'";
    }
}
