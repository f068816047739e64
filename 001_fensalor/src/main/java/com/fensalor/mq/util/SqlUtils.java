/*
 * Static JDBC helpers that cancel statements, roll back connections, close resources quietly and
 * check whether a table exists. cancel and rollback accept null and report a SQLException as false
 * instead of throwing it.
 */
package com.fensalor.mq.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SqlUtils {

    private SqlUtils() {

    }

    /**
     * Unlike cancel(Statement), this lets a SQLException propagate to the caller.
     */
    public static void tryCancelStatemt(Statement stmt) throws Exception {
        if (stmt != null) {
            stmt.cancel();
        }
    }

    public static boolean cancel(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.cancel();
            } catch (SQLException e) {
                return false;
            }
        }
        return true;
    }

    public static boolean rollback(Connection conn) {
        if (conn != null) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Closes a ResultSet, Statement or Connection and swallows SQLException; null is ignored, and
     * any other type throws IllegalArgumentException.
     */
    public static void close(Object obj) {
        if (obj instanceof ResultSet) {
            try {
                ((ResultSet) obj).close();
            } catch (SQLException e) {
            }
            return;
        }
        if (obj instanceof Statement) {
            try {
                ((Statement) obj).close();
            } catch (SQLException e) {
            }
            return;
        }
        if (obj instanceof Connection) {
            try {
                ((Connection) obj).close();
            } catch (SQLException e) {
            }
            return;
        }
        if (obj != null)
            throw new IllegalArgumentException("Not sql obj:" + obj.getClass().getName());
    }
    
    /**
     * Closes in reverse order of creation: result set, then statement, then connection. A
     * SQLException from one close does not skip the others.
     */
    public static void closeResources(Connection conn,Statement stmt,ResultSet rs){
        SqlUtils.close(rs);
        SqlUtils.close(stmt);
        SqlUtils.close(conn);
    }

    public static boolean existTable(String tableName, String schemaPattern, Connection conn) throws SQLException {
        ResultSet rs = null;
        try {
            // Upper-cases the name before matching and passes a null catalog, so the catalog does
            // not narrow the search; any matching row means the table exists.
            rs = conn.getMetaData().getTables(null, schemaPattern, tableName.toUpperCase(), new String[] { "TABLE" });
            return rs.next();
        } finally {
            close(rs);
        }
    }

}
