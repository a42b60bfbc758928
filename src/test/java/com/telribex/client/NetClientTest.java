/*
 * Checks NetClient's wire format against a ServerSocket on loopback. connect reads the client's
 * 14-byte HELLO and answers with a reply the client reports as connected 320x640. It returns the
 * input stream so a test can read what the client sends next. Recorder turns each listener
 * callback into a short string on events, and next takes them in order. Messages to the client are
 * written by hand as a type byte, a four-byte length and the payload.
 */
package com.telribex.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NetClient's wire rules, against a bare server in the test. */
@RunWith(RobolectricTestRunner.class)
public class NetClientTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ServerSocket server;
    private Socket peer;
    private NetClient client;

    private class Recorder implements NetClient.Listener {
        @Override public void onDeviceList(String json) { events.add("list"); }
        @Override public void onConnected(int w, int h, int flags) { events.add("connected " + w + "x" + h); }
        @Override public void onVideoSize(int w, int h) { events.add("size " + w + "x" + h); }
        @Override public void onFrame(byte[] f) { events.add("frame " + f.length); }
        @Override public void onAudio(byte[] a) { events.add("audio"); }
        @Override public void onError(String m) { events.add("error " + m); }
        @Override public void onStatus(int devices, boolean streaming, boolean accessory) { events.add("status " + devices); }
    }

    /** Connects a client with the given code; the server side reads HELLO and answers OK. */
    private DataInputStream connect(String code, NetClient.Listener l) throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client = new NetClient(l);
        // connect runs on its own thread so that this thread is free to accept the connection and
        // answer the handshake.
        Thread t = new Thread(() -> client.connect("127.0.0.1", server.getLocalPort(), code, "pad"));
        t.start();
        peer = server.accept();
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] hello = new byte[14];
        in.readFully(hello);
        // Added before the reply is written, so in every test the hello line comes before any
        // event the reply can cause.
        events.add("hello " + new String(hello, 0, 9, StandardCharsets.US_ASCII) + " " + (hello[9] & 0xff)
                + " " + hello[10] + " " + new String(hello, 11, 3, StandardCharsets.UTF_8));
        DataOutputStream o = out();
        // DataOutputStream writes big-endian: byte 1, shorts 320 and 640, then a zero byte, six
        // bytes in all.
        o.writeByte(1); o.writeShort(320); o.writeShort(640); o.writeByte(0);
        o.flush();
        return in;
    }

    private DataOutputStream out() throws Exception { return new DataOutputStream(peer.getOutputStream()); }

    private String next() throws InterruptedException {
        String e = events.poll(5, TimeUnit.SECONDS);
        if (e == null) throw new AssertionError("no event");
        return e;
    }

    @After public void tearDown() throws Exception {
        if (client != null) client.close();
        if (peer != null) peer.close();
        if (server != null) server.close();
    }

    @Test public void helloPadsTheCodeToFourCharacters() throws Exception {
        // "12" is padded with zeros to the four characters "1200"; 133 is byte 9 read unsigned, 3
        // is byte 10, and "pad" is the name passed in connect.
        connect("12", new Recorder());
        assertEquals("hello HELLO1200 133 3 pad", next());
        assertEquals("connected 320x640", next());
    }

    @Test public void movesAreFoldedUnderABacklog() throws Exception {
        DataInputStream in = connect("1234", new Recorder() {
            @Override public void onConnected(int w, int h, int flags) {
                // Queued before the writer starts, so it meets a backlog of 22 events.
                client.sendTouch(NetClient.TOUCH_DOWN, 0, 1, 1, 255);
                for (int i = 2; i < 22; i++) client.sendTouch(NetClient.TOUCH_MOVE, 0, i, i, 255);
                client.sendTouch(NetClient.TOUCH_UP, 0, 22, 22, 0);
            }
        });
        // 24 bytes hold three eight-byte touch messages: type 2, action (0 down, 1 move, 2 up),
        // pointer 0, x and y as big-endian shorts, and the last argument, 255 or 0. The 20 moves
        // from (2,2) to (21,21) come out as one move carrying the last position, 21.
        byte[] got = new byte[24];
        in.readFully(got);
        assertArrayEquals(new byte[]{
                2, 0, 0, 0, 1, 0, 1, (byte) 255,
                2, 1, 0, 0, 21, 0, 21, (byte) 255,
                2, 2, 0, 0, 22, 0, 22, 0}, got);
    }

    @Test public void aReconnectFromOnErrorKeepsTheNewLink() throws Exception {
        connect("1234", new Recorder() {
            @Override public void onError(String m) {
                super.onError(m);
                if (peer.isClosed())
                    client.connect("127.0.0.1", server.getLocalPort(), "1234", "pad");
            }
        });
        next(); next();
        // Closing the test's side makes the client report an error, and its handler connects
        // again; the second accept takes that new link and skips its HELLO.
        peer.close();
        peer = server.accept();
        new DataInputStream(peer.getInputStream()).readFully(new byte[14]);
        DataOutputStream o = out();
        o.writeByte(1); o.writeShort(320); o.writeShort(640); o.writeByte(0);
        o.flush();
        assertEquals("error 连接已断开", next());
        assertEquals("connected 320x640", next());
        // After a pause the status frame (type 0x13, length 3, payload 2, 1, 0) must still come
        // through as "status 2", so the new link is still being read.
        Thread.sleep(300);
        o.writeByte(0x13); o.writeInt(3); o.write(new byte[]{2, 1, 0});
        o.flush();
        assertEquals("status 2", next());
    }

    @Test public void moreThanEightUnknownFramesEndTheLink() throws Exception {
        connect("1234", new Recorder());
        next(); next();
        DataOutputStream o = out();
        // Eight frames of the unused type 0x7E, each one zero byte long, leave the link open, as
        // the status frame after them shows; nine more end it.
        for (int i = 0; i < 8; i++) { o.writeByte(0x7E); o.writeInt(1); o.writeByte(0); }
        o.writeByte(0x13); o.writeInt(3); o.write(new byte[]{2, 1, 0});
        o.flush();
        assertEquals("status 2", next());
        for (int i = 0; i < 9; i++) { o.writeByte(0x7E); o.writeInt(1); o.writeByte(0); }
        o.flush();
        assertEquals("error 连接已断开", next());
    }

    @Test public void aBadLengthEndsTheLink() throws Exception {
        connect("1234", new Recorder());
        next(); next();
        DataOutputStream o = out();
        o.writeByte(NetClient.MSG_VIDEO); o.writeInt(0);
        o.flush();
        assertEquals("error 连接已断开", next());
    }
}
