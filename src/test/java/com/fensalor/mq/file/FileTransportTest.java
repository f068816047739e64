/*
 * Exercises file transfer end to end against one broker that is started for the whole class. Each
 * test writes seeded random files into the temporary folder and sends them through a sender from
 * the shared factory. It then inspects "localPool" through a transport manager, receives a file
 * back and compares md5 sums, or drives pool MBeans on the in-process MBean server. The factory
 * and the running broker are shared static state, so anything a test leaves in "localPool" is
 * visible to the tests that run after it.
 */
package com.fensalor.mq.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fensalor.mq.config.file.FilePoolConfig;
import com.fensalor.mq.config.file.LocalFilePoolConfig;
import com.fensalor.mq.file.client.IFileOptListener;
import com.fensalor.mq.file.client.admin.FileTransporterObjectFactory;
import com.fensalor.mq.file.client.admin.IFileTransportManager;
import com.fensalor.mq.file.client.receive.FileReceivedInfo;
import com.fensalor.mq.file.client.receive.FileReceivedResult;
import com.fensalor.mq.file.client.receive.IFileReceiver;
import com.fensalor.mq.file.client.receive.MD5CheckResult;
import com.fensalor.mq.file.client.send.FileSentInfo;
import com.fensalor.mq.file.client.send.FileSentResult;
import com.fensalor.mq.file.client.send.IFileSender;
import com.fensalor.mq.file.server.manage.LocalFilePoolManagerMBean;
import com.fensalor.mq.server.MQServer;
import com.fensalor.server.Config;
import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;
import com.fensalor.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files sent to and received from the local pool "localPool" of home/config/mq_file.xml, through a
 * broker started in-process by the launcher on a copy of home/ and a free loopback port.
 */
public class FileTransportTest {
    /**
     * One folder for the whole class holds the copied home and every generated file, and it is
     * deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only in startBroker, so every helper below needs startBroker to have run first; all
     * senders, receivers and managers are built from it with the admin credentials.
     */
    private static FileTransporterObjectFactory factory;

    @BeforeClass
    public static void startBroker() throws Exception {
        // The port returned by TestBroker.start is the one the broker serves, and the factory
        // connects to it on loopback.
        int port = TestBroker.start(TestBroker.copyHome(tmp, "home"));
        factory = new FileTransporterObjectFactory("127.0.0.1", port, "admin", "admin");
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        // Stops the in-process server once all tests have run, so pools and stored files persist
        // between tests.
        J2EEServer.stop();
    }

    /**
     * The random generator is seeded with the size, so equal sizes always give equal bytes:
     * makeFile("a", 1000) and makeFile("b", 1000) hold the same 1000 bytes. Each file gets a new
     * folder of its own, which keeps the sibling "info" path from sentInfo distinct per file.
     */
    private static File makeFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = new File(tmp.newFolder(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    private static FileSentInfo sentInfo(File f, String pool) throws Exception {
        // The info path is "info" beside the file, so two calls for the same file build the same
        // info path; interruptedSendResumes depends on this when it sends the same file twice.
        return FileSentInfo.createFileSentInfo(new File(f.getParentFile(), "info").getPath(), f.getPath(), "test",
                true, pool, "tester");
    }

    /**
     * Closes the sender whether send returns or throws, and hands back the result unchanged.
     */
    private static FileSentResult send(IFileSender sender) throws Exception {
        try {
            return sender.send();
        } finally {
            sender.close();
        }
    }

    private static FileSentResult send(File f, String pool) throws Exception {
        return send(factory.createFileSender(true, sentInfo(f, pool)));
    }

    /**
     * Opens a new manager for each listing and closes it in finally; the flag is passed straight
     * through to getFileInfos for "localPool".
     */
    private static List<FileTransportInfo> stored(boolean received) throws Exception {
        IFileTransportManager mgr = factory.createFileTransportManager();
        try {
            return mgr.getFileInfos("localPool", received);
        } finally {
            mgr.close();
        }
    }

    /**
     * Linear scan of stored(false) that returns the first entry whose name matches, or null when
     * none does; the tests use that null to show a file has gone.
     */
    private static FileTransportInfo stored(String name) throws Exception {
        for (FileTransportInfo i : stored(false))
            if (i.getFileName().equals(name))
                return i;
        return null;
    }

    /** Receives the stored file into a new folder, checks its md5 and the source's. */
    private static void receiveAndCheck(File f) throws Exception {
        // A new folder keeps the received copy at dir/name, apart from the source file that it is
        // compared with.
        File dir = tmp.newFolder();
        IFileReceiver receiver = factory.createFileReceiver(true,
                FileReceivedInfo.createFileReceivedInfo("localPool", null, dir.getPath(), stored(f.getName())));
        FileReceivedResult got;
        try {
            got = receiver.receive();
        } finally {
            receiver.close();
        }
        // Three checks: no exception, the receiver's own MD5 check passed, and an independent md5
        // of the source and the received copy agree.
        assertNull(got.getException());
        assertEquals(MD5CheckResult.passed, got.getMD5Result());
        assertEquals(FileUtil.md5(f), FileUtil.md5(new File(dir, f.getName())));
    }

    @Test(timeout = 120000)
    public void sendAndReceiveWithMd5() throws Exception {
        // 3 * 1024 * 1024 + 123 = 3145851 bytes, a size that is not a multiple of 1024.
        File f = makeFile("big.bin", 3 * 1024 * 1024 + 123);
        assertNull(send(f, "localPool").getException());
        receiveAndCheck(f);
        // Once the file has been received, its entry no longer shows in the listing.
        assertNull(stored("big.bin"));
    }

    @Test(timeout = 120000)
    public void listAndRemoveStoredFiles() throws Exception {
        assertNull(send(makeFile("one.txt", 1000), "localPool").getException());
        assertNull(send(makeFile("two.txt", 2000), "localPool").getException());
        FileTransportInfo one = stored("one.txt");
        assertEquals(1000, one.getFileSize());
        // An entry listed by stored(false) still reports isReceived() true right after its send
        // completes.
        assertTrue(one.isReceived());
        assertEquals(2000, stored("two.txt").getFileSize());
        IFileTransportManager mgr = factory.createFileTransportManager();
        try {
            // Removes by uuid only; the other entry must be left with its size intact.
            mgr.removeStoreFile("localPool", one.getFileUuid());
            assertNull(stored("one.txt"));
            assertEquals(2000, stored("two.txt").getFileSize());
            // Empties the pool so later tests in this class find no leftover entries; the check
            // below confirms the listing is empty.
            mgr.removeAllStoreFiles("localPool");
        } finally {
            mgr.close();
        }
        assertTrue(stored(false).isEmpty());
    }

    @Test(timeout = 120000)
    public void interruptedSendResumes() throws Exception {
        File f = makeFile("resume.bin", 2 * 1024 * 1024);
        final IFileSender sender = factory.createFileSender(true, sentInfo(f, "localPool"));
        // The user stops the send as soon as its progress shows a first piece delivered.
        sender.setFileListener(new IFileOptListener<FileSentResult>() {
            public void setInterval(int interval) {
            }

            public int getInterval() {
                // The listener reports an interval of 1 and otherwise ignores setInterval.
                return 1;
            }

            public void stats(FileSentResult stat, long speed) {
                // Cancels on the first progress report that shows bytes delivered, leaving the
                // transfer part done.
                if (stat.getOptSize() > 0)
                    sender.cancel();
            }
        });
        FileSentResult first = send(sender);
        assertFalse(first.isFinished());
        FileTransportInfo part = stored("resume.bin");
        // The partial entry must lie strictly between none and all of its messages, for example 3
        // of 8, which proves the cancel stopped a transfer that had already begun.
        assertTrue(part.getReceivedMsgNum() > 0 && part.getReceivedMsgNum() < part.getTotalMsgNum());

        // Same file, same info path: the new sender sees the partial transfer and reports itself
        // as a redelivery.
        IFileSender again = factory.createFileSender(true, sentInfo(f, "localPool"));
        assertTrue(again.isRedeliver());
        FileSentResult second = send(again);
        assertNull(second.getException());
        // The resumed send must reuse the stored transfer's uuid (compared as a string) rather
        // than start a new one.
        assertEquals(part.getFileUuid(), second.getFileUuid().toString());
        assertTrue(stored("resume.bin").isReceived());
        receiveAndCheck(f);
    }

    @Test(timeout = 120000)
    public void poolMBeans() throws Exception {
        // Talks to the in-process MBean server directly, with no remote connector.
        MBeanServer mbs = MQServer.getInstance().getMBeanServer();
        ObjectName mgr = LocalFilePoolManagerMBean.OBJECT_NAME;
        LocalFilePoolConfig config = new LocalFilePoolConfig("mbeanPool");
        // The signature names FilePoolConfig, the declared parameter type, not
        // LocalFilePoolConfig; the call returns the new pool's ObjectName.
        ObjectName pool = (ObjectName) mbs.invoke(mgr, "createFilePool", new Object[] { config },
                new String[] { FilePoolConfig.class.getName() });
        mbs.invoke(mgr, "startFilePool", new Object[] { config }, new String[] { FilePoolConfig.class.getName() });
        assertEquals("Running", mbs.getAttribute(pool, "StateString"));
        assertTrue(((Set<?>) mbs.getAttribute(mgr, "FilePoolNames")).contains(pool));
        // Creating the pool also writes its name into mq_file.xml; after removal the test checks
        // that the name is gone again.
        assertTrue(poolsFile().contains("mbeanPool"));

        assertNull(send(makeFile("stat.bin", 5000), "mbeanPool").getException());
        CompositeData stats = (CompositeData) mbs.getAttribute(pool, "StatsData");
        // The stats come back as Long values: one file of 5000 bytes gives 1 file and 5000 bytes
        // of pool space.
        assertEquals(1L, stats.get("CurrentFiles"));
        assertEquals(5000L, stats.get("CurrentPoolSpace"));
        assertEquals(5000L, mbs.getAttribute(pool, "PoolCurSize"));

        mbs.invoke(mgr, "removeFilePool", new Object[] { config }, new String[] { FilePoolConfig.class.getName() });
        assertFalse(mbs.isRegistered(pool));
        // listFilePools is checked for the pool's name string, while the FilePoolNames attribute
        // above holds ObjectNames.
        assertFalse(((Set<?>) mbs.invoke(mgr, "listFilePools", null, null)).contains("mbeanPool"));
        assertFalse(poolsFile().contains("mbeanPool"));
    }

    @Test(timeout = 120000)
    public void poolRestartKeepsItsUsedSize() throws Exception {
        MBeanServer mbs = MQServer.getInstance().getMBeanServer();
        ObjectName mgr = LocalFilePoolManagerMBean.OBJECT_NAME;
        String[] sig = { FilePoolConfig.class.getName() };
        LocalFilePoolConfig config = new LocalFilePoolConfig("restartPool");
        ObjectName pool = (ObjectName) mbs.invoke(mgr, "createFilePool", new Object[] { config }, sig);
        mbs.invoke(mgr, "startFilePool", new Object[] { config }, sig);
        assertNull(send(makeFile("kept.bin", 4000), "restartPool").getException());
        // A stop followed by a start must not reset PoolCurSize: 4000 before, 4000 after.
        mbs.invoke(mgr, "stopFilePool", new Object[] { config }, sig);
        mbs.invoke(mgr, "startFilePool", new Object[] { config }, sig);
        assertEquals(4000L, mbs.getAttribute(pool, "PoolCurSize"));
        // Removes the pool so it does not stay registered or in mq_file.xml for later tests.
        mbs.invoke(mgr, "removeFilePool", new Object[] { config }, sig);
    }

    private static String poolsFile() throws Exception {
        // Reads the whole mq_file.xml as UTF-8 so tests can search it for a pool name.
        return new String(Files.readAllBytes(Config.getFile("config/mq_file.xml").toPath()), "UTF-8");
    }
}
