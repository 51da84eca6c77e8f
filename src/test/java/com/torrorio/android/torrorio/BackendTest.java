package com.torrorio.android.torrorio;

import com.torrorio.android.torrorio.data.Client;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import server.ReplacementServer;

/**
 * A test against the replacement backend: the server runs for the class, and the app's socket is
 * closed after each test, since the socket.io client hands an open socket to the next test's Client.
 */
public abstract class BackendTest {

    @BeforeClass
    public static void startServer() {
        ReplacementServer.start();
    }

    @After
    public void closeSocket() {
        Client.getInstance().stopSocket();
    }

    @AfterClass
    public static void stopServer() {
        ReplacementServer.stop();
    }
}
