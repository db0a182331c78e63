/*
 * Tests FtpClient against a live pyftpdlib server and, in one case, a small scripted server.
 * startServer picks a free local port, launches the server on it with a temporary root folder and
 * one account, and waits until it accepts connections; stopServer ends it after all tests. Each
 * test connects with that account and works through the client. It then checks the result in the
 * server's root folder, in a local temporary folder or through list; disconnect runs after every
 * test.
 */
package briretia.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against a real FTP server: Debian's pyftpdlib, started on 127.0.0.1 on a free port. It
 * ends commands strictly at CR LF, as the protocol asks.
 */
class FtpClientTest {

    /**
     * Static, so one folder serves every test, and files left by one test are still there for the
     * next. Tests therefore keep to file names of their own.
     */
    @TempDir static File root;
    @TempDir File local;
    private static Process server;
    private static int port;
    private final FtpClient client = new FtpClient();

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed again so the server can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // The command line gives the address, the port, the root folder, and the user and password
        // that connect uses.
        server = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1",
                "-p", String.valueOf(port), "-w", "-d", root.getAbsolutePath(), "-u", "user", "-P", "secret")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Up to 100 probes 100 ms apart, about 10 seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) { return; }
            catch (IOException notYet) { Thread.sleep(100); }
            // Checked after each failed probe, so a server that exits at once fails the test with
            // a hint instead of waiting out every probe.
            assertTrue(server.isAlive(), "pyftpdlib did not start (apt-get install python3-pyftpdlib)");
        }
        throw new IllegalStateException("pyftpdlib is not listening on " + port);
    }

    @AfterAll
    static void stopServer() { if (server != null) server.destroy(); }

    @AfterEach
    void disconnect() { client.disconnect(); }

    private void connect() throws IOException { client.connect("127.0.0.1", port, "user", "secret"); }

    private Map<String, FtpClient.FtpEntry> list(String path) throws IOException {
        Map<String, FtpClient.FtpEntry> byName = new TreeMap<>();
        // Keyed by name in a TreeMap, so a later entry with the same name replaces an earlier one.
        for (FtpClient.FtpEntry e : client.list(path)) byName.put(e.name, e);
        return byName;
    }

    private File localFile(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeded with the size, so a file of a given size always holds the same bytes.
        new Random(size).nextBytes(bytes);
        File f = new File(local, name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    void aWrongPasswordIsRefused() {
        IOException e = assertThrows(IOException.class,
            () -> client.connect("127.0.0.1", port, "user", "wrong"));
        // 530 is the FTP reply for a failed login, and it must appear in the exception message.
        assertTrue(e.getMessage().contains("530"), e.getMessage());
        // A failed login leaves the client disconnected.
        assertFalse(client.isConnected());
    }

    @Test
    void connectListsTheServerFolder() throws IOException {
        Files.write(new File(root, "listed.txt").toPath(), new byte[1234]);
        new File(root, "listedDir").mkdir();
        connect();
        assertTrue(client.isConnected());

        Map<String, FtpClient.FtpEntry> entries = list("/");
        // Size and folder flag come from the client's parsing of the server's listing.
        assertEquals(1234, entries.get("listed.txt").size);
        assertFalse(entries.get("listed.txt").isDir);
        assertTrue(entries.get("listedDir").isDir);
        client.disconnect();
        assertFalse(client.isConnected());
    }

    @Test
    void uploadThenDownloadGivesTheSameBytes() throws IOException {
        File up = localFile("up.bin", 200000);
        connect();
        client.upload(up, "/up.bin", null);
        // Compared against the copy in the server root, so the upload is checked without going
        // through the client.
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(new File(root, "up.bin").toPath()));

        final long[] total = new long[1];
        File down = new File(local, "down.bin");
        client.download("/up.bin", down, new FtpClient.FtpListener() {
            // Keeps the last total reported, which must be the full file size.
            public void onProgress(String f, long done, long t) { total[0] = t; }
            public void onMessage(String msg) {}
            public void onComplete(boolean ok, String msg) {}
        });
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(down.toPath()));
        assertEquals(200000, total[0]);
    }

    @Test
    void mkdirRenameAndDeleteShowInTheNextListing() throws IOException {
        Files.write(new File(root, "gone.txt").toPath(), new byte[3]);
        connect();
        client.mkdir("/made");
        client.rename("/made", "/renamed");
        client.delete("/gone.txt");

        Map<String, FtpClient.FtpEntry> entries = list("/");
        // The new name appears as a folder, and neither old name remains.
        assertTrue(entries.get("renamed").isDir);
        assertFalse(entries.containsKey("made"));
        assertFalse(entries.containsKey("gone.txt"));
    }

    @Test
    void pwdFollowsCwd() throws IOException {
        new File(root, "inner").mkdir();
        connect();
        assertEquals("/", client.pwd());
        client.cwd("/inner");
        assertEquals("/inner", client.pwd());
        // A failed cwd throws and leaves the working directory as it was.
        assertThrows(IOException.class, () -> client.cwd("/nowhere"));
        assertEquals("/inner", client.pwd());
    }

    @Test
    void activeModeListsAndTransfers() throws IOException {
        File up = localFile("active.bin", 70000);
        connect();
        // Active mode is set after connecting. The server then connects back to the client for
        // each transfer.
        client.setPassive(false);
        client.upload(up, "/active.bin", null);
        assertEquals(70000, list("/").get("active.bin").size);
        File down = new File(local, "active-down.bin");
        client.download("/active.bin", down, null);
        assertArrayEquals(Files.readAllBytes(up.toPath()), Files.readAllBytes(down.toPath()));
    }

    /**
     * A server for one session that connects back for RETR only once that command has come, as
     * many servers do, and ends each transfer with the next of the given final replies.
     */
    private static int connectingBackServer(final byte[] data, final String... finalReplies) throws IOException {
        // Backlog 1 on the loopback address, since only one control connection is expected.
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Both sockets close when the session ends, so a second connect to this port fails.
            try (ServerSocket l = listener; Socket s = l.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                OutputStream out = s.getOutputStream();
                out.write("220 pret\r\n".getBytes(StandardCharsets.UTF_8));
                int dataPort = 0, transfers = 0;
                for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); ) {
                    // USER alone gets 230, logged in, and every other command gets 200.
                    String reply = line.startsWith("USER") ? "230 ok" : "200 ok";
                    if (line.startsWith("PORT")) {
                        String[] p = line.substring(5).split(",");
                        // The last two PORT numbers give the data port as high byte times 256 plus
                        // low byte: 195,80 is 195 * 256 + 80 = 50000.
                        dataPort = Integer.parseInt(p[4]) * 256 + Integer.parseInt(p[5]);
                    } else if (line.startsWith("RETR")) {
                        // The data connection is opened only after 150 is sent for RETR, so a
                        // client that waited for it before sending RETR would stall.
                        out.write("150 envoi\r\n".getBytes(StandardCharsets.UTF_8));
                        try (Socket d = new Socket(InetAddress.getLoopbackAddress(), dataPort)) { d.getOutputStream().write(data); }
                        // The final reply comes only after the data socket has closed. The first
                        // transfer gets the first given reply, the second the next, and so on.
                        reply = finalReplies[transfers++];
                    }
                    out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                out.write("221 fin\r\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {}
        });
        // Daemon, so a thread still blocked in accept or read does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return listener.getLocalPort();
    }

    @Test
    void activeModeWaitsForTheTransferCommandAndAnAbortedTransferFails() throws IOException {
        byte[] data = "contenu".getBytes(StandardCharsets.UTF_8);
        // 226 ends the first download normally, and 426 reports the second as cut off.
        client.connect("127.0.0.1", connectingBackServer(data, "226 fini", "426 coupure"), "user", "secret");
        client.setPassive(false);
        File down = new File(local, "back.bin");
        client.download("/f", down, null);
        assertArrayEquals(data, Files.readAllBytes(down.toPath()));

        IOException e = assertThrows(IOException.class, () -> client.download("/f", down, new FtpClient.FtpListener() {
            public void onProgress(String f, long done, long t) {}
            public void onMessage(String msg) {}
            // A transfer whose final reply is an error must not be reported as complete.
            public void onComplete(boolean ok, String msg) { throw new AssertionError("reported done: " + msg); }
        }));
        // The exception carries the 426 reply.
        assertTrue(e.getMessage().contains("426"), e.getMessage());
    }
}
