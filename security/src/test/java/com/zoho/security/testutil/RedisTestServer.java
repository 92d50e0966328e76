/*
 * start() and startSentinel() both go through launch(). It takes a port the OS reports free on
 * loopback, writes a per-port config file into the temp dir and starts /usr/bin/redis-server with
 * its output in a per-port log. It then polls until the port accepts a connection. Each started
 * process is kept in processes, so stop() can end them all before deleting the dir.
 */
package com.zoho.security.testutil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * A redis-server on a free loopback port, without persistence, in a temp dir; optionally sentinels
 * watching it. Logs are in the temp dir until stop().
 */
public final class RedisTestServer {

    private final Path dir;
    private final List<Process> processes = new ArrayList<>();
    private final int port;

    private RedisTestServer() throws IOException {
        dir = Files.createTempDirectory("redis-test");
        port = launch("");
    }

    public static RedisTestServer start() throws IOException {
        return new RedisTestServer();
    }

    public int getPort() {
        return port;
    }

    /** Starts a sentinel that watches this server as masterName; returns the sentinel's port. */
    public int startSentinel(String masterName) throws IOException {
        // The trailing 1 is the sentinel quorum, so this one sentinel alone can judge the master
        // down. Each sentinel gets its own config file, which sentinel mode needs in order to
        // rewrite its state.
        return launch("sentinel monitor " + masterName + " 127.0.0.1 " + port + " 1\n", "--sentinel");
    }

    /** Stops the server and its sentinels, and removes the temp dir. */
    public void stop() throws IOException, InterruptedException {
        for (Process process : processes) {
            // waitFor blocks until the process has exited, so the process no longer has its log
            // open when deletion starts.
            process.destroy();
            process.waitFor();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts each file ahead of its parent directory, so each directory is
            // already empty when its turn comes.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private int launch(String config, String... args) throws IOException {
        int freePort;
        // Port 0 lets the OS pick a free port. The socket is closed at once so that redis-server
        // can bind the port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        Path conf = dir.resolve(freePort + ".conf");
        // The empty save and appendonly no turn off snapshots and the append-only file. Extra
        // config lines go last.
        Files.writeString(conf, "port " + freePort + "\nbind 127.0.0.1\nsave \"\"\nappendonly no\ndir \"" + dir + "\"\n" + config);
        List<String> command = new ArrayList<>(List.of("/usr/bin/redis-server", conf.toString()));
        command.addAll(List.of(args));
        processes.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve(freePort + ".log").toFile()).start());
        // There are up to 200 attempts 25 ms apart, about five seconds in all. The first accepted
        // connection means the server is listening.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), freePort)) {
                return freePort;
            } catch (IOException notYet) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
        throw new IOException("redis-server did not start on port " + freePort + ", see " + dir);
    }
}
