-- Tables of the JDBC message store on PostgreSQL, read by JdbcStoreProvider (DbScriptFileName).
-- Each statement holding ${table} makes one message table, named in place of ${table}.
CREATE TABLE ${table} (
    MID int NOT NULL PRIMARY KEY,
    MUIDH bigint NOT NULL,
    MUIDL bigint NOT NULL,
    MPRIORITY int NOT NULL,
    MTIMESTAMP bigint NOT NULL,
    MEXPIRATION bigint NOT NULL,
    MPERSISTENT int NOT NULL,
    MSIZE int NOT NULL,
    MSG bytea NOT NULL);
CREATE INDEX ${table}_INDEX ON ${table} (MUIDH, MUIDL);
-- The id sequences of the message tables.
CREATE TABLE MQSEQ (
    MQSEQNAME varchar(255) NOT NULL PRIMARY KEY,
    MQSEQNEXT int NOT NULL);
