package com.torrorio.android.torrorio;

import org.subethamail.smtp.server.SMTPServer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SMTP server on this machine that config.properties points the feedback mail at
 * (feedbackSmtpHost, feedbackSmtpPort): it keeps every message it receives.
 */
public final class LocalMailServer {
    public static final int PORT = 2525;

    private static final List<String> messages = new CopyOnWriteArrayList<>();
    private static SMTPServer server;

    private LocalMailServer() {
    }

    public static synchronized void start() throws UnknownHostException {
        if (server == null) {
            server = SMTPServer.port(PORT)
                    .bindAddress(InetAddress.getByName("127.0.0.1"))
                    .messageHandler((context, from, to, data) ->
                            messages.add("To: " + to + "\r\n" + new String(data, StandardCharsets.UTF_8)))
                    .build();
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        messages.clear();
    }

    /** Each received message: its envelope recipient line, then the message as sent. */
    public static List<String> messages() {
        return messages;
    }
}
