// Replacement for the app's backend (not available): the gRPC ElevationService, bound from the app's generated ElevationServiceGrpc, answering from the elevation the Store holds, over plaintext HTTP/2 on loopback.
package server;

import com.torrorio.hive.api.nano.Elevation;
import com.torrorio.hive.api.nano.ElevationServiceGrpc;
import com.torrorio.hive.api.nano.Geographic;
import com.torrorio.hive.api.nano.TileDataRequest;

import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerMethodDefinition;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.okhttp.internal.framed.ErrorCode;
import io.grpc.okhttp.internal.framed.FrameReader;
import io.grpc.okhttp.internal.framed.FrameWriter;
import io.grpc.okhttp.internal.framed.Header;
import io.grpc.okhttp.internal.framed.HeadersMode;
import io.grpc.okhttp.internal.framed.Http2;
import io.grpc.okhttp.internal.framed.Settings;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * A plaintext HTTP/2 server (prior knowledge, as the app's channel speaks it) framed with the
 * HTTP/2 reader and writer that grpc-okhttp carries, honouring the client's flow-control windows.
 * Each request runs the service's own ServerCallHandler on a call that writes gRPC frames.
 */
final class ElevationGrpcServer {
    /** The scale of the app's tile grid on both axes, metres per degree (hive.Location). */
    private static final double METRES_PER_DEGREE = 111111;
    private static final int DEFAULT_WINDOW = 65535;

    private final ServerServiceDefinition service = ElevationServiceGrpc.bindService(new ElevationService());
    private final ServerSocket serverSocket;
    private final ExecutorService threads;
    private final List<Socket> sockets = new ArrayList<>();

    ElevationGrpcServer(String host, int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(host, port));
        threads = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server-grpc");
            thread.setDaemon(true);
            return thread;
        });
    }

    void start() {
        threads.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    synchronized (sockets) {
                        sockets.add(socket);
                    }
                    threads.execute(new Connection(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            sockets.clear();
        }
        threads.shutdownNow();
    }

    /**
     * Streams one Elevation per cell of the request's area, row by row from the south-west corner
     * with x (east) fastest, as the app's tiles lay them out: cell (x, y) is centred
     * resolution * (x + 0.5) and resolution * (y + 0.5) grid metres east and north of the origin.
     */
    private static final class ElevationService extends ElevationServiceGrpc.AbstractElevationService {
        @Override
        public void getTileData(TileDataRequest request, StreamObserver<Elevation> responseObserver) {
            Geographic.Area area = request.geographicArea;
            if (area == null || area.origin == null || !(area.lengthInMeters > 0) || !(request.resolution > 0)) {
                responseObserver.onError(Status.INVALID_ARGUMENT.withDescription("an area with a length and a resolution are needed").asRuntimeException());
                return;
            }
            int cellsPerSide = (int) Math.ceil(area.lengthInMeters / request.resolution);
            for (int y = 0; y < cellsPerSide; y++) {
                for (int x = 0; x < cellsPerSide; x++) {
                    float[] value = Store.elevation(
                            area.origin.latitude + request.resolution * (y + 0.5) / METRES_PER_DEGREE,
                            area.origin.longitude + request.resolution * (x + 0.5) / METRES_PER_DEGREE);
                    Elevation elevation = new Elevation();
                    if (value != null) {
                        elevation.ground = value[0];
                        elevation.cover = value[1];
                        elevation.classification = (int) value[2];
                    }
                    responseObserver.onNext(elevation);
                }
            }
            responseObserver.onCompleted();
        }
    }

    private static final class Stream {
        final int id;
        final String path;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        long window;
        boolean headersSent;
        /** Ended by the server (its status sent) or by the client (reset). */
        boolean closed;
        boolean reset;

        Stream(int id, String path, long window) {
            this.id = id;
            this.path = path;
            this.window = window;
        }
    }

    /** One client connection; writes and windows are guarded by the connection. */
    private final class Connection implements Runnable, FrameReader.Handler {
        private final Socket socket;
        private final FrameReader reader;
        private final FrameWriter writer;
        private final Map<Integer, Stream> streams = new HashMap<>();
        private long connectionWindow = DEFAULT_WINDOW;
        private long initialStreamWindow = DEFAULT_WINDOW;
        private boolean closed;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            reader = new Http2().newReader(Okio.buffer(Okio.source(socket)), false);
            writer = new Http2().newWriter(Okio.buffer(Okio.sink(socket)), false);
        }

        @Override
        public void run() {
            try {
                reader.readConnectionPreface();
                synchronized (this) {
                    writer.settings(new Settings());
                    writer.flush();
                }
                while (reader.nextFrame(this)) {
                    // each frame is handled by the callbacks below
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (this) {
                    closed = true;
                    notifyAll();
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        @Override
        public synchronized void headers(boolean outFinished, boolean inFinished, int streamId, int associatedStreamId,
                                         List<Header> headerBlock, HeadersMode headersMode) {
            // Only the path is read from the block: a gRPC server such as grpc-java's turns away a
            // request whose method is not POST or whose content-type is not application/grpc,
            // while here any HEADERS frame opens a stream.
            String path = "";
            for (Header header : headerBlock) {
                if (header.name.equals(Header.TARGET_PATH)) {
                    path = header.value.utf8();
                }
            }
            Stream stream = new Stream(streamId, path, initialStreamWindow);
            streams.put(streamId, stream);
            if (inFinished) {
                dispatch(stream);
            }
        }

        @Override
        public void data(boolean inFinished, int streamId, BufferedSource source, int length) throws IOException {
            byte[] bytes = source.readByteArray(length);
            synchronized (this) {
                Stream stream = streams.get(streamId);
                if (length > 0) {
                    writer.windowUpdate(0, length);
                    writer.flush();
                }
                if (stream != null) {
                    stream.body.write(bytes, 0, bytes.length);
                    if (inFinished) {
                        dispatch(stream);
                    }
                }
            }
        }

        @Override
        public synchronized void rstStream(int streamId, ErrorCode errorCode) {
            Stream stream = streams.remove(streamId);
            if (stream != null) {
                stream.closed = true;
                stream.reset = true;
            }
            notifyAll();
        }

        @Override
        public synchronized void settings(boolean clearPrevious, Settings settings) {
            if (settings.isSet(Settings.INITIAL_WINDOW_SIZE)) {
                long delta = settings.get(Settings.INITIAL_WINDOW_SIZE) - initialStreamWindow;
                initialStreamWindow += delta;
                for (Stream stream : streams.values()) {
                    stream.window += delta;
                }
            }
            try {
                writer.ackSettings(settings);
                writer.flush();
            } catch (IOException e) {
                closed = true;
            }
            notifyAll();
        }

        @Override
        public void ackSettings() {
        }

        @Override
        public synchronized void ping(boolean ack, int payload1, int payload2) {
            if (!ack) {
                try {
                    writer.ping(true, payload1, payload2);
                    writer.flush();
                } catch (IOException e) {
                    closed = true;
                }
            }
        }

        @Override
        public void goAway(int lastGoodStreamId, ErrorCode errorCode, ByteString debugData) {
        }

        @Override
        public synchronized void windowUpdate(int streamId, long windowSizeIncrement) {
            if (streamId == 0) {
                // Increments are added with no cap, whereas HTTP/2 makes a window raised past
                // 2^31-1 a flow-control error.
                connectionWindow += windowSizeIncrement;
            } else if (streams.containsKey(streamId)) {
                streams.get(streamId).window += windowSizeIncrement;
            }
            notifyAll();
        }

        @Override
        public void priority(int streamId, int streamDependency, int weight, boolean exclusive) {
        }

        @Override
        public void pushPromise(int streamId, int promisedStreamId, List<Header> requestHeaders) {
        }

        @Override
        public void alternateService(int streamId, String origin, ByteString protocol, String host, int port, long maxAge) {
        }

        private void dispatch(final Stream stream) {
            threads.execute(() -> serve(stream, service.getMethod(stream.path.startsWith("/") ? stream.path.substring(1) : stream.path)));
        }

        private <ReqT, RespT> void serve(Stream stream, ServerMethodDefinition<ReqT, RespT> method) {
            if (method == null) {
                close(stream, Status.UNIMPLEMENTED.withDescription("no method " + stream.path));
                return;
            }
            Call<ReqT, RespT> call = new Call<>(stream, method.getMethodDescriptor());
            // Unlike grpc-java, which reads the four length bytes and decompresses a message
            // flagged as compressed under grpc-encoding, this server turns down any flagged
            // message and never reads the length: everything after the fifth byte is parsed as the
            // one request.
            byte[] body = stream.body.toByteArray();
            // One uncompressed message: flag 0, a big-endian length, the message.
            if (body.length < 5 || body[0] != 0) {
                call.close(Status.INTERNAL.withDescription("one uncompressed request message is needed"), new Metadata());
                return;
            }
            try {
                ReqT request = method.getMethodDescriptor().parseRequest(new ByteArrayInputStream(body, 5, body.length - 5));
                ServerCall.Listener<ReqT> listener = method.getServerCallHandler().startCall(call, new Metadata());
                listener.onMessage(request);
                listener.onHalfClose();
                if (call.isCancelled()) {
                    listener.onCancel();
                } else {
                    listener.onComplete();
                }
            } catch (RuntimeException e) {
                call.close(Status.fromThrowable(e), new Metadata());
            }
        }

        private synchronized void close(Stream stream, Status status) {
            if (stream.closed || closed) {
                return;
            }
            List<Header> trailers = new ArrayList<>();
            if (!stream.headersSent) {
                trailers.add(new Header(Header.RESPONSE_STATUS, "200"));
                trailers.add(new Header("content-type", "application/grpc"));
            }
            // The description goes out as written, while the gRPC protocol, and grpc-java with it,
            // percent-encodes grpc-message, so a description with non-ASCII characters or percent
            // signs is sent differently from a gRPC server.
            trailers.add(new Header("grpc-status", String.valueOf(status.getCode().value())));
            if (status.getDescription() != null) {
                trailers.add(new Header("grpc-message", status.getDescription()));
            }
            try {
                writer.synReply(true, stream.id, trailers);
                writer.flush();
            } catch (IOException e) {
                closed = true;
            }
            stream.closed = true;
            streams.remove(stream.id);
        }

        /** Writes the bytes as DATA frames as far as the windows allow, waiting for more. */
        private synchronized void write(Stream stream, byte[] bytes) throws IOException {
            int offset = 0;
            while (offset < bytes.length) {
                while (!closed && !stream.closed && (connectionWindow <= 0 || stream.window <= 0)) {
                    writer.flush();
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new IOException("interrupted");
                    }
                }
                if (closed || stream.closed) {
                    throw new IOException("stream closed");
                }
                int length = (int) Math.min(bytes.length - offset, Math.min(writer.maxDataLength(), Math.min(connectionWindow, stream.window)));
                writer.data(false, stream.id, new Buffer().write(bytes, offset, length), length);
                connectionWindow -= length;
                stream.window -= length;
                offset += length;
            }
        }

        /** A server call whose messages and status go out on the stream. */
        private final class Call<ReqT, RespT> extends ServerCall<ReqT, RespT> {
            private final Stream stream;
            private final MethodDescriptor<ReqT, RespT> descriptor;

            Call(Stream stream, MethodDescriptor<ReqT, RespT> descriptor) {
                this.stream = stream;
                this.descriptor = descriptor;
            }

            @Override
            public void request(int numMessages) {
                // The one request message is delivered as soon as the call starts.
            }

            @Override
            public void sendHeaders(Metadata headers) {
                synchronized (Connection.this) {
                    if (stream.closed || stream.headersSent) {
                        return;
                    }
                    List<Header> block = new ArrayList<>();
                    block.add(new Header(Header.RESPONSE_STATUS, "200"));
                    block.add(new Header("content-type", "application/grpc"));
                    try {
                        writer.synReply(false, stream.id, block);
                    } catch (IOException e) {
                        closed = true;
                    }
                    stream.headersSent = true;
                }
            }

            @Override
            public void sendMessage(RespT message) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    InputStream in = descriptor.streamResponse(message);
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    byte[] frame = new byte[5 + out.size()];
                    frame[1] = (byte) (out.size() >>> 24);
                    frame[2] = (byte) (out.size() >>> 16);
                    frame[3] = (byte) (out.size() >>> 8);
                    frame[4] = (byte) out.size();
                    System.arraycopy(out.toByteArray(), 0, frame, 5, out.size());
                    write(stream, frame);
                } catch (IOException e) {
                    throw Status.CANCELLED.withDescription("the client went away").asRuntimeException();
                }
            }

            @Override
            public void close(Status status, Metadata trailers) {
                Connection.this.close(stream, status);
            }

            @Override
            public boolean isCancelled() {
                synchronized (Connection.this) {
                    return closed || stream.reset;
                }
            }

            @Override
            public MethodDescriptor<ReqT, RespT> getMethodDescriptor() {
                return descriptor;
            }
        }
    }
}
