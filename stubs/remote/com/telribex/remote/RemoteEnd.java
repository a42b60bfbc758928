/*
 * Stand-in for the remote end NetClient talks to (the computer / forwarding side that serves a
 * phone's screen and takes its input). It speaks NetClient's protocol on 127.0.0.1 only, streams
 * an Annex-B clip and a computed sine tone, answers pings, modes, commands and app lists, and
 * prints one decoded line for every uplink message.
 *
 *   java stubs/remote/com/telribex/remote/RemoteEnd.java [--port 28200] [--code 0000]
 *        [--device NAME[:BATTERY[:charging]]]... [--size 720x1280] [--h264 FILE] [--hevc FILE]
 *        [--app NAME=PACKAGE]...
 *
 * Standard input: "clip TEXT" sends a clipboard text, "debug" asks for diagnostics, "quit" ends.
 */
package com.telribex.remote;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class RemoteEnd {
    // Downlink
    static final int VIDEO = 0x01, AUDIO = 0x04, VIDEO_SIZE = 0x0A, DEBUG_REQ = 0x0D, MODE_RESULT = 0x0F,
            VIDEO_CODEC = 0x10, STATUS = 0x13, CLIPBOARD = 0x14, PONG = 0x17, CAPABILITY = 0x19,
            SHELL_RES = 0x1B, APP_LIST_RES = 0x1D, DEVICES = 0x08;
    // Uplink
    static final int TOUCH = 0x02, KEY = 0x03, MIC = 0x05, REQUEST_KEY = 0x07, SELECT = 0x09, VIEWPORT = 0x0B,
            DEBUG = 0x0C, SET_MODE = 0x0E, CODEC_FALLBACK = 0x11, DECODE_OK = 0x12, SET_CLIPBOARD = 0x15,
            PING = 0x16, ANNOTATE = 0x18, SHELL_REQ = 0x1A, APP_LIST_REQ = 0x1C;
    static final int FLAGS = 0x04 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80;
    static final int SHELL_CAP = 64 * 1024;

    private final ServerSocket server;
    private final String code;
    private final List<String[]> devices = new ArrayList<>();
    private final List<String[]> apps = new ArrayList<>();
    private int width = 720, height = 1280;
    private List<byte[]> h264 = new ArrayList<>(), hevc;
    /** Every decoded uplink line, for a caller that watches them. */
    public final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private volatile DataOutputStream out;
    private volatile List<byte[]> units;
    private volatile int next, keyIndex;
    private volatile boolean closed;

    public RemoteEnd(String... args) throws IOException {
        int port = 28200;
        String c = "0000";
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(v); break;
                case "--code": c = v; break;
                case "--device": devices.add(v.split(":")); break;
                case "--size": width = Integer.parseInt(v.split("x")[0]); height = Integer.parseInt(v.split("x")[1]); break;
                case "--h264": h264 = accessUnits(Files.readAllBytes(new File(v).toPath()), false); break;
                case "--hevc": hevc = accessUnits(Files.readAllBytes(new File(v).toPath()), true); break;
                case "--app": apps.add(v.split("=", 2)); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        code = (c + "0000").substring(0, 4);
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "remote-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    /** The next uplink line that starts with prefix, or null after ms. */
    public String await(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
            String l = lines.poll(left, TimeUnit.MILLISECONDS);
            if (l != null && l.startsWith(prefix)) return l;
        }
        return null;
    }

    public void close() {
        closed = true;
        try { server.close(); } catch (IOException ignored) {}
        DataOutputStream o = out;
        if (o != null) try { o.close(); } catch (IOException ignored) {}
    }

    private void log(String line) {
        System.out.println(line);
        lines.add(line);
    }

    private void acceptLoop() {
        while (!closed) {
            try (Socket s = server.accept()) {
                s.setTcpNoDelay(true);
                serve(s);
            } catch (IOException e) {
                if (!closed) log("LINK " + e.getMessage());
            }
            out = null;
        }
    }

    private void serve(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        byte[] hello = new byte[11];
        in.readFully(hello);
        byte[] name = new byte[hello[10] & 0xff];
        in.readFully(name);
        String got = new String(hello, 5, 4, StandardCharsets.US_ASCII);
        log("HELLO code=" + got + " proto=" + (hello[9] & 0xff) + " name=" + new String(name, StandardCharsets.UTF_8));
        if (!new String(hello, 0, 5, StandardCharsets.US_ASCII).equals("HELLO") || !got.equals(code)) {
            o.writeByte(0x03);
            o.flush();
            log("AUTH_FAIL");
            return;
        }
        if (devices.size() >= 2) {
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < devices.size(); i++) {
                String[] d = devices.get(i);
                if (i > 0) json.append(',');
                json.append("{\"id\":").append(i + 1).append(",\"name\":").append(quote(d[0]));
                if (d.length > 1) json.append(",\"battery\":").append(Integer.parseInt(d[1]))
                        .append(",\"charging\":").append(d.length > 2 && d[2].equals("charging"));
                json.append('}');
            }
            byte[] list = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
            o.writeByte(0x02);
            o.writeByte(DEVICES);
            o.writeInt(list.length);
            o.write(list);
            o.flush();
            int type = in.readUnsignedByte();
            int id = in.readUnsignedByte();
            log("SELECT type=" + type + " id=" + id);
        }
        o.writeByte(0x01);
        o.writeShort(width);
        o.writeShort(height);
        o.writeByte(FLAGS);
        o.flush();
        out = o;
        units = hevc != null ? hevc : h264;
        keyIndex = keyIndex(units, units == hevc);
        next = 0;
        send(VIDEO_CODEC, new byte[]{(byte) (units == hevc ? 1 : 0)});
        send(VIDEO_SIZE, new byte[]{(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height});
        send(CAPABILITY, new byte[]{1, 1});
        Thread down = new Thread(() -> downlink(o), "remote-downlink");
        down.setDaemon(true);
        down.start();
        try {
            uplink(in);
        } finally {
            out = null;
        }
    }

    /** Video at ~15 fps, 20 ms audio blocks, a status every 2 s, until the link goes. */
    private void downlink(DataOutputStream o) {
        long t0 = System.currentTimeMillis(), sample = 0;
        long nextVideo = t0, nextStatus = t0;
        try {
            while (out == o) {
                long now = System.currentTimeMillis();
                if (now >= nextStatus) { send(STATUS, new byte[]{1, 1, 0}); nextStatus += 2000; }
                List<byte[]> u = units;
                if (now >= nextVideo && !u.isEmpty()) {
                    int i = next;
                    if (i >= u.size()) i = keyIndex;
                    send(VIDEO, u.get(i));
                    next = i + 1;
                    nextVideo += 66;
                }
                byte[] pcm = new byte[640];
                for (int k = 0; k < 320; k++, sample++) {
                    short v = (short) (Math.sin(2 * Math.PI * 440 * sample / 16000.0) * 6000);
                    pcm[2 * k] = (byte) v;
                    pcm[2 * k + 1] = (byte) (v >> 8);
                }
                send(AUDIO, pcm);
                long wake = t0 + sample / 16;
                Thread.sleep(Math.max(1, Math.min(wake, nextVideo) - System.currentTimeMillis()));
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void uplink(DataInputStream in) throws IOException {
        while (true) {
            int type = in.readUnsignedByte();
            switch (type) {
                case TOUCH:
                    log("TOUCH action=" + in.readUnsignedByte() + " pointer=" + in.readUnsignedByte() + " x="
                            + in.readUnsignedShort() + " y=" + in.readUnsignedShort() + " pressure=" + in.readUnsignedByte());
                    break;
                case KEY: log("KEY code=" + in.readUnsignedShort()); break;
                case MIC: log("MIC bytes=" + body(in).length); break;
                case REQUEST_KEY: next = keyIndex; log("REQUEST_KEY"); break;
                case VIEWPORT:
                    in.readInt();
                    log("VIEWPORT w=" + in.readUnsignedShort() + " h=" + in.readUnsignedShort() + " dpi=" + in.readUnsignedShort());
                    break;
                case DEBUG: log("DEBUG " + text(body(in))); break;
                case SET_MODE: {
                    int mode = in.readUnsignedByte();
                    log("SET_MODE mode=" + mode);
                    send(MODE_RESULT, new byte[]{0, (byte) mode});
                    break;
                }
                case CODEC_FALLBACK:
                    log("CODEC_FALLBACK");
                    units = h264;
                    keyIndex = keyIndex(h264, false);
                    next = keyIndex;
                    send(VIDEO_CODEC, new byte[]{0});
                    break;
                case DECODE_OK: log("DECODE_OK"); break;
                case SET_CLIPBOARD: log("SET_CLIPBOARD " + text(body(in))); break;
                case PING: {
                    int token = in.readInt();
                    log("PING token=" + token);
                    send(PONG, new byte[]{(byte) (token >> 24), (byte) (token >> 16), (byte) (token >> 8), (byte) token});
                    break;
                }
                case ANNOTATE:
                    log("ANNOTATE tool=" + in.readUnsignedByte() + " color=" + in.readUnsignedByte() + " x1=" + in.readUnsignedShort()
                            + " y1=" + in.readUnsignedShort() + " x2=" + in.readUnsignedShort() + " y2=" + in.readUnsignedShort());
                    break;
                case SHELL_REQ: {
                    byte[] b = body(in);
                    int id = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
                    String cmd = new String(b, 4, b.length - 4, StandardCharsets.UTF_8);
                    log("SHELL_REQ id=" + id + " " + cmd);
                    Thread t = new Thread(() -> shell(id, cmd), "remote-shell");
                    t.setDaemon(true);
                    t.start();
                    break;
                }
                case APP_LIST_REQ: {
                    log("APP_LIST_REQ");
                    StringBuilder json = new StringBuilder("[");
                    for (String[] a : apps) {
                        if (json.length() > 1) json.append(',');
                        json.append("{\"name\":").append(quote(a[0])).append(",\"package\":")
                                .append(quote(a.length > 1 ? a[1] : "")).append('}');
                    }
                    send(APP_LIST_RES, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
                    break;
                }
                default:
                    log("UNKNOWN type=" + type);
                    return;
            }
        }
    }

    private void shell(int id, String cmd) {
        byte[] output;
        try {
            Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try (InputStream is = p.getInputStream()) {
                    byte[] b = new byte[4096];
                    for (int n; (n = is.read(b)) > 0; ) if (buf.size() < SHELL_CAP) buf.write(b, 0, Math.min(n, SHELL_CAP - buf.size()));
                } catch (IOException ignored) {}
            });
            reader.start();
            if (!p.waitFor(10, TimeUnit.SECONDS)) { p.destroyForcibly(); buf.write("\n[超时]".getBytes(StandardCharsets.UTF_8)); }
            reader.join(1000);
            output = buf.toByteArray();
        } catch (Exception e) {
            output = ("执行失败: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        byte[] b = new byte[4 + output.length];
        b[0] = (byte) (id >> 24); b[1] = (byte) (id >> 16); b[2] = (byte) (id >> 8); b[3] = (byte) id;
        System.arraycopy(output, 0, b, 4, output.length);
        try { send(SHELL_RES, b); } catch (IOException ignored) {}
    }

    public void sendClipboard(String text) throws IOException { send(CLIPBOARD, text.getBytes(StandardCharsets.UTF_8)); }

    public void debugRequest() throws IOException {
        DataOutputStream o = out;
        if (o == null) return;
        synchronized (o) { o.writeByte(DEBUG_REQ); o.flush(); }
    }

    private void send(int type, byte[] payload) throws IOException {
        DataOutputStream o = out;
        if (o == null) throw new IOException("not connected");
        synchronized (o) {
            o.writeByte(type);
            o.writeInt(payload.length);
            o.write(payload);
            o.flush();
        }
    }

    private static byte[] body(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0 || len > 8 << 20) throw new IOException("bad length " + len);
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    private static String text(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Splits Annex-B into access units: each picture NAL with the non-picture NALs before it. */
    static List<byte[]> accessUnits(byte[] d, boolean hevc) {
        List<byte[]> out = new ArrayList<>();
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        int start = find(d, 0);
        while (start >= 0) {
            int end = find(d, start + 3);
            int stop = end < 0 ? d.length : end;
            int sc = d[start + 2] == 1 ? 3 : 4;
            int h = d[start + sc] & 0xff;
            au.write(d, start, stop - start);
            if (hevc ? ((h >> 1) & 0x3f) < 32 : ((h & 0x1f) >= 1 && (h & 0x1f) <= 5)) {
                out.add(au.toByteArray());
                au.reset();
            }
            start = end;
        }
        return out;
    }

    /** Index of the first unit holding an IDR (H.264 type 5, HEVC types 16..21). */
    private static int keyIndex(List<byte[]> units, boolean hevc) {
        for (int i = 0; i < units.size(); i++) {
            byte[] u = units.get(i);
            for (int p = find(u, 0); p >= 0; p = find(u, p + 3)) {
                int h = u[p + (u[p + 2] == 1 ? 3 : 4)] & 0xff;
                if (hevc ? ((h >> 1) & 0x3f) >= 16 && ((h >> 1) & 0x3f) <= 21 : (h & 0x1f) == 5) return i;
            }
        }
        return 0;
    }

    private static int find(byte[] d, int from) {
        for (int i = Math.max(0, from); i + 3 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && (d[i + 2] == 1 || (d[i + 2] == 0 && d[i + 3] == 1))) return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        RemoteEnd r = new RemoteEnd(args);
        System.out.println("listening on 127.0.0.1:" + r.port() + " code " + r.code);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = stdin.readLine()) != null; ) {
            try {
                if (l.startsWith("clip ")) r.sendClipboard(l.substring(5));
                else if (l.equals("debug")) r.debugRequest();
                else if (l.equals("quit")) break;
            } catch (IOException e) {
                System.out.println("no client: " + e.getMessage());
            }
        }
        r.close();
    }
}
