/*
 * Speaks the FTP control protocol over a plain socket: connect logs in and switches to binary
 * type, then each operation sends one command and reads its reply. list, download and upload
 * follow one order: openDataSocket sends PASV or PORT, the transfer command must get 125 or 150,
 * acceptData yields the data socket, data flows until the socket closes, and the final reply must
 * start with 2. All replies come from one shared reader, so every reply must be consumed before
 * the next command or later replies are misread. Listing lines in Unix format become FtpEntry
 * objects, and transfers report progress through FtpListener.
 */
package briretia.ftp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Client FTP natif (java.io.Socket).
 * Modes actif et passif.
 */
public class FtpClient {

    private Socket         controlSocket;
    private BufferedReader reader;
    private PrintWriter    writer;
    private boolean        connected;
    /**
     * Passive by default; setPassive decides which branch the next openDataSocket takes.
     */
    private boolean        passive = true;
    /** Active mode: listens between PORT and the transfer command's 125/150 reply. */
    private ServerSocket   activeListener;

    /* ── Entrée de listing ────────────────────────────────────── */
    public static class FtpEntry {
        public String  name;
        public boolean isDir;
        /**
         * size comes from the fifth listing column, and modified is the three date columns joined
         * as text, not parsed.
         */
        public long    size;
        public String  modified;
        public String  permissions; // champ de droits du listing (ex. drwxr-xr-x)

        public FtpEntry(String name, boolean isDir, long size,
                        String modified, String permissions) {
            this.name        = name;
            this.isDir       = isDir;
            this.size        = size;
            this.modified    = modified;
            this.permissions = permissions;
        }

        /**
         * Makes an entry print as its bare name.
         */
        @Override public String toString() { return name; }
    }

    /* ── Callback de progression ──────────────────────────────── */
    public interface FtpListener {
        /**
         * On download, total is -1 when the SIZE command did not return a 213 reply.
         */
        void onProgress(String currentFile, long done, long total);
        void onMessage(String msg);
        /**
         * download and upload call this with true after a 2xx final reply; failures surface as
         * IOException instead.
         */
        void onComplete(boolean success, String msg);
    }

    /* ── Connexion ────────────────────────────────────────────── */
    public void connect(String host, int port, String user, String pass) throws IOException {
        controlSocket = new Socket();
        // 10 s to connect, then 30 s per read on the control connection before a
        // SocketTimeoutException.
        controlSocket.connect(new InetSocketAddress(host, port), 10000);
        controlSocket.setSoTimeout(30000);
        reader        = new BufferedReader(new InputStreamReader(controlSocket.getInputStream(), "UTF-8"));
        writer        = new PrintWriter(new OutputStreamWriter(controlSocket.getOutputStream(), "UTF-8"), true);

        // The server's greeting must be 220 before any command is sent.
        String resp = readResponse();
        if (!resp.startsWith("220"))
            throw new IOException("Connexion refusée: " + resp);

        sendCommand("USER " + user);
        resp = readResponse();
        // 331 asks for a password; a server that answers USER with 230 directly skips PASS.
        if (resp.startsWith("331")) {
            sendCommand("PASS " + pass);
            resp = readResponse();
        }
        if (!resp.startsWith("230"))
            throw new IOException("Authentification échouée: " + resp);

        // Binary type keeps transferred bytes unchanged; the reply is read to keep replies in step
        // but its code is not checked.
        sendCommand("TYPE I"); // mode binaire
        readResponse();

        // An exception before this leaves connected false, so disconnect then skips QUIT but still
        // closes the socket.
        connected = true;
    }

    public void disconnect() {
        try {
            if (connected) {
                sendCommand("QUIT");
                readResponse();
            }
            // Closing the socket also closes its streams; errors are ignored so disconnect always
            // ends with connected false.
            if (controlSocket != null) controlSocket.close();
        } catch (Exception ignored) {}
        connected = false;
    }

    public boolean isConnected() { return connected; }

    /* ── Listing du répertoire ────────────────────────────────── */
    public List<FtpEntry> list(String path) throws IOException {
        List<FtpEntry> entries = new ArrayList<>();
        Socket dataSocket = openDataSocket();

        // A null or empty path lists the server's current directory.
        String cmd = "LIST" + (path != null && !path.isEmpty() ? " " + path : "");
        sendCommand(cmd);
        String resp = readResponse();
        if (!resp.startsWith("125") && !resp.startsWith("150"))
            throw new IOException("LIST échoué: " + resp);
        // In active mode the server connects only after the reply above, so the connection is
        // accepted here.
        dataSocket = acceptData(dataSocket);

        BufferedReader dataReader = new BufferedReader(
            new InputStreamReader(dataSocket.getInputStream(), "UTF-8"));
        String line;
        // Lines parseLine cannot read, such as a "total" line or non-Unix formats, are dropped.
        while ((line = dataReader.readLine()) != null) {
            FtpEntry entry = parseLine(line);
            if (entry != null) entries.add(entry);
        }
        dataSocket.close();
        // Consumes the completion reply after the data closes, so it is not taken as the reply to
        // the next command. A 4xx or 5xx reply, such as 426, means the transfer was cut off.
        resp = readResponse(); // transfert terminé
        if (!resp.startsWith("2")) throw new IOException("LIST échoué: " + resp);
        return entries;
    }

    /* ── Répertoire courant ───────────────────────────────────── */
    public String pwd() throws IOException {
        sendCommand("PWD");
        String resp = readResponse();
        // Takes the text between the first and last double quote, e.g. 257 "/pub" is current
        // directory → /pub; without a 257 reply or quotes, "/" is returned.
        if (resp.startsWith("257")) {
            int start = resp.indexOf('"');
            int end   = resp.lastIndexOf('"');
            if (start >= 0 && end > start)
                return resp.substring(start + 1, end);
        }
        return "/";
    }

    public void cwd(String path) throws IOException {
        sendCommand("CWD " + path);
        String resp = readResponse();
        if (!resp.startsWith("250"))
            throw new IOException("CWD échoué: " + resp);
    }

    public void mkdir(String name) throws IOException {
        sendCommand("MKD " + name);
        // The reply is consumed to keep replies in step, but its code is not checked; the same
        // holds for delete and rename.
        readResponse();
    }

    public void delete(String path) throws IOException {
        sendCommand("DELE " + path);
        readResponse();
    }

    public void rename(String from, String to) throws IOException {
        // RNFR must come before RNTO; RNTO is sent whatever RNFR's reply was.
        sendCommand("RNFR " + from);
        readResponse();
        sendCommand("RNTO " + to);
        readResponse();
    }

    /* ── Téléchargement ───────────────────────────────────────── */
    public void download(String remotePath, File localFile,
                          FtpListener listener) throws IOException {
        // Taille du fichier distant (SIZE)
        long fileSize = -1;
        // SIZE is optional: substring(4) skips "213 ", e.g. "213 1048576" → 1048576, and any
        // failure leaves -1.
        try {
            sendCommand("SIZE " + remotePath);
            String sizeResp = readResponse();
            if (sizeResp.startsWith("213"))
                fileSize = Long.parseLong(sizeResp.substring(4).trim());
        } catch (Exception ignored) {}

        Socket dataSocket = openDataSocket();
        sendCommand("RETR " + remotePath);
        String resp = readResponse();
        if (!resp.startsWith("125") && !resp.startsWith("150"))
            throw new IOException("RETR échoué: " + resp);
        dataSocket = acceptData(dataSocket);

        byte[]           buf  = new byte[65536];
        long             done = 0;
        try (FileOutputStream fos = new FileOutputStream(localFile)) {
            InputStream dis = dataSocket.getInputStream();
            int len;
            // read returns -1 once the server closes the data connection, which marks the end of
            // the file.
            while ((len = dis.read(buf)) > 0) {
                fos.write(buf, 0, len);
                done += len;
                if (listener != null)
                    listener.onProgress(localFile.getName(), done, fileSize);
            }
        }
        dataSocket.close();
        resp = readResponse();
        if (!resp.startsWith("2")) throw new IOException("RETR échoué: " + resp);
        if (listener != null)
            listener.onComplete(true, "Téléchargé : " + remotePath);
    }

    /* ── Envoi ────────────────────────────────────────────────── */
    public void upload(File localFile, String remotePath,
                        FtpListener listener) throws IOException {
        Socket dataSocket = openDataSocket();
        sendCommand("STOR " + remotePath);
        String resp = readResponse();
        if (!resp.startsWith("125") && !resp.startsWith("150"))
            throw new IOException("STOR échoué: " + resp);
        dataSocket = acceptData(dataSocket);

        byte[]          buf   = new byte[65536];
        long            done  = 0;
        // The total for progress comes from the local file's length at the start of the transfer.
        long            total = localFile.length();
        try (FileInputStream fis = new FileInputStream(localFile)) {
            OutputStream dos = dataSocket.getOutputStream();
            int len;
            while ((len = fis.read(buf)) > 0) {
                dos.write(buf, 0, len);
                done += len;
                if (listener != null)
                    listener.onProgress(localFile.getName(), done, total);
            }
            // In stream mode the server sees end of file when the data socket closes, so data is
            // flushed before that.
            dos.flush();
        }
        dataSocket.close();
        resp = readResponse();
        if (!resp.startsWith("2")) throw new IOException("STOR échoué: " + resp);
        if (listener != null)
            listener.onComplete(true, "Envoyé : " + localFile.getName());
    }

    /* ── Mode de transfert ────────────────────────────────────── */
    public void setPassive(boolean passive) { this.passive = passive; }

    /**
     * Passive mode returns a socket already connected to the server; active mode returns null and
     * leaves activeListener waiting for acceptData.
     */
    private Socket openDataSocket() throws IOException {
        if (passive) {
            sendCommand("PASV");
            String resp = readResponse();
            if (!resp.startsWith("227"))
                throw new IOException("PASV échoué: " + resp);

            // Parse (h1,h2,h3,h4,p1,p2)
            int start = resp.indexOf('(');
            int end   = resp.indexOf(')');
            if (start < 0 || end < 0) throw new IOException("PASV format invalide");
            String[] parts = resp.substring(start + 1, end).split(",");
            String   host  = parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
            int      port  = Integer.parseInt(parts[4]) * 256 + Integer.parseInt(parts[5]);

            Socket data = new Socket(host, port);
            // Each read on the data socket waits up to 60 s.
            data.setSoTimeout(60000);
            return data;
        } else {
            // Mode actif : ouvrir un ServerSocket local
            ServerSocket serverSocket = new ServerSocket(0);
            // Port 0 lets the system pick a free port, and accept waits at most 10 s for the
            // server.
            serverSocket.setSoTimeout(10000);
            int port = serverSocket.getLocalPort();
            // Uses the control connection's local address with dots turned into commas, and splits
            // the port into high and low bytes, e.g. 50000 → 195,80.
            String localIp = controlSocket.getLocalAddress().getHostAddress().replace('.', ',');
            sendCommand("PORT " + localIp + "," + (port / 256) + "," + (port % 256));
            readResponse();
            // The server connects back only once LIST, RETR or STOR is sent, so acceptData takes
            // the connection after that command's reply.
            activeListener = serverSocket;
            return null;
        }
    }

    /** Passive mode: returns the socket as it is. Active mode: accepts the server's connection. */
    private Socket acceptData(Socket data) throws IOException {
        // A non-null socket means passive mode, so it is already connected.
        if (data != null) return data;
        try {
            return activeListener.accept();
        } finally {
            // The listener is closed whether accept succeeds or times out; the accepted socket
            // stays open for the transfer.
            activeListener.close();
            activeListener = null;
        }
    }

    /* ── Helpers réponses ─────────────────────────────────────── */
    private void sendCommand(String cmd) throws IOException {
        // Un retour chariot ou saut de ligne injecterait une commande supplémentaire
        if (cmd.indexOf('\r') >= 0 || cmd.indexOf('\n') >= 0)
            throw new IOException("Commande FTP invalide");
        // FTP lines end in CR LF on every platform; println would use the platform's separator.
        writer.print(cmd + "\r\n");
        // PrintWriter auto-flushes only on println, printf and format, so print needs this
        // explicit flush.
        writer.flush();
    }

    /**
     * Lines of a multi-line reply are joined with no separator, e.g. "230-Welcome" continues and
     * "230 Login ok" ends it. If the stream ends first, whatever was read is returned, possibly
     * empty, and the callers' prefix checks then fail.
     */
    private String readResponse() throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            if (line.length() >= 4 && Character.isDigit(line.charAt(0))
                    && line.charAt(3) == ' ') break; // fin de réponse multi-ligne
        }
        return sb.toString();
    }

    /* ── Parse une ligne LIST Unix ────────────────────────────── */
    private FtpEntry parseLine(String line) {
        if (line == null || line.isEmpty()) return null;
        try {
            // The limit of 9 keeps a name with spaces whole, e.g. "-rw-r--r-- 1 u g 1024 Jan 5
            // 10:30 my file.txt" → size 1024, date "Jan 5 10:30", name "my file.txt".
            String[] parts = line.trim().split("\\s+", 9);
            if (parts.length < 9) return null;
            boolean isDir = parts[0].charAt(0) == 'd';
            long    size  = Long.parseLong(parts[4]);
            String  date  = parts[5] + " " + parts[6] + " " + parts[7];
            return new FtpEntry(parts[8], isDir, size, date, parts[0]);
        } catch (Exception e) {
            return null;
        }
    }
}
