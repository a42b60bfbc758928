/*
 * Keeps one TCP session to the desktop-side service. connect sends a HELLO packet carrying a
 * four-character code, and may wait for the UI to pick a device. It then reads the OK reply's
 * frame size and capability flags. A net-reader thread then decodes type-length-value downstream
 * messages and dispatches them to the Listener, while a net-writer thread drains touch, mic,
 * annotation and shell queues plus one-shot pending slots into one buffered DataOutputStream. A
 * ping thread (only when the peer advertises it) and a downlink watchdog run alongside and stop
 * once close() or a newer connect changes connGen. After the handshake, writes from the connect,
 * ping and writer threads are each wrapped in writeLock so messages never interleave.
 */
package com.telribex.client;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** 长连接客户端：HELLO 鉴权 → 设备选择 → 视频/音频下行帧 + 触控/麦克风上行事件。 */
final class NetClient {

    /**
     * Callbacks arrive on background threads: onDeviceList and onConnected on the thread that
     * called connect, downstream messages on net-reader, and onError on whichever of connect,
     * reader or watchdog notices the failure.
     */
    interface Listener {
        /** 电脑端下发的设备列表文本，用户据此选择设备。 */
        void onDeviceList(String devicesJson);
        /** 连接就绪：w、h 为画面尺寸，flags 为 OK 应答中剩余的标志位。 */
        void onConnected(int w, int h, int flags);
        /**
         * Called only when both decoded dimensions are positive.
         */
        void onVideoSize(int w, int h);
        /**
         * Receives the whole MSG_VIDEO payload, a freshly allocated array for each message.
         */
        void onFrame(byte[] annexB);
        /**
         * Receives MSG_AUDIO payloads; readLoop routes every valid type without its own branch
         * here, and MSG_AUDIO is the only such type.
         */
        void onAudio(byte[] audio);
        void onError(String message);

        /** 电脑端设备连接状态，用于安卓端连接界面直观判断链路是否正常。 */
        default void onStatus(int devices, boolean streaming, boolean accessory) {}

        /** 电脑端返回当前视频编码格式：0=H.264，1=H.265/HEVC。 */
        default void onVideoCodec(int codecId) {}
        /** 电脑端返回显示模式切换结果：status 见 MODE_RES_*。 */
        default void onModeResult(int status, int requested) {}

        /**
         * Gets the first byte of a MSG_CAPABILITY payload as a boolean; a second byte, when
         * present, goes to onDebugCapability.
         */
        default void onCapability(boolean accessibility) {}

        /** 心跳往返时间（毫秒）。 */
        default void onLatency(int rttMs) {}

        /** 收到电脑端拉取诊断信息的请求。 */
        default void onDebugRequest() {}

        /** 电脑端是否支持接收诊断上报。 */
        default void onDebugCapability(boolean supported) {}

        /** 电脑端下发的剪贴板文本。 */
        default void onClipboard(String text) {}

        /** 电脑端执行命令后的结果文本。 */
        default void onShellResult(int requestId, String output) {}

        /** 电脑端返回的应用列表文本。 */
        default void onAppList(String appsJson) {}
    }

    private static final String TAG = "CPNet";

    /** 显示模式（MSG_SET_MODE 载荷）。 */
    static final int MODE_DIRECT = 0;
    static final int MODE_VIRTUAL = 1;
    // MSG_MODE_RESULT 状态码。
    static final int MODE_RES_OK = 0;          // 目标模式已生效
    static final int MODE_RES_UNSUPPORTED = 1; // 不支持
    static final int MODE_RES_READONLY = 2;    // 只读，拒绝
    static final int MODE_RES_FAILED = 3;      // 执行失败

    /**
     * Only PROTO_V5 is referenced, through PROTO_LEVEL, and 133 fits the single unsigned byte
     * HELLO reserves for it.
     */
    static final int PROTO_V2 = 130;
    static final int PROTO_V4 = 132;
    static final int PROTO_V5 = 133;
    /** 当前协议版本，随 HELLO 上报。 */
    static final int PROTO_LEVEL = PROTO_V5;

    // HELLO 应答状态码。
    static final int STATUS_OK = 1;
    /**
     * After STATUS_SELECT and a device choice, the service replies with another status byte that
     * must be STATUS_OK.
     */
    static final int STATUS_SELECT = 2;
    static final int STATUS_AUTH_FAIL = 3;

    /**
     * writeDebug drops, without failing, any report whose UTF-8 encoding is longer than this.
     */
    static final int MAX_DEBUG_BYTES = 512;

    // 下行消息类型码
    static final int MSG_VIDEO = 0x01;
    static final int MSG_AUDIO = 0x04;
    static final int MSG_VIDEO_SIZE = 0x0A;
    /**
     * Payload: byte 0 device count, byte 1 streaming flag, byte 2 accessory flag; shorter payloads
     * are ignored.
     */
    static final int MSG_STATUS = 0x13;
    static final int MSG_VIDEO_CODEC = 0x10;
    static final int MSG_MODE_RESULT = 0x0F;
    static final int MSG_CLIPBOARD = 0x14;   // 电脑端→安卓端 下发的剪贴板文本
    static final int MSG_CAPABILITY = 0x19;
    /**
     * Payload: 4-byte big-endian request id, then UTF-8 output text.
     */
    static final int MSG_SHELL_RES = 0x1B;
    static final int MSG_APP_LIST_RES = 0x1D;

    // 上行消息类型码
    static final int MSG_TOUCH = 0x02;
    static final int MSG_KEY = 0x03;
    /**
     * Sent as [type][u32 length][PCM bytes].
     */
    static final int MSG_MIC = 0x05;
    static final int MSG_DEVICES = 0x08;
    static final int MSG_SELECT = 0x09;
    static final int MSG_REQUEST_KEY = 0x07; // 画面解码失败，请求电脑端重发关键帧
    static final int MSG_CODEC_FALLBACK = 0x11; // 请电脑端回 H.264 继续推流
    static final int MSG_DECODE_OK = 0x12;       // 解码恢复正常，通知电脑端
    static final int MSG_PING = 0x16;        // 心跳 Ping（带不透明 token，echo 回测 RTT）
    static final int MSG_PONG = 0x17;        // 电脑端 echo 的心跳 Pong
    /**
     * Upstream [type][u32 length][UTF-8 report], only when the OK reply carried OK_FLAG_DEBUG.
     */
    static final int MSG_DEBUG = 0x0C;
    /**
     * The only downstream type with no length field, so readLoop handles it before reading a
     * length.
     */
    static final int MSG_DEBUG_REQ = 0x0D;
    /**
     * 131072 bytes, checked after UTF-8 encoding; larger clipboard text is silently not sent.
     */
    static final int MAX_CLIP_BYTES = 128 * 1024;
    static final int MSG_VIEWPORT = 0x0B;
    /**
     * Shared by connect and writeViewport so both write the same length prefix.
     */
    static final int VIEWPORT_BODY_LEN = 6;
    static final int MSG_SET_MODE = 0x0E;
    static final int MSG_SET_CLIPBOARD = 0x15; // 安卓端→电脑端 把复制的文本发给电脑端剪贴板
    static final int MSG_ANNOTATE = 0x18;   // 上行：标注绘制
    /**
     * Body: u32 length equal to 4 plus the command bytes, then the u32 request id, then the
     * command.
     */
    static final int MSG_SHELL_REQ = 0x1A;
    /**
     * A single type byte with no body.
     */
    static final int MSG_APP_LIST_REQ = 0x1C;

    // 触控动作
    static final int TOUCH_DOWN = 0;
    static final int TOUCH_MOVE = 1;
    static final int TOUCH_UP = 2;
    /**
     * Keycodes for sendKey; encodeTouch writes them as u16.
     */
    static final int KEY_HOME = 3;
    static final int KEY_BACK = 4;
    static final int KEY_APP_SWITCH = 187;
    static final int AUDIO_RATE = 16000;

    // OK flags 位。
    static final int OK_FLAG_A11Y = 0x04;
    static final int OK_FLAG_PING = 0x08;
    static final int OK_FLAG_CLIPBOARD = 0x10;
    static final int OK_FLAG_MODE = 0x20;
    static final int OK_FLAG_DEBUG = 0x40;
    /**
     * connect consumes the A11Y, PING, CLIPBOARD, MODE, DEBUG and VIEWPORT bits and clears them,
     * so onConnected sees only the rest: flags 0x8B become 0x03.
     */
    static final int OK_FLAG_VIEWPORT = 0x80;
    /**
     * Rewritten by each handshake in connect and read from any thread through isA11ySource.
     */
    private volatile boolean a11ySource; // OK flags 的 A11Y 位

    // 视频编码：0=H.264，1=H.265/HEVC。
    static final int CODEC_H264 = 0;
    static final int CODEC_HEVC = 1;

    // 积压达到此数量时折叠连续 MOVE。
    private static final int MERGE_THRESHOLD = 12;

    /**
     * Set once TCP connect succeeds and cleared by close; isConnected and close read it.
     */
    private volatile Socket socket;
    /**
     * Published by connect only after the handshake; every send method returns early while it is
     * null, and close nulls it so producers stop queueing.
     */
    private volatile DataOutputStream out;
    /**
     * Set by close and cleared at the start of connect; reader and writer loops exit when it is
     * true, and connect uses it to stay silent about failures that close itself caused.
     */
    private volatile boolean closing;
    /**
     * Kept only so close can interrupt the threads of the current session.
     */
    private Thread reader;
    private Thread writer;

    private final Listener listener;
    // 累计计数，调用方经 getAndSet(0) 取走"本期增量"。
    private final AtomicLong frames = new AtomicLong();
    /**
     * Counts only MSG_VIDEO payload bytes.
     */
    private final AtomicLong bytes = new AtomicLong();
    /**
     * Serialises whole messages on the shared stream; each writer holds it from the type byte to
     * the flush.
     */
    private final Object writeLock = new Object();
    // 连接代号：每次 connect/close 自增。ping 线程/看门狗记下自己的代号，换代后旧线程即刻停工。
    private final AtomicLong connGen = new AtomicLong();

    // 触控队列：int[]{MSG_TOUCH, action, pointerId, x, y, pressure} 或 int[]{MSG_KEY, keycode}
    private final ArrayBlockingQueue<int[]> touchQueue = new ArrayBlockingQueue<>(512);
    // 标注独立队列：不与触控争 512 容量。
    private final ArrayBlockingQueue<int[]> annotQueue = new ArrayBlockingQueue<>(32);
    /**
     * Holds {request id as a decimal string, command}; capacity 8, and the oldest entry is dropped
     * when full.
     */
    private final ArrayBlockingQueue<String[]> shellQueue = new ArrayBlockingQueue<>(8);
    /**
     * One-shot flag: several requests before the writer runs collapse into a single
     * MSG_APP_LIST_REQ.
     */
    private final AtomicBoolean wantAppList = new AtomicBoolean();
    /**
     * Up to 8 PCM buffers; while it is non-empty the writer skips its 20 ms wait for touches.
     */
    private final ArrayBlockingQueue<byte[]> micQueue = new ArrayBlockingQueue<>(8);
    // wantKey 由 sendRequestKey() 置位，写线程发完后清零。
    private final AtomicBoolean wantKey = new AtomicBoolean(false);
    // 由 sendCodecFallback() 置位，写线程发 MSG_CODEC_FALLBACK。
    private final AtomicBoolean wantCodecFallback = new AtomicBoolean(false);
    // 由 sendDecodeOk() 置位，写线程发 MSG_DECODE_OK。
    private final AtomicBoolean wantDecodeOk = new AtomicBoolean(false);
    // 最新视口尺寸 {w,h,dpi}。发送线程取走后用于写 MSG_VIEWPORT。
    private final AtomicReference<int[]> pendingViewport = new AtomicReference<>();
    /**
     * Latest-wins slot: a newer report replaces one that has not been written yet.
     */
    private final AtomicReference<String> pendingDebug = new AtomicReference<>();
    /**
     * Only the last mode set before the writer's next pass is sent.
     */
    private final AtomicInteger pendingMode = new AtomicInteger(-1); // -1 不发送
    /**
     * Latest-wins slot, like pendingDebug.
     */
    private final AtomicReference<String> pendingClipboard = new AtomicReference<>();
    // 延迟测量：上行 ping 携带不透明 token，下行 MSG_PONG echo 回同 token，
    // 收到匹配的 Pong 即得往返时间。0 保留给"未发/已收"。
    private final AtomicInteger pingToken = new AtomicInteger(0);
    /**
     * Written just before pingToken is set, so a reader that matches the token also sees this
     * ping's send time.
     */
    private volatile long pingSentAtMs;
    private volatile int lastRttMs = -1;
    /**
     * Taken from OK flag 0x40; sendDebug ignores reports while it is false.
     */
    private volatile boolean debugSupported;
    /** 电脑端是否支持模式切换（OK flags 位 5）。 */
    private volatile boolean modeSupported;
    /** 电脑端是否支持剪贴板桥接（OK flags 位 4）。 */
    private volatile boolean clipboardSupported;
    /** 电脑端是否回应心跳（OK flags 位 3）。 */
    private volatile boolean pingSupported;
    // 最近一次收到下行数据的时间；看门狗据此判断链路是否停转。
    private volatile long lastRxMs;
    // 下行停转判定窗口。
    private static final long DOWNLINK_TIMEOUT_MS = 8000;

    // 设备选择结果：阻塞在 connect 线程等 UI 回填。
    private final ArrayBlockingQueue<Integer> selection = new ArrayBlockingQueue<>(1);

    NetClient(Listener listener) { this.listener = listener; }

    /**
     * Returns the video frames counted since the previous call and resets the count; each
     * MSG_VIDEO adds one.
     */
    long takeFrames() { return frames.getAndSet(0); }
    long takeBytes() { return bytes.getAndSet(0); }
    /** socket 仍连着且未关闭。 */
    boolean isConnected() {
        // The volatile is read once so a concurrent close nulling it cannot break the checks
        // below.
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    /** UI 线程回填用户选择的设备 id（负数表示取消）。 */
    void chooseDevice(int id) { selection.offer(id); }

    /** 上报视口尺寸+DPI。只登记 pending，由写线程发送。 */
    void sendViewport(int w, int h, int dpi) {
        // Non-positive sizes are ignored; the values are later written with writeShort, which
        // keeps only their low 16 bits.
        if (w <= 0 || h <= 0 || dpi <= 0) return;
        // Before the handshake finishes the viewport is dropped; connect can send an initial one
        // from its vp arguments instead.
        if (out == null) return;
        // Latest wins: if two calls land before the writer runs, only the second size is sent.
        pendingViewport.set(new int[]{w, h, dpi});
    }

    /**
     * Dropped unless connected, non-empty and the OK reply carried OK_FLAG_DEBUG; only the newest
     * unsent report is kept.
     */
    void sendDebug(String json) {
        if (json == null || json.isEmpty() || out == null) return;
        if (!debugSupported) return;
        pendingDebug.set(json);
    }

    /** 连接应答 OK flags 中的 A11Y 位。 */
    boolean isA11ySource() { return a11ySource; }

    /**
     * 请电脑端切换显示模式（置 pending 交写线程写出）。已挂起则 true；
     * 未连上或电脑端未声明支持（OK flags 位 5）则 false。
     */
    boolean sendMode(int mode) {
        // True means only that the request is queued; the outcome arrives later through
        // onModeResult.
        if (out == null || !modeSupported) return false;
        pendingMode.set(mode);
        return true;
    }

    /** 电脑端是否支持模式切换。 */
    boolean isModeSupported() { return out != null && modeSupported; }

    /** 电脑端是否支持剪贴板桥接。 */
    boolean isClipboardSupported() { return out != null && clipboardSupported; }

    /**
     * 把安卓端复制的文本发给电脑端。pending 模式 + 写线程写出，非 null/空才发、≤128KB。
     * 电脑端未声明支持剪贴板或未连上则丢弃。
     */
    void sendClipboard(String text) {
        // The 128 KB limit is enforced later in writeClipboard on the encoded bytes, since
        // character count and UTF-8 length differ.
        if (text == null || text.isEmpty() || out == null || !clipboardSupported) return;
        pendingClipboard.set(text);
    }

    /**
     * Frame: [MSG_SET_CLIPBOARD][u32 length][UTF-8 bytes]. Oversized text still returns true,
     * because false means the link failed and makes writeLoop stop; for example 50,000 CJK
     * characters encode to 150,000 bytes and are skipped.
     */
    private boolean writeClipboard(DataOutputStream o, String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            if (data.length == 0 || data.length > MAX_CLIP_BYTES) return true;
            synchronized (writeLock) {
                o.writeByte(MSG_SET_CLIPBOARD);
                o.writeInt(data.length);
                o.write(data);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** 发送 MSG_SET_MODE{mode}：电脑端改显示模式。 */
    private boolean writeMode(DataOutputStream o, int mode) {
        // Two bytes: the type, then the low byte of mode; an IOException returns false so
        // writeLoop exits.
        try {
            synchronized (writeLock) {
                o.writeByte(MSG_SET_MODE);
                o.writeByte(mode & 0xFF);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Like writeClipboard, an oversized report is skipped but returns true so the writer keeps
     * running; empty reports never get here because sendDebug rejects them.
     */
    private boolean writeDebug(DataOutputStream o, String json) {
        try {
            byte[] data = json.getBytes("UTF-8");
            if (data.length > MAX_DEBUG_BYTES) return true;
            synchronized (writeLock) {
                o.writeByte(MSG_DEBUG);
                o.writeInt(data.length);
                o.write(data);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 11 bytes in all: type, u32 length 6, then w, h and dpi as u16.
     */
    private boolean writeViewport(DataOutputStream o, int[] v) {
        try {
            synchronized (writeLock) {
                o.writeByte(MSG_VIEWPORT);
                // The length prefix is the three u16 fields w, h and dpi.
                o.writeInt(VIEWPORT_BODY_LEN); o.writeShort(v[0]); o.writeShort(v[1]); o.writeShort(v[2]);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** 连设备管理服务：HELLO(code,client) 鉴权 → 收列表 → 用户选设备 → 启动上下行。 */
    void connect(String host, int gatewayPort, String code, String clientName) {
        // Zero viewport values make the full overload skip the initial VIEWPORT.
        connect(host, gatewayPort, code, clientName, 0, 0, 0);
    }

    /** 同上，但电脑端支持时鉴权后直接用已知视口补发一帧 VIEWPORT。 */
    void connect(String host, int gatewayPort, String code, String clientName,
                 int vpW, int vpH, int vpDpi) {
        // Blocks the caller through TCP connect, the handshake and possibly a 120-second device
        // wait, so it runs off the UI thread. closing is reset so a close from an earlier session
        // does not abort this one, and selection is cleared so the -1 that close offered is not
        // taken as the user's choice.
        closing = false;
        selection.clear();
        // Taking a new generation here makes ping and watchdog threads of any earlier session stop
        // at their next check.
        final long gen = connGen.incrementAndGet();
        Socket s = new Socket();
        try {
            // Disables Nagle batching so small touch messages leave immediately.
            s.setTcpNoDelay(true);
            s.setKeepAlive(true);   // 内核级保活：死链路尽早露出异常
            // 6-second connect timeout; a timeout surfaces as SocketTimeoutException, which
            // explain maps to its own message.
            s.connect(new InetSocketAddress(host, gatewayPort), 6000);
            // Published before the handshake so close() from another thread can close the socket
            // and unblock the reads below.
            socket = s;
            InputStream rawIn = s.getInputStream();
            OutputStream rawOut = s.getOutputStream();
            DataInputStream in = new DataInputStream(rawIn);
            // Each message writer calls flush, so the 16 KB buffer only gathers the parts of one
            // message or one flushTouches batch.
            DataOutputStream o = new DataOutputStream(new BufferedOutputStream(rawOut, 16 * 1024));

            // HELLO：magic(5) + code(4) + proto(u8) + name_len(u8) + name。
            // 口令不足 4 位补 '0'，超出截断为 4 位。
            String codeText = code == null ? "" : code.trim();
            StringBuilder sb = new StringBuilder(codeText);
            while (sb.length() < 4) sb.append('0');
            // Example: " 12 " trims to "12", pads to "1200"; "123456" becomes "1234".
            codeText = sb.substring(0, 4);
            byte[] codeBytes = codeText.getBytes("US-ASCII");
            // A null name becomes "android", and the name is cut to 120 bytes so its length fits
            // the one-byte field.
            byte[] nameBytes = (clientName == null ? "android" : clientName).getBytes("UTF-8");
            if (nameBytes.length > 120) nameBytes = Arrays.copyOf(nameBytes, 120);
            // Layout: bytes 0-4 "HELLO", 5-8 code, 9 protocol level, 10 name length, 11 onward the
            // name; the default 7-byte name gives an 18-byte packet.
            byte[] hello = new byte[5 + 4 + 1 + 1 + nameBytes.length];
            System.arraycopy("HELLO".getBytes("US-ASCII"), 0, hello, 0, 5);
            System.arraycopy(codeBytes, 0, hello, 5, 4);
            hello[9] = (byte) PROTO_LEVEL;   // 上报本机协议版本
            hello[10] = (byte) nameBytes.length;
            System.arraycopy(nameBytes, 0, hello, 11, nameBytes.length);
            o.write(hello);
            o.flush();

            // 响应：0x03 AUTH_FAIL | 0x02 SELECT+设备表 | 0x01 OK+w,h
            int res = in.readUnsignedByte();
            // Authentication failure ends this attempt with an error; no retry happens here.
            if (res == STATUS_AUTH_FAIL) {
                listener.onError("\u8fde\u63a5\u53e3\u4ee4\u4e0d\u6b63\u786e\uff1a\u8fd9\u6761\u8bbe\u5907\u5b58\u7684\u53e3\u4ee4\u548c\u8f6c\u53d1\u7aef\u5bf9\u4e0d\u4e0a\u3002\n"
                        + "\u8bf7\u957f\u6309\u8fd9\u6761\u8bbe\u5907\u70b9\u300c\u6539\u300d\uff0c\u628a\u53e3\u4ee4\u6539\u6210\u8f6c\u53d1\u7aef\u300c\u8bbe\u7f6e \u2192 \u8fde\u63a5\u53e3\u4ee4\u300d\u91cc\u663e\u793a\u7684\u503c");
                close();
                return;
            }
            // These reads have no socket timeout; they block until data arrives or close() closes
            // the socket.
            if (res == STATUS_SELECT) {
                // After STATUS_SELECT the next byte must be MSG_DEVICES; anything else is treated
                // as a protocol mismatch.
                int proto = in.readUnsignedByte();
                if (proto != MSG_DEVICES) {
                    listener.onError("\u534f\u8bae\u4e0d\u5339\u914d\uff0c\u8bf7\u628a\u300c\u534f\u52a9TA\u300d\u548c\u300c\u5e2e\u5e2e\u6211\u300d\u90fd\u66f4\u65b0\u5230\u540c\u4e00\u7248\u672c");
                    close();
                    return;
                }
                int jsonLen = in.readInt();
                // The list must be 1 to 65536 bytes long, which bounds the allocation below.
                if (jsonLen <= 0 || jsonLen > 65536) { listener.onError("\u8bbe\u5907\u5217\u8868\u6570\u636e\u5f02\u5e38"); close(); return; }
                byte[] buf = new byte[jsonLen];
                in.readFully(buf);
                listener.onDeviceList(new String(buf, "UTF-8"));

                Integer chosen = null;
                // Waits up to 120 s for chooseDevice; an interrupt leaves chosen null, and unless
                // closing is set that is handled as a timeout.
                try { chosen = selection.poll(120, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
                // close() sets closing and offers -1, so a shutdown during the wait returns
                // quietly instead of reporting a timeout.
                if (closing) { close(); return; }
                if (chosen == null) { listener.onError("\u9009\u62e9\u8bbe\u5907\u8d85\u65f6\uff0c\u8bf7\u91cd\u8fde\u518d\u8bd5\u4e00\u6b21"); close(); return; }
                // A negative id from chooseDevice means the user cancelled, so the connection
                // closes without an error.
                if (chosen < 0) { close(); return; }
                synchronized (writeLock) {
                    o.writeByte(MSG_SELECT);
                    // Only the low byte of the id is sent, so device ids must fall within 0 to
                    // 255.
                    o.writeByte(chosen & 0xFF);
                    o.flush();
                }
                res = in.readUnsignedByte();   // 选中设备后的应答
            }
            // Reached from both paths; any status other than OK, including one that follows a
            // device choice, ends with the generic rejection error.
            if (res != STATUS_OK) { listener.onError("\u53e3\u4ee4\u4e0d\u6b63\u786e\uff0c\u6216\u88ab\u62d2\u7edd\u4e86"); close(); return; }

            // OK payload: u16 width, u16 height, u8 flags.
            int rw = in.readUnsignedShort();
            int rh = in.readUnsignedShort();
            int caps = in.readUnsignedByte();
            // The A11Y bit is stored in a11ySource and then removed from caps.
            a11ySource = (caps & OK_FLAG_A11Y) != 0;
            caps &= ~OK_FLAG_A11Y;

            // 电脑端声明支持 VIEWPORT 时，立即补发已知视口；写失败不影响连接。
            if ((caps & OK_FLAG_VIEWPORT) != 0) {
                caps &= ~OK_FLAG_VIEWPORT;
                // A non-positive known viewport skips this send; later sendViewport calls still go
                // through the writer once out is set.
                if (vpW > 0 && vpH > 0 && vpDpi > 0) {
                    try {
                        synchronized (writeLock) {
                            o.writeByte(MSG_VIEWPORT);
                            o.writeInt(VIEWPORT_BODY_LEN);
                            o.writeShort(vpW);
                            o.writeShort(vpH);
                            o.writeShort(vpDpi);
                            o.flush();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
            // All four capability fields are rewritten on every handshake, so values from a
            // previous session do not carry over.
            debugSupported = (caps & OK_FLAG_DEBUG) != 0;
            modeSupported = (caps & OK_FLAG_MODE) != 0;
            clipboardSupported = (caps & OK_FLAG_CLIPBOARD) != 0;
            pingSupported = (caps & OK_FLAG_PING) != 0;
            // The PING, CLIPBOARD, MODE and DEBUG bits are cleared, so onConnected only receives
            // flags not consumed here.
            caps &= ~(OK_FLAG_PING | OK_FLAG_CLIPBOARD | OK_FLAG_MODE | OK_FLAG_DEBUG);

            // Setting out enables every send method; the writer starts just below, so anything
            // queued in between is sent on its first pass.
            out = o;
            long selectedMs = System.currentTimeMillis();
            // Starting the idle clock here gives the watchdog a full 8 s before the first
            // downstream message must arrive.
            lastRxMs = selectedMs;
            // Runs before the reader starts, so no frame or status callback can precede it.
            listener.onConnected(rw, rh, caps);

            // 下行读线程：[u8 类型][u32 长度][N 字节]
            reader = new Thread(() -> readLoop(in, gen), "net-reader");
            // The reader captures gen so that, on exit, it only reports and closes when no newer
            // connect has taken over.
            reader.setDaemon(true);
            reader.start();
            // The writer carries no generation; it runs until closing is set or a write fails.
            writer = new Thread(this::writeLoop, "net-writer");
            writer.setDaemon(true);
            writer.start();
            // 电脑端声明支持心跳时才起 ping。
            if (pingSupported) startPingLoop(gen);
            startDownlinkWatchdog(gen);   // 下行停转即主动断开重连
        } catch (IOException e) {
            // When close() caused the IOException, closing is true and nothing is reported; close
            // still runs to release the socket.
            if (!closing) listener.onError(explain(e));
            close();
        }
    }

    /** 把底层网络异常译成对小白有用的提示（怎么做，而非内部异常名）。 */
    private static String explain(IOException e) {
        // Falls back to the exception's class name when it has no message, so the last case never
        // prints "null".
        String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        if (e instanceof SocketTimeoutException)
            return "\u8fde\u63a5\u8d85\u65f6\uff1a\u8bf7\u786e\u8ba4\u300c\u5e2e\u5e2e\u6211\u300d\u5df2\u542f\u52a8\u5e76\u5df2\u5141\u8bb8\u5f55\u5c4f";
        if (e instanceof ConnectException)
            return "\u8fde\u4e0d\u4e0a\uff1a\u8bf7\u786e\u8ba4\u300c\u5e2e\u5e2e\u6211\u300d\u5df2\u5f00\u59cb\u8f6c\u53d1\uff0c\u4e14\u4e24\u7aef\u7ec4\u7f51 ID \u4e00\u81f4";
        // Matched by substring in the exception message text.
        if (m.contains("EHOSTUNREACH") || m.contains("ENETUNREACH"))
            return "\u7f51\u7edc\u4e0d\u53ef\u8fbe\uff1a\u624b\u673a\u4e0e\u8f6c\u53d1\u7aef\u4e0d\u5728\u540c\u4e00\u5c40\u57df\u7f51";
        return "\u8fde\u63a5\u5931\u8d25\uff1a" + m;
    }

    /** 周期上行 ping，每 2s 一个。 */
    private void startPingLoop(final long gen) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                // 只在仍属本次连接（connGen 未变）时发送。
                while (!closing && connGen.get() == gen) {
                    DataOutputStream o = out;
                    // out is null after close; the loop stops rather than write to a stale stream.
                    if (o == null) break;
                    // token 取 nanoTime 低 31 位，仅作 Pong echo 匹配的不透明令牌。
                    int token = (int) (System.nanoTime() & 0x7FFFFFFFL);
                    if (token == 0) token = 1;  // 绝不发 0：0 是"未发/已收"哨兵
                    // A new ping replaces the previous token, so a pong that arrives after the
                    // next ping no longer matches and yields no RTT.
                    pingSentAtMs = System.currentTimeMillis(); pingToken.set(token);
                    try {
                        synchronized (writeLock) {
                            o.writeByte(MSG_PING); o.writeInt(token);
                            o.flush();
                        }
                    } catch (IOException e) { break; }
                    // Two-second period; the reader discards round trips of 5000 ms or more.
                    try { Thread.sleep(2000); } catch (InterruptedException ie) { break; }
                }
            }
        }, "net-ping");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Each iteration reads one message: a type byte, then (except for MSG_DEBUG_REQ) a big-endian
     * u32 length and that many bytes. The loop ends when closing is set, on an IOException, on a
     * length outside 1 byte to 8 MiB, or after more than eight consecutive unknown types.
     */
    private void readLoop(DataInputStream in, long gen) {
        try {
            int badFrames = 0;   // 连续未知类型帧数
            while (!closing) {
                int type = in.readUnsignedByte();
                if (type == MSG_DEBUG_REQ) {
                    // 电脑端请求诊断信息（无载荷）。
                    lastRxMs = System.currentTimeMillis();
                    listener.onDebugRequest();
                    continue;
                }
                // Unknown types still have their payload read so the stream stays aligned on
                // message boundaries.
                boolean valid = type == MSG_VIDEO || type == MSG_AUDIO
                        || type == MSG_VIDEO_SIZE || type == MSG_STATUS
                        || type == MSG_PONG || type == MSG_VIDEO_CODEC
                        || type == MSG_MODE_RESULT || type == MSG_CAPABILITY
                        || type == MSG_CLIPBOARD || type == MSG_SHELL_RES
                        || type == MSG_APP_LIST_RES;
                int len = in.readInt();
                // A zero, negative or over-8 MiB length ends the loop, and the code below then
                // closes the connection; every valid message, audio included, must carry at least
                // one byte.
                if (len <= 0 || len > 8 * 1024 * 1024) break;
                byte[] data = new byte[len];
                in.readFully(data);
                lastRxMs = System.currentTimeMillis();   // 收到任何下行即视为链路活着
                if (!valid) {
                    // Example: nine unknown messages in a row end the loop, while any valid
                    // message in between resets the count to zero.
                    if (++badFrames > 8) break;
                    continue;
                }
                badFrames = 0;

                if (type == MSG_STATUS) {
                    if (len >= 3) {
                        // Device counts above 100 are passed on as -1.
                        int aliveCount = data[0] & 0xFF;
                        listener.onStatus(
                                aliveCount <= 100 ? aliveCount : -1,
                                (data[1] & 0xFF) != 0,
                                (data[2] & 0xFF) != 0);
                    }
                } else if (type == MSG_PONG) {
                    if (len >= 4) {
                        // 只认当前待测 token：取走并算往返时间；过期/重复 Pong 不刷新。
                        int t = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
                                | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                        // getAndSet(0) consumes the token, so a duplicate pong then compares
                        // against 0 and is ignored; real tokens are never 0.
                        if (t == pingToken.getAndSet(0)) {
                            int rtt = (int) (System.currentTimeMillis() - pingSentAtMs);
                            // A clock step can make rtt negative; values outside 0 to 4999 ms are
                            // dropped.
                            if (rtt >= 0 && rtt < 5000) { lastRttMs = rtt; listener.onLatency(rtt); }
                        }
                    }
                } else if (type == MSG_CAPABILITY) {
                    if (len >= 1) listener.onCapability((data[0] & 0xFF) != 0);
                    if (len >= 2) listener.onDebugCapability((data[1] & 0xFF) != 0);
                } else if (type == MSG_SHELL_RES) {
                    if (len >= 4) {
                        int requestId = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
                                | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                        // Bytes after the 4-byte id are the UTF-8 output; a payload of exactly 4
                        // bytes yields an empty string.
                        String output = len > 4
                                ? new String(data, 4, len - 4, "UTF-8") : "";
                        listener.onShellResult(requestId, output);
                    }
                } else if (type == MSG_APP_LIST_RES) {
                    if (len > 0) listener.onAppList(new String(data, "UTF-8"));
                } else if (type == MSG_CLIPBOARD) {
                    if (len > 0) listener.onClipboard(new String(data, "UTF-8"));
                } else if (type == MSG_VIDEO_CODEC) {
                    if (len >= 1) listener.onVideoCodec(data[0] & 0xFF);
                } else if (type == MSG_MODE_RESULT) {
                    if (len >= 2) listener.onModeResult(data[0] & 0xFF, data[1] & 0xFF);
                } else if (type == MSG_VIDEO) {
                    // takeFrames and takeBytes report only video, since these counters change
                    // nowhere else.
                    frames.incrementAndGet();
                    bytes.addAndGet(len);
                    listener.onFrame(data);
                } else if (type == MSG_VIDEO_SIZE) {
                    if (len >= 4) {
                        // Big-endian u16 values: bytes 07 80 04 38 give 1920 x 1080.
                        int w = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                        int h = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                        if (w > 0 && h > 0) listener.onVideoSize(w, h);
                    }
                } else {
                    // Only MSG_AUDIO reaches here, as each other valid type has its own branch.
                    listener.onAudio(data);
                }
            }
        } catch (IOException ignored) {
        }
        // A loop that ended because of close() is not reported as an error, and one whose
        // connection a newer connect (even from onError) replaced leaves that connection alone.
        if (!closing && gen == connGen.get()) listener.onError("\u8fde\u63a5\u5df2\u65ad\u5f00");
        if (gen == connGen.get()) close();
    }

    /**
     * 下行停转自愈：每秒检查一次，超过 DOWNLINK_TIMEOUT_MS 未收到任何下行数据即报错并关闭连接，
     * 随后线程退出。连接换代或正在关闭时直接退出。
     */
    private void startDownlinkWatchdog(final long gen) {
        // Runs until the connection is stale or closing, or until it trips once and closes the
        // session itself.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                while (true) {
                    // One check per second, so a stall is acted on between 8 and about 9 seconds
                    // after the last message.
                    try { Thread.sleep(1000); } catch (InterruptedException ie) { return; }
                    if (gen != connGen.get() || closing) return;
                    // While out is null the idle check is skipped.
                    if (out == null) continue;
                    long idle = System.currentTimeMillis() - lastRxMs;
                    // Example: last message at t=0; a check at t=8000 sees idle 8000 and
                    // continues, and the next check near t=9000 trips.
                    if (idle <= DOWNLINK_TIMEOUT_MS) continue;
                    // Checked again so a close or reconnect that happened during the idle
                    // computation is not reported as a stall.
                    if (gen != connGen.get() || closing) return;
                    Log.w(TAG, "\u5df2 " + idle + "ms \u6536\u4e0d\u5230\u7535\u8111\u7aef\u6570\u636e\uff0c\u5224\u5b9a\u94fe\u8def\u5931\u6548\uff0c\u4e3b\u52a8\u65ad\u5f00\u91cd\u8fde");
                    listener.onError("\u94fe\u8def\u65e0\u54cd\u5e94\uff0c\u6b63\u5728\u91cd\u8fde\u2026");
                    // Closing the socket ends readLoop too; since connGen has moved on, the reader
                    // neither reports nor closes a second time.
                    close();
                    return;
                }
            }
        }, "downlink-watchdog");
        t.setDaemon(true);
        t.start();
    }

    /** 触控事件入队；队满则丢最旧一条。 */
    void sendTouch(int action, int pointerId, int x, int y, int pressure) {
        // With 512 events queued, the oldest one, whatever it is, is removed to make room for this
        // one.
        if (out == null) return;
        int[] ev = new int[]{MSG_TOUCH, action, pointerId, x, y, pressure};
        if (!touchQueue.offer(ev)) {
            touchQueue.poll();
            touchQueue.offer(ev);
        }
    }

    /** 键码型事件入队（HOME/BACK/APP_SWITCH 等）。 */
    void sendKey(int keycode) {
        // keycode must be positive; encodeTouch keeps only its low 16 bits.
        if (out == null || keycode <= 0) return;
        // 入带类型首元素的同一队列（FIFO 有序）；队列满就静默丢弃。
        touchQueue.offer(new int[]{MSG_KEY, keycode});
    }

    /** 标注事件入独立队列：[MSG_ANNOTATE, tool, color, x1, y1, x2, y2]；队满则丢最旧一条。 */
    void sendAnnotate(int tool, int color, int x1, int y1, int x2, int y2) {
        // Capacity 32, separate from touches, so a burst of touch events never pushes annotations
        // out.
        if (out == null) return;
        int[] ev = new int[]{MSG_ANNOTATE, tool, color, x1, y1, x2, y2};
        if (!annotQueue.offer(ev)) { annotQueue.poll(); annotQueue.offer(ev); }
    }

    /** 请求电脑端执行一条命令。结果异步通过 Listener#onShellResult 返回，以 requestId 配对。 */
    void sendShellRequest(int requestId, String command) {
        // Blank commands are rejected; the id travels as a string and writeShell parses it back.
        if (out == null || command == null || command.trim().isEmpty()) return;
        String[] item = {String.valueOf(requestId), command};
        if (!shellQueue.offer(item)) {
            shellQueue.poll();
            shellQueue.offer(item);
        }
    }

    void requestAppList() {
        // Several calls before the writer runs produce one request.
        if (out != null) wantAppList.set(true);
    }

    /** 请求电脑端重发关键帧。 */
    void sendRequestKey() {
        if (out == null) return;
        // Several calls before the writer's next pass collapse into one MSG_REQUEST_KEY.
        wantKey.set(true);
    }

    /** 通知电脑端改回 H.264 推流。 */
    void sendCodecFallback() {
        if (out == null) return;
        // One-shot like wantKey: repeated calls send a single MSG_CODEC_FALLBACK.
        wantCodecFallback.set(true);
    }

    /** 通知电脑端：解码重新正常出帧。 */
    void sendDecodeOk() {
        if (out == null) return;
        // One-shot like wantKey: repeated calls send a single MSG_DECODE_OK.
        wantDecodeOk.set(true);
    }

    /** 上行麦克风音频帧。队满则丢最旧语音包，让新语音优先。 */
    void sendMic(byte[] pcm) {
        // The array is queued by reference, so the caller must not refill it after this call.
        if (out == null || pcm == null || pcm.length == 0) return;
        if (!micQueue.offer(pcm)) {
            micQueue.poll();
            micQueue.offer(pcm);
        }
    }

    /**
     * Each pass waits up to 20 ms for a touch, then sends at most one of each pending item in
     * fixed order: key request, codec fallback, decode OK, mode, viewport, debug, clipboard, one
     * mic buffer, one annotation, one shell request, app list, and last the touch batch. Any
     * failed write ends the loop without calling close.
     */
    private void writeLoop() {
        while (!closing) {
            DataOutputStream o = out;
            if (o == null) {
                // Waits in 20 ms steps while out is null.
                try { Thread.sleep(20); } catch (InterruptedException e) { break; }
                continue;
            }
            try {
                // The touch wait is skipped when a key request or mic audio is pending so they are
                // not delayed; ev is then null and touches wait until the mic queue is empty.
                int[] ev = (!wantKey.get() && micQueue.isEmpty())
                        ? touchQueue.poll(20, TimeUnit.MILLISECONDS) : null;
                if (wantKey.compareAndSet(true, false) && !writeRequestKey(o)) break;
                if (wantCodecFallback.compareAndSet(true, false) && !writeCodecFallback(o)) break;
                if (wantDecodeOk.compareAndSet(true, false) && !writeDecodeOk(o)) break;
                // -1 means nothing pending; getAndSet consumes the request so it is sent once.
                int pm = pendingMode.getAndSet(-1);
                if (pm >= 0 && !writeMode(o, pm)) break;
                int[] vp = pendingViewport.getAndSet(null);
                if (vp != null && !writeViewport(o, vp)) break;
                String debug = pendingDebug.getAndSet(null);
                if (debug != null && !writeDebug(o, debug)) break;
                String clip = pendingClipboard.getAndSet(null);
                if (clip != null && !writeClipboard(o, clip)) break;
                // Only one mic buffer per pass; with more queued, the next pass again skips the
                // touch wait, so a full mic queue drains over consecutive passes.
                byte[] mic = micQueue.poll();
                if (mic != null && !writeMic(o, mic)) break;
                int[] annot = annotQueue.poll();
                if (annot != null && !writeAnnotate(o, annot)) break;
                String[] shellReq = shellQueue.poll();
                if (shellReq != null && !writeShell(o, shellReq)) break;
                if (wantAppList.compareAndSet(true, false) && !writeAppListReq(o)) break;
                // No touch event this pass, so go round again.
                if (ev == null) continue;
                if (!flushTouches(o, ev)) break;
            } catch (InterruptedException ie) {
                break;
            }
        }
    }

    /**
     * 写出 ev 及队列中剩余的触控/按键事件。积压大时折叠连续 MOVE——只留每段的最后一个，
     * 其余事件原样编码：D M M M U -> D M(最后) U。
     */
    private boolean flushTouches(DataOutputStream o, int[] ev) {
        // Folding is decided once from the backlog at entry; with 12 or more queued events every
        // run of one pointer's MOVEs collapses to its last one for the whole drain.
        boolean fold = touchQueue.size() >= MERGE_THRESHOLD;
        // The lock is held for the whole drain, so ping and other writes cannot land between touch
        // messages of one batch, and one flush ends it.
        synchronized (writeLock) {
            int[] held = null;   // 累积的 MOVE（每段只保留最后一个）
            try {
                while (ev != null) {
                    // With fold on, ids in parentheses: D(1) M(1)a M(2)a M(1)b U(1) all pass
                    // through, because each MOVE differs in pointer from the held one; M(1)a M(1)b
                    // M(1)c in a row send only M(1)c.
                    if (ev[0] == MSG_TOUCH && ev[1] == TOUCH_MOVE) {
                        // A held MOVE of another pointer goes out first, so each finger keeps its last.
                        if (fold) { if (held != null && held[2] != ev[2]) encodeTouch(o, held); held = ev; }
                        else encodeTouch(o, ev);
                    } else {
                        if (held != null) { encodeTouch(o, held); held = null; }
                        encodeTouch(o, ev);
                    }
                    // Events that producers add during the drain join this batch, so a steady
                    // stream keeps the loop running.
                    ev = touchQueue.poll();
                }
                // A MOVE still held at the end is sent so the final position is not lost.
                if (held != null) encodeTouch(o, held);
                o.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** 上行 MSG_ANNOTATE：tool(u8) + color(u8) + x1,y1,x2,y2(u16)。 */
    private boolean writeAnnotate(DataOutputStream o, int[] ev) {
        // tool and color keep their low byte and coordinates their low 16 bits; 11 bytes with no
        // length prefix.
        try {
            synchronized (writeLock) {
                o.writeByte(MSG_ANNOTATE);
                o.writeByte(ev[1]);
                o.writeByte(ev[2]);
                o.writeShort(ev[3]);
                o.writeShort(ev[4]);
                o.writeShort(ev[5]);
                o.writeShort(ev[6]);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A single type byte with no length field.
     */
    private boolean writeAppListReq(DataOutputStream o) {
        try {
            synchronized (writeLock) {
                o.writeByte(MSG_APP_LIST_REQ);
                o.flush();
            }
            return true;
        } catch (IOException e) { return false; }
    }

    /**
     * Commands longer than 16 KiB are cut, e.g. a 20,000-byte command is sent as 16,384 bytes with
     * length field 16,388.
     */
    private boolean writeShell(DataOutputStream o, String[] item) {
        try {
            int requestId = Integer.parseInt(item[0]);
            byte[] command = item[1].getBytes("UTF-8");
            if (command.length > 16 * 1024) {   // 单帧命令长度上限
                command = Arrays.copyOf(command, 16 * 1024);
            }
            synchronized (writeLock) {
                o.writeByte(MSG_SHELL_REQ);
                o.writeInt(4 + command.length);
                o.writeInt(requestId);
                o.write(command);
                o.flush();
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** 上行 MSG_REQUEST_KEY（无载荷）：请求电脑端回关键帧。 */
    private boolean writeRequestKey(DataOutputStream o) {
        try {
            synchronized (writeLock) {
                o.writeByte(MSG_REQUEST_KEY);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** 上行 MSG_DECODE_OK（无载荷）：解码恢复正常。 */
    private boolean writeDecodeOk(DataOutputStream o) {
        try {
            synchronized (writeLock) {
                o.writeByte(MSG_DECODE_OK);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** 上行 MSG_CODEC_FALLBACK（无载荷）：通知电脑端回 H.264 继续推流。 */
    private boolean writeCodecFallback(DataOutputStream o) {
        try {
            synchronized (writeLock) {
                o.writeByte(MSG_CODEC_FALLBACK);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * [MSG_MIC][u32 length][PCM]; sendMic already rejects empty buffers.
     */
    private boolean writeMic(DataOutputStream o, byte[] pcm) {
        try {
            synchronized (writeLock) {
                o.writeByte(MSG_MIC);
                o.writeInt(pcm.length);
                o.write(pcm);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes without flushing; the caller holds writeLock and flushes. A key is 3 bytes (type, u16
     * code), a touch 8 bytes (type, action, pointer id, u16 x, u16 y, pressure).
     */
    private void encodeTouch(DataOutputStream o, int[] ev) throws IOException {
        if (ev[0] == MSG_KEY) {
            o.writeByte(MSG_KEY);
            o.writeShort(ev[1] & 0xFFFF);
            return;
        }
        o.writeByte(MSG_TOUCH);
        o.writeByte(ev[1]);
        o.writeByte(ev[2]);
        o.writeShort(ev[3] & 0xFFFF);
        o.writeShort(ev[4] & 0xFFFF);
        // pressure(u8)：事件不带此字段时写 0。
        o.writeByte(ev.length > 5 ? (ev[5] & 0xFF) : 0);
    }

    /**
     * Called from the UI, connect, reader and watchdog threads; each call bumps connGen again.
     */
    void close() {
        // Set first so the loops and connect see the shutdown before the socket closes and their
        // reads fail, and then do not report those failures as errors.
        closing = true;
        // 作废本次连接的后台线程代号：ping 线程/看门狗查到落后就自停。
        connGen.incrementAndGet();
        selection.clear();
        selection.offer(-1);   // 让卡在等 UI 选择的线程退出
        // From here on every send method drops its input.
        out = null;
        // 握手会重新声明。
        modeSupported = false;
        Socket s = socket;
        socket = null;
        // Closing the socket makes a blocked read in readLoop or in the handshake throw, so those
        // threads exit.
        if (s != null) { try { s.close(); } catch (IOException ignored) {} }
        touchQueue.clear();
        micQueue.clear();
        annotQueue.clear();
        shellQueue.clear();
        wantAppList.set(false);
        Thread r = reader;
        reader = null;
        // Skips the current thread because close also runs on the reader itself at the end of
        // readLoop.
        if (r != null && r != Thread.currentThread()) r.interrupt();
        Thread wt = writer;
        writer = null;
        if (wt != null && wt != Thread.currentThread()) wt.interrupt();
    }
}
