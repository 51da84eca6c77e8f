package com.torrorio.android.torrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another user's device: a plain Socket.IO client of the replacement server, signed in as the
 * given user, that keeps the create events the server pushes to it.
 */
public final class OtherClient {
    public final BlockingQueue<JSONObject> creates = new LinkedBlockingQueue<>();
    private final Socket socket;

    public OtherClient(SignedInUser user) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        socket = IO.socket("http://127.0.0.1:" + server.ReplacementServer.SOCKET_PORT, options);
        socket.on("create", args -> creates.add((JSONObject) args[0]));
        socket.connect();
        ack("read", "{collection:{type:'user',filter:{id:'" + user.id + "',access:'" + user.access + "'}}}");
    }

    /** Emits the event and returns its acknowledgement, which must be a success. */
    public JSONObject ack(String event, String message) throws Exception {
        BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        socket.emit(event, new JSONObject(message), (Ack) args -> answers.add((JSONObject) args[0]));
        JSONObject answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer to " + event, answer);
        assertEquals(answer.toString(), "success", answer.getString("status"));
        return answer;
    }

    /** Creates a waypoint on the server and returns its id. */
    public String createWaypoint() throws Exception {
        return ack("create", "{type:'waypoint',object:{location:[37.8,-122.4,12.0]}}").getJSONObject("data").getString("id");
    }

    public void close() {
        socket.close();
    }
}
