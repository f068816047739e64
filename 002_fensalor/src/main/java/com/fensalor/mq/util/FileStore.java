/*
 * Persists FileStoreable records in a NewDBM key-value file, rebuilding each record from its
 * stored key and bytes through the record class's static resolve method, found by reflection. A
 * store must be opened first; while it is closed the key and write calls throw
 * IllegalStateException, whereas find returns null. Every opened store joins one shared background
 * task that periodically rebuilds each registered file with a 50 MB size argument, and the task is
 * scheduled once for the process, on the first open.
 */
package com.fensalor.mq.util;

import com.fensalor.server.Config;
import com.fensalor.util.NewDBM;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FileStore<T extends FileStoreable> {

    private static final int TruncationInterval = 30;// 30min

    private static final FileTruncationTask TRUNK_TASK = new FileTruncationTask();

    /**
     * Guarded by FileStore.class so the truncation task is scheduled at most once for all stores.
     */
    private static boolean trunkScheduled;

    private File file;

    private NewDBM store;

    /**
     * Looked up once per store and invoked with a null target, so resolve must be static or find
     * fails with a FileStoreException.
     */
    private final Method reuseMethod;

    public FileStore(Class<T> build) throws FileStoreException {
        try {
            reuseMethod = build.getMethod(FileStoreable.REUSE_METHOD, new Class<?>[]{byte[].class, byte[].class});
        } catch (Exception e) {
            throw new FileStoreException(e);
        }
    }

    public T find(byte[] key) throws FileStoreException {
        if (isClosed()) {
            return null;
        }

        try {
            byte[] value = store.fetch(key);
            if (value == null) {
                return null;
            }
            // Any reflection or store error, including an exception thrown inside resolve, is
            // wrapped in a FileStoreException.
            return (T) reuseMethod.invoke(null, key, value);
        } catch (Exception e) {
            throw new FileStoreException(e);
        }
    }

    public boolean exists(byte[] key) throws FileStoreException {
        assertOpened();
        try {
            return store.contains(key);
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }

    public byte[] firstkey() throws FileStoreException {
        assertOpened();
        try {
            return store.firstkey();
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }

    public byte[] nextkey(byte[] key) throws FileStoreException {
        assertOpened();
        try {
            return store.nextkey(key);
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }


    public Collection<T> list() throws FileStoreException {
        Collection<T> result = new ArrayList<T>();
        try {
            // Walks keys in the store's own order from firstkey until nextkey returns null; each
            // entry goes through find, so a key with no value adds null to the list.
            byte[] key = store.firstkey();
            while (key != null) {
                result.add(find(key));
                key = store.nextkey(key);
            }
            return result;
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }

    // 模式 0: 插入, 1: 替换
    public void save(T key) throws FileStoreException {
        assertOpened();
        try {
            // Mode 0 inserts; the boolean the store returns is dropped here, while update returns
            // it.
            store.store(key.getKey(), key.getContent(), 0);
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }


    public boolean update(T key) throws FileStoreException {
        assertOpened();
        try {
            return store.store(key.getKey(), key.getContent(), 1);
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }


    public void saveOrUpdate(T key) throws FileStoreException {
        assertOpened();
        try {
            byte[] k = key.getKey();
            // Checks presence first to pick the mode: replace for an existing key, insert
            // otherwise.
            if (store.contains(k)) {
                store.store(k, key.getContent(), 1);
            } else {
                store.store(k, key.getContent(), 0);
            }
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }

    public boolean remove(byte[] key) throws FileStoreException {
        assertOpened();
        try {
            return store.delete(key);
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }

    public boolean remove(T key) throws FileStoreException {
        assertOpened();
        try {
            return store.delete(key.getKey());
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }


    public void open(File file) throws FileStoreException {
        // Opening a store that is already open does nothing, and the file argument is then
        // ignored.
        if (store != null) {
            return;
        }
        try {
            store = newStore(file, 17);
            this.file = file;
            // The first open schedules the shared task once: first run after 60 seconds, then every
            // 1800 seconds.
            synchronized (FileStore.class) {
                if (!trunkScheduled) {
                    Config.getTimer().scheduleWithFixedDelay(TRUNK_TASK, TruncationInterval * 2, TruncationInterval * 60, TimeUnit.SECONDS);
                    trunkScheduled = true;
                }
            }
            // Registered after the store opens; close unregisters it.
            TRUNK_TASK.addDBM(store);
        } catch (IOException e) {
            throw new FileStoreException(e);
        }
    }

    public static NewDBM newStore(File file, int mode) throws IOException {
        return new NewDBM(file, mode);
    }

    public static File initFile(String mkdir, String subdir, String fName) throws FileStoreException {
        File dir;
        // With subdir null the file goes directly under the configured directory for mkdir;
        // otherwise it goes under that directory's subdir child.
        if (subdir == null) {
            dir = Config.getFile(mkdir);
        } else {
            dir = new File(Config.getFile(mkdir), subdir);
        }

        // Creates missing directories; fails if the path exists as a non-directory or cannot be
        // created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FileStoreException("the dir[" + dir + "] is not a folder.");
        }
        return new File(dir, fName);
    }

    public void close() throws FileStoreException {
        if (store != null) {
            try {
                store.close();
                TRUNK_TASK.removeDBM(store);
            } catch (IOException e) {
                throw new FileStoreException(e);
            } finally {
                // Cleared in finally so the store reads as closed even if closing throws.
                store = null;
            }
        }
    }

    public boolean isClosed() {
        return store == null;
    }

    public void delete() throws FileStoreException {
        close();
        // The file reference outlives close, so delete can still remove the file after the store
        // is shut.
        if (file != null && !file.delete()) {
            throw new FileStoreException("failed to delete file " + file);
        }
    }

    private void assertOpened() {
        if (isClosed()) {
            throw new IllegalStateException("The log store is closed");
        }
    }

    private static class FileTruncationTask implements Runnable {

        static private List<NewDBM> dbms = new ArrayList<NewDBM>();

        /**
         * 50 * 1024 * 1024 = 52,428,800 bytes, passed to each store's rebuild.
         */
        private static final long TRUNCATION_SIZE = 50 * 1024 * 1024;// 50M

        FileTruncationTask() {
        }

        public synchronized void addDBM(NewDBM task) {
            dbms.add(task);
        }

        public synchronized boolean removeDBM(NewDBM task) {
            return dbms.remove(task);
        }

        @Override
        public void run() {
            // A copy of the list is taken under the lock that add and remove use.
            List<NewDBM> snapshot;
            synchronized (this) {
                snapshot = new ArrayList<NewDBM>(dbms);
            }
            for (NewDBM store : snapshot) {
                try {
                    // Errors are swallowed per store so one failing file does not stop the rest
                    // from being rebuilt.
                    store.rebuild(TRUNCATION_SIZE);
                } catch (Exception e) {
                }
            }
        }
    }
}
