package stubserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the servers the app talks to (main API, observation API, channel API, chat
 * server, Firebase database, image store), all on one port, default 18080, with data from
 * stubs/server/seed kept in memory. With a keystore (made by make-keystore.sh) it also serves the
 * same handlers over TLS on port 443 for the chat server's https://localhost.
 *
 * System properties: stubserver.seed (seed folder, default stubs/server/seed), stubserver.keystore
 * (default target/stubserver/keystore.p12, password changeit), stubserver.tlsPort (default 443).
 */
public final class StubServer {

    /** The areas served: one class per service prefix. An area's class is added here. */
    static final List<Api.Area> AREAS = List.of(
            new UserService(), new UtilService(), new ConfigurationService(), new CompanyService(),
            new FirebaseTree(), new Images());

    private final State state;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StubServer(int port) throws IOException {
        state = new State(Path.of(System.getProperty("stubserver.seed", "stubs/server/seed")));
        Api api = new Api(state);
        for (Api.Area area : AREAS) area.register(api);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", api);
        http.setExecutor(executor);
        http.start();
        https = startTls(api);
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("stand-in server on http://localhost:" + s.port()
                + (s.tlsPort() > 0 ? " and https://localhost:" + s.tlsPort() : ""));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The TLS port, or -1 when TLS isn't served. */
    public int tlsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    /** The data, sessions, images and received requests, for tests. */
    public State state() {
        return state;
    }

    public void stop() {
        http.stop(0);
        if (https != null) https.stop(0);
        executor.shutdownNow();
    }

    private HttpsServer startTls(Api api) {
        Path keystore = Path.of(System.getProperty("stubserver.keystore", "target/stubserver/keystore.p12"));
        if (!Files.exists(keystore)) {
            System.err.println("stubserver: no TLS: no keystore at " + keystore + " (run stubs/server/make-keystore.sh)");
            return null;
        }
        try (InputStream in = Files.newInputStream(keystore)) {
            char[] password = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(Integer.getInteger("stubserver.tlsPort", 443)), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.createContext("/", api);
            s.setExecutor(executor);
            s.start();
            return s;
        } catch (IOException | GeneralSecurityException e) {
            System.err.println("stubserver: no TLS: " + e);
            return null;
        }
    }
}
