/*
 * Stand-in for the app's cloud service: the hosts behind HttpURIMaker's roots and Activation's
 * report server. A small HTTPS server on localhost that keeps in memory what each user sends and
 * answers from it. The user is named by the sign-in stand-in's token in the lpsust parameter,
 * "st~<serial>~<realm>~<userName>". Its key and certificate (for localhost) are those of the JVM's
 * trust store, javax.net.ssl.trustStore, which the build makes with keytool.
 */
package stub.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudServer {

    /** The app's setting: the root that replaces its own hosts, e.g. https://localhost:PORT/. */
    public static final String ROOT_PROPERTY = "sync.cloud.root";

    /** The endpoint groups: classes of this package with a static register(CloudServer). */
    private static final String[] GROUPS = {"CommonApi", "ContactApi", "SmsApi", "AppApi"};

    /** One endpoint: answers the call, or throws for a 500 reply. */
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    private static CloudServer instance;

    private final HttpsServer https;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Set<String> userRoutes = new HashSet<>();
    private final Map<String, Object> states = new HashMap<>();
    private long lastSerial;
    private long minSerial;

    /** The server, started on first use, with the app's setting pointing at it. */
    public static synchronized CloudServer start() throws Exception {
        if (instance == null) {
            instance = new CloudServer();
        }
        System.setProperty(ROOT_PROPERTY, instance.root());
        return instance;
    }

    private CloudServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "CloudServer");
            thread.setDaemon(true);
            return thread;
        }));
        https.createContext("/", this::dispatch);
        for (String group : GROUPS) {
            try {
                Class.forName(getClass().getPackage().getName() + "." + group)
                        .getMethod("register", CloudServer.class).invoke(null, this);
            } catch (ClassNotFoundException e) {
                // that group's endpoints are not written yet
            }
        }
        https.start();
    }

    public String root() {
        return "https://localhost:" + https.getAddress().getPort() + "/";
    }

    /** Answers path (below the root, e.g. "pimapi/getconfig.action"); user: a token is required. */
    public synchronized void route(String path, boolean user, Handler handler) {
        routes.put(path, handler);
        if (user) {
            userRoutes.add(path);
        }
    }

    /** What module keeps for user (null: for the whole server), made by fresh on first use. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T state(String user, String module, Supplier<T> fresh) {
        return (T) states.computeIfAbsent(user + "/" + module, k -> fresh.get());
    }

    /** Every token seen so far, and any older one, answers 401 from now on. */
    public synchronized void revokeTokens() {
        minSerial = lastSerial + 1;
    }

    /** Forgets all state and revocations. */
    public synchronized void reset() {
        states.clear();
        lastSerial = 0;
        minSerial = 0;
    }

    private void dispatch(HttpExchange exchange) {
        try {
            Call call = new Call(exchange);
            String path = exchange.getRequestURI().getPath().substring(1);
            synchronized (this) {
                Handler handler = routes.get(path);
                if (handler == null) {
                    call.reply(404, ("no endpoint " + path).getBytes(StandardCharsets.UTF_8), "text/plain");
                } else if (!signIn(call, userRoutes.contains(path))) {
                    call.reply(401, "missing or unknown lpsust".getBytes(StandardCharsets.UTF_8), "text/plain");
                } else {
                    handler.handle(call);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the reply had begun
            }
        } finally {
            exchange.close();
        }
    }

    /** Names the call's user after its token; false for a bad or revoked one, or none where needed. */
    private boolean signIn(Call call, boolean required) {
        String st = call.param("lpsust");
        if (st == null) {
            return !required;
        }
        String[] parts = st.split("~", 4);
        if (parts.length != 4 || !"st".equals(parts[0]) || !parts[1].matches("\\d{1,18}") || parts[3].isEmpty()
                || Long.parseLong(parts[1]) < minSerial) {
            return false;
        }
        lastSerial = Math.max(lastSerial, Long.parseLong(parts[1]));
        call.user = parts[3];
        return true;
    }
}
