/*
 * Backend stand-in (stubs/server): one HTTPS server on 127.0.0.1:443 that answers the six hosts the
 * app calls (oauth2.tasks.example, api.tasks.example, api.taskapp.example, api.microtask.example,
 * api.service.example, stats.uploads.example), dispatching on the Host header and the path.
 * The JVM that runs the app resolves these names through stubs/hosts (-Djdk.net.hosts.file) and
 * trusts the server's certificate through target/backend/truststore.p12 (-Djavax.net.ssl.trustStore);
 * the build makes the key store and the trust store with keytool (pom.xml).
 *
 * Tests and the start command call BackendServer.ensureStarted(); BackendServer.state() gives the
 * state to read or change, BackendServer.reset() starts again from stubs/server/data.json,
 * BackendServer.stop() takes the server away (offline).
 */
package de.talletec.qu.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    /** Paths relative to the project directory, the working directory of tests and of the start command. */
    public static final String DATA_FILE = "stubs/server/data.json";
    public static final String KEY_STORE = "target/backend/server.p12";
    public static final String STORE_PASSWORD = "changeit";
    public static final int PORT = 443;

    private static final String THREAD_NAME = "backend-stand-in";

    private static volatile BackendState state;
    private static Thread keeper;

    private BackendServer() {
    }

    /** Starts the server unless it runs already. */
    public static synchronized void ensureStarted() {
        if (keeper != null && keeper.isAlive()) {
            return;
        }
        // A copy of this class in another class loader (another Robolectric sandbox) may hold the
        // port: its keeper thread stops that server when interrupted.
        for (Thread other : Thread.getAllStackTraces().keySet()) {
            if (THREAD_NAME.equals(other.getName())) {
                other.interrupt();
                try {
                    other.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (state == null) {
            state = load();
        }
        final CountDownLatch started = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        // the server's threads are made by this daemon thread, so they are daemons too
        keeper = new Thread(THREAD_NAME) {
            @Override
            public void run() {
                HttpsServer server;
                ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, THREAD_NAME + "-worker");
                        t.setDaemon(true);
                        return t;
                    }
                });
                try {
                    server = create(executor);
                    server.start();
                } catch (Throwable e) {
                    failure[0] = e;
                    executor.shutdownNow();
                    started.countDown();
                    return;
                }
                started.countDown();
                try {
                    synchronized (this) {
                        while (true) {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // asked to stop
                } finally {
                    server.stop(0);
                    executor.shutdownNow();
                }
            }
        };
        keeper.setDaemon(true);
        keeper.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            keeper = null;
            throw new IllegalStateException("backend stand-in cannot start on 127.0.0.1:" + PORT, failure[0]);
        }
    }

    /** Stops the server (the app then meets a refused connection, as offline); ensureStarted starts it again. */
    public static synchronized void stop() {
        if (keeper != null) {
            keeper.interrupt();
            try {
                keeper.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            keeper = null;
        }
    }

    /** The state the server answers from (read from the data file the first time). */
    public static synchronized BackendState state() {
        if (state == null) {
            state = load();
        }
        return state;
    }

    /** Drops all changes: the state is read again from the data file; starts the server if needed. */
    public static synchronized BackendState reset() {
        state = load();
        ensureStarted();
        return state;
    }

    private static BackendState load() {
        try {
            InputStream in = new FileInputStream(DATA_FILE);
            try {
                return new BackendState(new String(BackendState.readAll(in), BackendState.UTF8));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
    }

    /**
     * SunJSSE builds its tables of curves once per JVM with the security providers of that moment.
     * Robolectric's sandboxes put Conscrypt first (ConscryptMode ON), which cannot describe every
     * curve, and SunJSSE then fails for good: build the tables with the JDK's providers alone.
     */
    private static void prepareSunJsse() throws Exception {
        Provider[] providers = Security.getProviders();
        int firstJdk = 0;
        while (firstJdk < providers.length && !"SUN".equals(providers[firstJdk].getName())) {
            Security.removeProvider(providers[firstJdk++].getName());
        }
        try {
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(null, null, null);
            tls.createSSLEngine();
        } finally {
            for (int i = 0; i < firstJdk; i++) {
                Security.insertProviderAt(providers[i], i + 1);
            }
        }
    }

    private static HttpsServer create(ExecutorService executor) throws Exception {
        prepareSunJsse();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(KEY_STORE);
        try {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1")), PORT), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
        return server;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        BackendState.Response response;
        try {
            BackendState.Request request = new BackendState.Request();
            request.method = exchange.getRequestMethod().toUpperCase(Locale.US);
            request.path = exchange.getRequestURI().getPath();
            request.query = exchange.getRequestURI().getRawQuery();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                request.headers.put(header.getKey().toLowerCase(Locale.US), header.getValue().get(0));
            }
            String host = request.header("Host") == null ? "" : request.header("Host");
            request.host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
            request.body = BackendState.readAll(exchange.getRequestBody());
            response = state.handle(request);
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = new BackendState.Response(500, "text/plain; charset=utf-8",
                    String.valueOf(e).getBytes(BackendState.UTF8));
        }
        // always a full answer: no 304, no gzip, nothing kept by caches
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response.body);
        out.close();
    }
}
