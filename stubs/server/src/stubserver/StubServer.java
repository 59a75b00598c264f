package stubserver;

import com.sun.net.httpserver.HttpServer;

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
 * stubs/server/seed kept in memory. With a keystore (made by make-keystore.sh) it also listens
 * with TLS on port 443 for the chat server's https://localhost (ChatSocket: the chat websocket,
 * and every other request passed on to the same handlers).
 *
 * System properties: stubserver.seed (seed folder, default stubs/server/seed), stubserver.keystore
 * (default target/stubserver/keystore.p12, password changeit), stubserver.tlsPort (default 443).
 */
public final class StubServer {

    /** The areas served: one class per service prefix. An area's class is added here. */
    static final List<Api.Area> AREAS = List.of(
            new UserService(), new UtilService(), new ConfigurationService(), new CompanyService(),
            new Credentials(), new Badges(), new MissionService(), new TeamService(), new Background(),
            new ObservationApi(), new BulletinService(), new ResourcesService(), new FirebaseTree(), new Images(),
            new NewsService(), new MessageService(), new ChatServer(),
            new ProfileService(), new AwardsService(), new StatsService(), new Contacts(), new CommunicationService(),
            new AuditService(), new AuditFlights(), new BeaconPlatform());

    private final State state;
    private final HttpServer http;
    private final ChatSocket https;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StubServer(int port) throws IOException {
        state = new State(Path.of(System.getProperty("stubserver.seed", "stubs/server/seed")));
        Api api = new Api(state);
        for (Api.Area area : AREAS) area.register(api);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", api);
        http.setExecutor(executor);
        http.start();
        https = startTls();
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
        return https == null ? -1 : https.port();
    }

    /** The data, sessions, images and received requests, for tests. */
    public State state() {
        return state;
    }

    public void stop() {
        http.stop(0);
        if (https != null) https.stop();
        executor.shutdownNow();
    }

    private ChatSocket startTls() {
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
            return ChatSocket.start(ctx, Integer.getInteger("stubserver.tlsPort", 443), port(), state, executor);
        } catch (IOException | GeneralSecurityException e) {
            System.err.println("stubserver: no TLS: " + e);
            return null;
        }
    }
}
