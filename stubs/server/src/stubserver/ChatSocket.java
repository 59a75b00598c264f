package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;

/**
 * The stand-in server's TLS port (the chat server's https://localhost, 443): a websocket upgrade
 * of /api/v4/websocket, signed in with "Authorization: Bearer <chat token>", is served here and
 * gets the chat events of the channels its user is in; every other connection is passed on as it
 * is to the plain HTTP port. (The JDK's HttpsServer can't hand a connection over to a websocket,
 * and the app asks for both on the same host and port.)
 */
final class ChatSocket {

    private record Client(State state, String user, Socket socket) {}

    private static final List<Client> clients = new CopyOnWriteArrayList<>();

    private final ServerSocket server;
    private final State state;

    private ChatSocket(ServerSocket server, State state) {
        this.server = server;
        this.state = state;
    }

    static ChatSocket start(SSLContext ctx, int port, int httpPort, State state, ExecutorService executor) throws IOException {
        ServerSocket server = ctx.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        executor.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    executor.execute(() -> serve(s, httpPort, state, executor));
                } catch (IOException e) {
                    if (!server.isClosed()) System.err.println("stubserver: TLS accept: " + e);
                }
            }
        });
        return new ChatSocket(server, state);
    }

    int port() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        clients.removeIf(c -> c.state == state && close(c.socket));
    }

    /** Sends a text frame with the event to every open websocket of the given chat users. */
    static void broadcast(State state, JsonArray users, JsonObject event) {
        byte[] payload = event.toString().getBytes(StandardCharsets.UTF_8);
        for (Client c : clients) {
            if (c.state != state || !ChatServer.in(users, c.user)) continue;
            try {
                synchronized (c.socket) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    frame.write(0x81);
                    if (payload.length < 126) {
                        frame.write(payload.length);
                    } else {
                        frame.write(126);
                        frame.write(payload.length >> 8);
                        frame.write(payload.length & 0xff);
                    }
                    frame.write(payload);
                    c.socket.getOutputStream().write(frame.toByteArray());
                }
            } catch (IOException e) {
                clients.remove(c);
                close(c.socket);
            }
        }
    }

    private static void serve(Socket s, int httpPort, State state, ExecutorService executor) {
        try {
            InputStream in = s.getInputStream();
            byte[] head = readHead(in);
            String text = new String(head, StandardCharsets.ISO_8859_1);
            if (text.startsWith("GET /api/v4/websocket") && "websocket".equalsIgnoreCase(header(text, "Upgrade"))) {
                upgrade(s, text, state);
            } else {
                Socket plain = new Socket("localhost", httpPort);
                plain.getOutputStream().write(head);
                executor.execute(() -> pipe(in, plain));
                pipe(plain.getInputStream(), s);
                close(plain);
            }
        } catch (IOException e) {
            close(s);
        }
    }

    /** Answers the upgrade, then reads the client's frames until it closes (pings get a pong). */
    private static void upgrade(Socket s, String head, State state) throws IOException {
        String auth = header(head, "Authorization"), user;
        synchronized (state) {
            user = ChatServer.user(state, auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
        }
        OutputStream out = s.getOutputStream();
        if (user == null) {
            out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            close(s);
            return;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                    (header(head, "Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Client client = new Client(state, user, s);
        clients.add(client);
        state.received.add(new State.Received("GET", "/api/v4/websocket", null, ""));
        InputStream in = s.getInputStream();
        try {
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) break;
                long len = b1 & 0x7f;
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) for (int i = 0; i < 8; i++) len = (i == 0 ? 0 : len << 8) | in.read();
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                byte[] payload = in.readNBytes((int) len);
                for (int i = 0; mask != null && i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = b0 & 0x0f;
                if (opcode == 8 || opcode == 9) {
                    synchronized (s) {
                        out.write(opcode == 8 ? 0x88 : 0x8a);
                        out.write(payload.length);
                        out.write(payload);
                        out.flush();
                    }
                    if (opcode == 8) break;
                }
            }
        } finally {
            clients.remove(client);
            close(s);
        }
    }

    /** The request line and headers, up to and with the blank line. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0, b;
        while (matched < 4 && (b = in.read()) >= 0) {
            head.write(b);
            matched = b == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : b == '\r' ? 1 : 0;
        }
        return head.toByteArray();
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        close(to);
    }

    private static boolean close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
        return true;
    }
}
