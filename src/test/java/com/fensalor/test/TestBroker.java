package com.fensalor.test;

import com.fensalor.server.J2EEServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

/**
 * The tests' broker start: a copy of home/ in a temporary folder, and the launcher on it on a free
 * loopback port, in-process or in a child JVM (the launcher's state is static: one per JVM).
 */
public final class TestBroker {
    private TestBroker() {
    }

    /** A copy of home/ in tmp; given realm lines (e.g. "user.test=secret"), its realm.properties has those. */
    public static Path copyHome(TemporaryFolder tmp, String folderName, String... realm) throws IOException {
        Path home = tmp.newFolder(folderName).toPath();
        // Relative to the working directory.
        Path src = Paths.get("home");
        try (Stream<Path> files = Files.walk(src)) {
            // Files.walk yields each directory before its contents, so directories are created
            // before their files. The root maps to home itself, which already exists empty, and
            // REPLACE_EXISTING lets that copy succeed.
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, home.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        if (realm.length > 0)
            Files.write(home.resolve("config/realm.properties"), (String.join("\n", realm) + "\n").getBytes());
        return home;
    }

    /** Starts the launcher in-process on home and a free loopback port, kept in the properties for a restart. */
    public static int start(Path home) throws Exception {
        // Every call picks a new port, so a restart listens elsewhere.
        int port = freePort();
        System.setProperty(J2EEServer.HOME_PROPERTY, home.toString());
        System.setProperty(J2EEServer.HOST_PROPERTY, "127.0.0.1");
        System.setProperty(J2EEServer.PORT_PROPERTY, String.valueOf(port));
        J2EEServer.start();
        return port;
    }

    /** Starts the launcher's main in a child JVM on home and port, with the -D options given; output in home/out.log. */
    public static Process startChild(Path home, int port, String... options) throws IOException {
        // Uses the same java binary and class path as this JVM. The options go before the main
        // class so they reach the JVM. No host property is passed.
        List<String> cmd = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java")
                .toString(), "-cp", System.getProperty("java.class.path"), "-D" + J2EEServer.HOME_PROPERTY + "=" + home,
                "-D" + J2EEServer.PORT_PROPERTY + "=" + port));
        cmd.addAll(Arrays.asList(options));
        cmd.add(J2EEServer.class.getName());
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile()).start();
    }

    /** A loopback port that is free now. */
    public static int freePort() throws IOException {
        // The port is closed again before use, so another process may take it before the broker
        // binds.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return ss.getLocalPort();
        }
    }
}
