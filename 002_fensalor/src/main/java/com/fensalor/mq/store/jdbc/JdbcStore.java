/*
 * Stores wire messages as rows of a relational table through JDBC, with one column per handle
 * field plus the serialized body, and tracks the total body bytes in usedVolume. Each database
 * operation gets its own connection from the provider's data source and releases it through
 * closeResources in a finally block. Inserts take a row id from the UID generator in
 * setupStatement, which also writes that id and the body size into a non-null handle. Later get
 * and remove calls look a row up by that id when it is positive and by the UUID columns otherwise.
 * Batch insert and delete each run as one transaction that commits only when every row is
 * accounted for. open and close only reset the volume counter, and getAll adds the sizes found in
 * the table.
 */
package com.fensalor.mq.store.jdbc;

import com.fensalor.mq.message.MessageHandle;
import com.fensalor.mq.message.WireMessage;
import com.fensalor.mq.store.MQStore;
import com.fensalor.mq.store.MessageStoreException;
import com.fensalor.mq.util.DataByteArrayInputStream;
import com.fensalor.mq.util.DataByteArrayOutputStream;
import com.fensalor.util.Uuid;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class JdbcStore implements MQStore {
    private String tblName;
    private UIDGenerator uidGenerator;
    private JdbcStoreProvider provider;
    /**
     * The SQL strings are built once in the constructor from the table name, so a store instance
     * is bound to one table.
     */
    private String CreateMsgSQL;
    private String FetchMsgByIDSQL;
    private String FetchMsgByHandleSQL;
    private String FetchMsgsSQL;
    private String DeleteMsgByIDSQL;
    private String DeleteMsgByHandleSQL;
    private String DeleteMsgsSQL;
    private String getMsgsSQL;
    /**
     * Byte total of stored bodies; it is reset by open, close and delete, and raised by getAll
     * from the MSIZE column.
     */
    private final AtomicLong usedVolume = new AtomicLong(0);

    public JdbcStore(JdbcStoreProvider provider, String tblName,
            UIDGenerator uidGenerator) {
        this.tblName = tblName;

        this.uidGenerator = uidGenerator;
        this.provider = provider;
        // The column order here must match the order in which setupStatement binds parameters 1 to
        // 9, ending with the body in MSG.
        this.CreateMsgSQL =
            "INSERT INTO " + tblName + " (MID,  MUIDH, MUIDL, "
                + "MPRIORITY, MTIMESTAMP, MEXPIRATION, MPERSISTENT, "
                + "MSIZE,MSG) " + "VALUES (?,?,?,?,?,?,?,?,?)";
        this.FetchMsgByIDSQL =
            "SELECT MID, MSG FROM " + tblName + " WHERE MID=?";
        this.FetchMsgByHandleSQL =
            "SELECT MID, MSG FROM " + tblName
                + " WHERE MUIDH=? AND MUIDL=?";
        // Reads every column except MSG for key scans; getMsgsSQL below adds MSG as column 9 for
        // getBatch.
        this.FetchMsgsSQL =
            "SELECT MID, MUIDH, MUIDL, MPRIORITY, MTIMESTAMP, MEXPIRATION, MPERSISTENT, MSIZE FROM "
                + tblName;
        this.getMsgsSQL = "SELECT MID, MUIDH, MUIDL, MPRIORITY, MTIMESTAMP, MEXPIRATION, MPERSISTENT, MSIZE,MSG FROM " + tblName;
        this.DeleteMsgByHandleSQL =
            "DELETE FROM " + tblName + " WHERE MUIDH=? AND MUIDL=?";
        // Drops the whole table rather than deleting its rows.
        this.DeleteMsgsSQL = "DROP TABLE  " + tblName;
        this.DeleteMsgByIDSQL = "DELETE FROM " + tblName + " WHERE MID=?";
    }

    @Override
    public boolean add(MessageHandle handle, WireMessage message)
            throws MessageStoreException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = this.provider.getDataSource().getConnection();
            stmt = conn.prepareStatement(CreateMsgSQL);
            setupStatement(handle, message, stmt);
            // Success means exactly one row was inserted. The volume then grows by the serialized
            // size, which setupStatement wrote into the handle when one is given.
            boolean result = (stmt.executeUpdate() == 1);
            if(result) {
            	// With a null handle the body is serialized a second time only to learn its
            	// length, which matches the length that was stored.
            	this.usedVolume.addAndGet(handle != null ? (long)handle.getMessageSize() : (long)getMessageContents(message).length);
            }
            return result;
        } catch (SQLException e) {
            throw new MessageStoreException(e);
        } finally {
            JdbcStoreProvider.closeResources(conn, stmt, null);
        }

    }

    @Override
    public void add(WireMessage message) throws MessageStoreException {
        // The message's own handle may be null, in which case setupStatement reads the row fields
        // from the message itself.
        add(message.getMessageHandle(), message);
    }

    /**
     * Deletes one row per handle by MID only. Each handle must therefore carry the local id given
     * by setupStatement or by a scan such as getKeys.
     */
    @Override
    public void deleteBatch(Collection<MessageHandle> messages)
            throws MessageStoreException {
        Connection conn = null;
        PreparedStatement stmt = null;
        long persistableVolume = 0;
        try {
            conn = this.provider.getDataSource().getConnection();
            // With autocommit off, all deletes form one transaction that is either committed
            // together or rolled back.
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(DeleteMsgByIDSQL);
            for (MessageHandle message : messages
                    .toArray(new MessageHandle[messages.size()])) {
                stmt.setInt(1, (int) message.getLocalId());
                stmt.addBatch();
                // The size is summed before the batch runs, but it is subtracted from the volume
                // only after the commit succeeds.
                persistableVolume+=message.getMessageSize();
            }
            
            int[] results = stmt.executeBatch();
            int totalUpdated = 0;
            for (int result : results) {
                totalUpdated += (result == Statement.SUCCESS_NO_INFO) ? 1 : result;
            }
            // Commits only when the per-statement update counts add up to the number of handles;
            // three handles need a total of 3. A statement reported as Statement.SUCCESS_NO_INFO
            // counts as one row, and any other shortfall rolls back and fails the call.
            if (totalUpdated == messages.size()) {
                conn.commit();
                this.usedVolume.addAndGet(-persistableVolume);
            } else {
                throw new SQLException("batch delete updated " + totalUpdated + " of " + messages.size() + " rows");
            }

            conn.rollback();

        } catch (SQLException e) {
            // Covers driver errors and the count mismatch thrown above. If the rollback itself
            // fails, the caller gets the rollback failure instead of the first error.
            try {
                conn.rollback();
            } catch (SQLException e1) {
                throw new MessageStoreException("failed to rollback.", e1);
            }
            throw new MessageStoreException(e);
        } finally {
            JdbcStoreProvider.closeResources(conn, stmt, null);
        }

    }

    /**
     * Inserts all messages in one transaction. Each message gets a fresh row id, and a non-null
     * handle is updated with that id and its body size.
     */
    @Override
    public void addBatch(Collection<WireMessage> messages)
            throws MessageStoreException {
        Connection conn = null;
        PreparedStatement stmt = null;
        long persistableVolume = 0;
        try {
            conn = this.provider.getDataSource().getConnection();
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(CreateMsgSQL);
            for (WireMessage message : messages
                    .toArray(new WireMessage[messages.size()])) {
                MessageHandle handle = message.getMessageHandle();
				setupStatement(handle, message, stmt);
                stmt.addBatch();
                // A message without a handle has its body serialized again to get the size added
                // to the volume.
                persistableVolume+= handle != null ? handle.getMessageSize() : getMessageContents(message).length;
            }
            int[] results = stmt.executeBatch();
            int totalUpdated = 0;
            for (int result : results) {
                totalUpdated += (result == Statement.SUCCESS_NO_INFO) ? 1 : result;
            }
            // Commits only when the summed counts equal the number of messages, so four messages
            // need a total of 4.
            if (totalUpdated == messages.size()) {
                conn.commit();
                this.usedVolume.addAndGet(persistableVolume);
            } else {
                throw new SQLException("batch insert updated " + totalUpdated + " of " + messages.size() + " rows");
            }

            conn.rollback();

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (SQLException e1) {
                throw new MessageStoreException("failed to rollback.", e1);
            }
            throw new MessageStoreException(e);
        } finally {
            JdbcStoreProvider.closeResources(conn, stmt, null);
        }

    }

    /**
     * Binds the nine insert parameters in column order. Each call draws a new id from the
     * generator, even for rows in a batch that later rolls back. With a non-null handle, the id
     * and body length are also written into the handle so later MID lookups and volume accounting
     * work. With a null handle, the UUID, priority, timestamp, expiration and persistence come
     * from the message.
     */
    @SuppressWarnings("boxing")
    private void setupStatement(MessageHandle handle, WireMessage message,
            PreparedStatement stmt) throws SQLException, MessageStoreException {
        int fieldNum = 1;
        int ID = uidGenerator.getNextValue();
        byte[] tempMsg = getMessageContents(message);
        stmt.setInt(fieldNum++, ID);
        if (handle==null) {
            stmt.setLong(fieldNum++, message.getUid()
                    .getMostSignificantBits());
            stmt.setLong(fieldNum++, message.getUid()
                    .getLeastSignificantBits());
            stmt.setInt(fieldNum++, message.getPriority());
            stmt.setLong(fieldNum++, message.getTimestamp());
            stmt.setLong(fieldNum++, message.getExpiration());
            // Persistence is stored as 1 or 0; the scans read any nonzero value as persistable.
            stmt.setInt(fieldNum++, message.isPersistable() ? 1 : 0);
            stmt.setInt(fieldNum++, tempMsg.length);
        } else {
            handle.setLocalId(ID);
            handle.setMessageSize(tempMsg.length);
            stmt.setLong(fieldNum++, handle.getUid()
                    .getMostSignificantBits());
            stmt.setLong(fieldNum++, handle.getUid()
                    .getLeastSignificantBits());
            stmt.setInt(fieldNum++, handle.getPriority());
            stmt.setLong(fieldNum++, handle.getTimestamp());
            stmt.setLong(fieldNum++, handle.getExpiration());
            stmt.setInt(fieldNum++, handle.isPersistable() ? 1 : 0);
            stmt.setInt(fieldNum++, tempMsg.length);
        }
        stmt.setBytes(fieldNum++, tempMsg);
    }

    /**
     * Serializes the body with writeContent and wraps any IOException in a MessageStoreException.
     */
    private byte[] getMessageContents(WireMessage message)
            throws MessageStoreException {
        try {
            DataByteArrayOutputStream bytesOut =
                new DataByteArrayOutputStream();
            message.writeContent(bytesOut);
            return bytesOut.toByteArray();
        } catch (IOException e) {
            throw new MessageStoreException(e);
        }
    }

    @Override
    public boolean remove(MessageHandle handle) throws MessageStoreException {

        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = this.provider.getDataSource().getConnection();
            // A local id above zero selects the row by MID. Zero or a negative id falls back to
            // the two UUID halves, so a handle with id 0 is matched by UUID.
            int ID = (int) handle.getLocalId();
            if (ID > 0) {
                stmt = conn.prepareStatement(DeleteMsgByIDSQL);
                stmt.setInt(1, ID);
            } else {

                stmt = conn.prepareStatement(DeleteMsgByHandleSQL);
                stmt.setLong(1, handle.getUid().getMostSignificantBits());
                stmt.setLong(2, handle.getUid().getLeastSignificantBits());
            }
            // Counts as removed only when exactly one row was deleted, and only then lowers the
            // volume by the size recorded in the handle.
            boolean removed = (stmt.executeUpdate() == 1);
            if(removed) {
            	this.usedVolume.addAndGet(-(handle.getMessageSize()));
            }
            return removed;
        } catch (Exception e) {
            throw new MessageStoreException(
                "failed to remove the message " + handle, e);
        } finally {
            JdbcStoreProvider.closeResources(conn, stmt, null);
        }

    }

    @Override
    public void delete() throws MessageStoreException {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = this.provider.getDataSource().getConnection();
            // When the table does not exist, nothing runs and the volume keeps its value.
            if (this.provider.existTable(this.tblName, conn)) {
                conn.setAutoCommit(false);
                stmt = conn.createStatement();
                // The table drop and the generator's own delete SQL run as one committed batch;
                // the volume becomes zero only after that commit.
                stmt.addBatch(DeleteMsgsSQL);
                stmt.addBatch(uidGenerator.getDeleteSql());
                stmt.executeBatch();
                conn.commit();
                this.usedVolume.set(0);
            }

        } catch (SQLException e) {
            try {
                conn.rollback();
            } catch (SQLException e1) {
                // ignore;
            }
            throw new MessageStoreException(e);
        } finally {
            JdbcStoreProvider.closeResources(conn, stmt, null);
        }

    }

    /**
     * Returns up to cnt handles built from the row columns, without bodies, in whatever order the
     * unordered query yields rows. Unlike getAll, it neither deletes non-persistable rows nor
     * changes the volume, and a cnt of 0 gives an empty collection.
     */
    public Collection<MessageHandle> getKeys(int cnt) throws MessageStoreException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Collection<MessageHandle> messages = new ArrayList<MessageHandle>();
		try {
			conn = this.provider.getDataSource().getConnection();

			stmt = conn.prepareStatement(FetchMsgsSQL);
			rs = stmt.executeQuery();
			int current = 0;
			while (rs.next() && current < cnt) {
				current++;// increase
				// ID, Uid,priority, timestamp, expiration, persistabe, size
				int ID = rs.getInt(1);
				// The UUID is rebuilt from the high and low halves that setupStatement stored in
				// MUIDH and MUIDL.
				Uuid Uid = new Uuid(rs.getLong(2), rs.getLong(3));
				int priority = rs.getInt(4);
				long timestamp = rs.getLong(5);
				long expiration = rs.getLong(6);
				boolean persistable = rs.getInt(7) == 0 ? false : true;
				int size = rs.getInt(8);
				MessageHandle msgHandle = new MessageHandle(Uid,
						priority, timestamp, expiration, persistable, size);
				// Setting the row id lets later get, remove and deleteBatch calls find the row by
				// MID.
				msgHandle.setLocalId(ID);
				messages.add(msgHandle);
			}

		} catch (SQLException e) {
			throw new MessageStoreException(e);
		} finally {
			JdbcStoreProvider.closeResources(conn, stmt, rs);
		}

		return messages;
	}
    
    /**
     * Reads every row's columns and returns the largest MTIMESTAMP seen, 0 for an empty table.
     * Persistable handles go into messages, and their MSIZE total is added to the volume.
     * Non-persistable rows are removed afterwards through remove.
     */
    private long getAllKeys(Collection<MessageHandle> messages)
            throws MessageStoreException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long currentTimestamp = 0;
        List<MessageHandle> toDeleteKeys = new ArrayList<MessageHandle>();
        
        long persistableVolume = 0;
        try {
            conn = this.provider.getDataSource().getConnection();

            stmt = conn.prepareStatement(FetchMsgsSQL);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // ID, Uid,priority, timestamp, expiration, persistabe, size
                int ID = rs.getInt(1);
                Uuid Uid = new Uuid(rs.getLong(2), rs.getLong(3));
                int priority = rs.getInt(4);
                long timestamp = rs.getLong(5);
                long expiration = rs.getLong(6);
                boolean persistable = rs.getInt(7) == 0 ? false : true;
                int size = rs.getInt(8);
                MessageHandle msgHandle =
                    new MessageHandle(Uid, priority, timestamp,
                        expiration, persistable, size);
                msgHandle.setLocalId(ID);
                if (timestamp > currentTimestamp) {
                    currentTimestamp = timestamp;
                }
                if(msgHandle.isPersistable()) {
                	messages.add(msgHandle);
                	persistableVolume+=msgHandle.getMessageSize();
                }else {
                	toDeleteKeys.add(msgHandle);
                }
            }

        } catch (SQLException e) {
            throw new MessageStoreException(e);
        } finally {
            JdbcStoreProvider.closeResources(conn, stmt, rs);
        }
        
        // Non-persistable rows are removed only after the result set and connection are closed.
        // Each removal goes through remove, which subtracts that row's MSIZE from the volume, so
        // that size is added back here since it was never counted.
        try {
        	for(MessageHandle delKey : toDeleteKeys) {
        		if(remove(delKey)) {
        			persistableVolume+=delKey.getMessageSize();
        		}
        	}
        	
        }catch(Exception e) {
        	throw new MessageStoreException(e);
        }
        
      // The total is added to the current volume rather than replacing it.
      this.usedVolume.addAndGet(persistableVolume);
      
      return currentTimestamp;
    }

    @Override
    public WireMessage get(MessageHandle handle) throws MessageStoreException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = this.provider.getDataSource().getConnection();
            // Uses the same choice as remove: MID when the local id is positive, the UUID columns
            // otherwise.
            int ID = (int) handle.getLocalId();
            if (ID > 0) {
                stmt = conn.prepareStatement(FetchMsgByIDSQL);
                stmt.setInt(1, ID);
                rs = stmt.executeQuery();
            } else {

                stmt = conn.prepareStatement(FetchMsgByHandleSQL);
                stmt.setLong(1, handle.getUid().getMostSignificantBits());
                stmt.setLong(2, handle.getUid().getLeastSignificantBits());
                rs = stmt.executeQuery();
            }

            if (!rs.next()) {
                return null;
            }

            
            // The row id is written back into the caller's handle, so a handle found by UUID takes
            // the MID path next time.
            ID = rs.getInt(1);

            byte[] msg = rs.getBytes(2);
            handle.setLocalId(ID);
            // restore message from its byte format
            DataByteArrayInputStream rstream =
                new DataByteArrayInputStream(msg);
            WireMessage msgObj = new WireMessage();
            // The caller's handle, now holding the row id, is attached before the body is decoded
            // into the same object that is returned.
            msgObj.setMessageHandle(handle);
            msgObj.readContent(rstream);

            return msgObj;

        } catch (SQLException e) {
            throw new MessageStoreException(e);
        } catch (IOException e) {
            throw new MessageStoreException(e);
        } finally {
            JdbcStoreProvider.closeResources(conn, stmt, rs);
        }
    }

    @Override
    public boolean isTransactional() {
        return true;
    }

    public long getAll(Collection<MessageHandle> messages)
            throws MessageStoreException {
        return getAllKeys(messages);
    }

    @Override
    public void open() throws MessageStoreException {
    	// No connection is held between calls, so open and close only reset the volume counter.
    	this.usedVolume.set(0);
    }

    @Override
    public void close() throws MessageStoreException {
    	this.usedVolume.set(0);
    }
    
    /**
     * Adds up to cnt full messages to the given collection, each decoded from column 9 and given a
     * handle rebuilt from the other columns. Like getKeys, it neither deletes rows nor changes the
     * volume, and any exception is wrapped.
     */
    public void getBatch(Collection<WireMessage> messages,int cnt) throws MessageStoreException{
    	Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = this.provider.getDataSource().getConnection();

            stmt = conn.prepareStatement(getMsgsSQL);
            rs = stmt.executeQuery();
            int current = 0;
            while (rs.next() && current<cnt) {
                 current++;//increase
            	 // ID, Uid,priority, timestamp, expiration, persistabe, size
                 int ID = rs.getInt(1);
                 Uuid Uid=new Uuid(rs.getLong(2), rs.getLong(3));
                 int priority=rs.getInt(4);
                 long timestamp=rs.getLong(5);
                 long expiration=rs.getLong(6);
                 boolean persistable=rs.getInt(7)==0?false:true;
                 int size=rs.getInt(8);
                 DataByteArrayInputStream rstream = new DataByteArrayInputStream(rs.getBytes(9));
                 MessageHandle msgHandle = new MessageHandle(Uid,priority,timestamp,expiration,persistable,size);
                 msgHandle.setLocalId(ID);
                 // The object returned by readContent is the one kept, and its handle is set only
                 // after decoding.
                 WireMessage msgObj = new WireMessage().readContent(rstream);
                 msgObj.setMessageHandle(msgHandle);
                 messages.add(msgObj);
            }
            
            
        } catch (Exception e) {
            throw new MessageStoreException(e);
        } finally {
            JdbcStoreProvider.closeResources(conn, stmt, rs);
        }

    }

	@Override
	public long getUsedVolume() {	
		return this.usedVolume.get();
	}

}
