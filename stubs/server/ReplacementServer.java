// Replacement for the app's backend (not available): starts its HTTP endpoints, its Socket.IO server and its gRPC elevation service on loopback.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP on 127.0.0.1:8765, Socket.IO (the 1.x protocol of the app's client) on 127.0.0.1:8766
 * and the gRPC ElevationService on 127.0.0.1:8767, where the app's config.properties points.
 * Objects live in memory until stop().
 */
public final class ReplacementServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 8765;
    public static final int SOCKET_PORT = 8766;
    public static final int GRPC_PORT = 8767;

    private static HttpServer http;
    private static ExecutorService httpThreads;
    private static SocketApi socket;
    private static ElevationGrpcServer grpc;

    private ReplacementServer() {
    }

    /** Starts both servers; does nothing if they already run. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            socket = new SocketApi(HOST, SOCKET_PORT);
            socket.start();
            grpc = new ElevationGrpcServer(HOST, GRPC_PORT);
            grpc.start();
            httpThreads = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "replacement-server-http");
                thread.setDaemon(true);
                return thread;
            });
            HttpServer server = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
            server.setExecutor(httpThreads);
            new HttpApi("http://" + HOST + ":" + HTTP_PORT, "http://" + HOST + ":" + SOCKET_PORT).register(server);
            server.start();
            http = server;
        } catch (IOException | RuntimeException e) {
            stop();
            throw new IllegalStateException("replacement server could not start", e);
        }
    }

    /** Stops both servers and forgets every object they held. */
    public static synchronized void stop() {
        if (socket != null) {
            socket.stop();
            socket = null;
        }
        if (grpc != null) {
            grpc.stop();
            grpc = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (httpThreads != null) {
            httpThreads.shutdownNow();
            httpThreads = null;
        }
        Store.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Replacement server: HTTP http://" + HOST + ":" + HTTP_PORT
                + ", Socket.IO http://" + HOST + ":" + SOCKET_PORT + ", gRPC " + HOST + ":" + GRPC_PORT);
        Thread.currentThread().join();
    }
}
