// Stand-in for the SMTP server of the comic viewer's log mail (comicviewer SettingsActivity.SendLogTask,
// smtp.gmail.com:587), for testing the Bookshelf app. This is NOT a mail server: it listens on
// 127.0.0.1, speaks just enough SMTP for JavaMail (EHLO/HELO, AUTH LOGIN/PLAIN accepting any
// login, MAIL FROM, RCPT TO, DATA, RSET, NOOP, QUIT; no STARTTLS, so JavaMail stays in plain text)
// and stores each message it receives, as sent, in a file <n>.eml of a folder. It delivers nothing.
// The app reaches it through the system property bookshelf.smtp=127.0.0.1:<port>.
package stubs.server;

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
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

public final class SmtpServer {
    private final ServerSocket socket;
    private final File folder;
    private final AtomicInteger count = new AtomicInteger();

    private SmtpServer(ServerSocket socket, File folder) {
        this.socket = socket;
        this.folder = folder;
    }

    /** Starts serving on 127.0.0.1:port (0 = a free port); messages go to the folder. */
    public static SmtpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        SmtpServer server = new SmtpServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), folder);
        server.count.set(folder.list((dir, name) -> name.endsWith(".eml")).length);
        Thread t = new Thread(server::accept, "smtp-stub");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** host:port, the value for the system property bookshelf.smtp */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> session(client), "smtp-stub-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection. Bytes are read as ISO-8859-1, so the message is stored unchanged. */
    private void session(Socket client) {
        try (Socket c = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1))) {
            OutputStream out = c.getOutputStream();
            reply(out, "220 127.0.0.1 SMTP stand-in");
            for (String line; (line = in.readLine()) != null;) {
                String cmd = line.toUpperCase();
                if (cmd.startsWith("EHLO")) {
                    reply(out, "250-127.0.0.1\r\n250-AUTH LOGIN PLAIN\r\n250 8BITMIME");
                } else if (cmd.startsWith("HELO")) {
                    reply(out, "250 127.0.0.1");
                } else if (cmd.startsWith("AUTH LOGIN")) {
                    if (cmd.equals("AUTH LOGIN")) {
                        reply(out, "334 VXNlcm5hbWU6"); // Username:
                        in.readLine();
                    }
                    reply(out, "334 UGFzc3dvcmQ6"); // Password:
                    in.readLine();
                    reply(out, "235 2.7.0 Authentication successful");
                } else if (cmd.startsWith("AUTH PLAIN")) {
                    if (cmd.equals("AUTH PLAIN")) {
                        reply(out, "334 ");
                        in.readLine();
                    }
                    reply(out, "235 2.7.0 Authentication successful");
                } else if (cmd.startsWith("MAIL FROM:") || cmd.startsWith("RCPT TO:")
                        || cmd.startsWith("RSET") || cmd.startsWith("NOOP")) {
                    reply(out, "250 OK");
                } else if (cmd.equals("DATA")) {
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder message = new StringBuilder();
                    for (String data; (data = in.readLine()) != null && !data.equals(".");) {
                        message.append(data.startsWith(".") ? data.substring(1) : data).append("\r\n");
                    }
                    store(message.toString());
                    reply(out, "250 OK queued");
                } else if (cmd.startsWith("QUIT")) {
                    reply(out, "221 Bye");
                    return;
                } else {
                    reply(out, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Writes the message to <n>.eml (through a temporary file, so a reader sees only whole messages). */
    private void store(String message) throws IOException {
        File tmp = File.createTempFile("msg", ".tmp", folder);
        Files.write(tmp.toPath(), message.getBytes(StandardCharsets.ISO_8859_1));
        Files.move(tmp.toPath(), new File(folder, count.incrementAndGet() + ".eml").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2525;
        File folder = new File(args.length > 1 ? args[1] : "mail");
        SmtpServer server = start(port, folder);
        System.out.println("SMTP stand-in listening on " + server.getAddress() + " (messages: " + folder.getAbsolutePath() + ")");
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
