/*
 * Decodes an Annex-B H.264 or HEVC stream through an Android MediaCodec that renders straight onto
 * a Surface. push splits each frame into NAL units, or queues a whole access unit when only slices
 * remain, and detectKind fixes the codec from NAL headers. Parameter sets are cached, and a PPS
 * triggers ensureCodec, which builds the decoder through a chain of configure fallbacks. queue and
 * drain move buffers in and out of the decoder and count rendered frames. Recovery is shared
 * through needKey: after a rebuild or a failed input, frames are dropped until a key frame
 * arrives. Every callback runs on the thread calling push, while this object's lock is held.
 */
package com.telribex.client;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * MediaCodec 解码器。自动识别 H.264/HEVC（按 NAL 头在线识别，支持切换码流）；
 * 保存参数集；黑屏/丢帧恢复由 push 与 markBroken 统一处理；支持切换输出 Surface。
 */
final class H264Decoder {
    private static final String TAG = "CPDecode";
    private static final String MIME_H264 = "video/avc";
    private static final String MIME_HEVC = "video/hevc";
    // 编码类型
    static final int CODEC_H264 = 0;
    static final int CODEC_HEVC = 1;

    /**
     * Null whenever no decoder is built. Every path that feeds data checks this first, and
     * closeCodec clears it before stopping the old codec.
     */
    private volatile MediaCodec mc;
    private Surface surface;
    /**
     * NAL units cached with their start codes. They are the input for ensureCodec and are cleared
     * whenever the codec kind or size changes.
     */
    private byte[] sps, pps, vps;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private long ptsUs;
    /**
     * Set once, at the first buffer ever queued, so timestamps stay monotonic across decoder
     * rebuilds.
     */
    private long t0;
    private volatile int outW, outH;
    /**
     * While set, non-key VCL NALs are counted in dropped and discarded rather than queued.
     */
    private boolean needKey;
    private int dropped;
    private long rxFrames;        // 诊断：收到的帧数（每次 push+1）
    private volatile int width, height;
    /**
     * Holds NALs seen before the codec kind is known, capped at 8; extra ones are lost.
     */
    private final ArrayList<byte[]> pendingNals = new ArrayList<>();
    /**
     * Set when the cached parameter sets or the surface no longer match the running decoder;
     * ensureCodec rebuilds only when this is set or mc is null.
     */
    private boolean dirty = true;

    // HEVC 死码流检测：配置成功后如果长时间解不出任何帧，判定硬解不可用。
    private static final long HEVC_DEAD_MS = 2500;
    /**
     * Applies only while mc stays null after switching to HEVC; HEVC_DEAD_MS applies once a
     * decoder exists.
     */
    private static final long HEVC_BUILD_TIMEOUT_MS = 4000;
    private static final int HEVC_DEAD_MIN_FRAMES = 5;
    private volatile Runnable onHevcUnsupported;
    private volatile Runnable onFirstFrame;
    /**
     * Start of the HEVC build timer, or 0 when timing is off.
     */
    private long hevcSinceMs;
    /**
     * Assigned only in notifyHevcUnsupported, so the fallback callback fires at most once per
     * instance.
     */
    private volatile boolean hevcFallbackSent;

    // 当前会话的编码：-1 未定；0 H.264；1 HEVC。
    private int codecKind = -1;

    /**
     * Size passed to the last successful configure, reset to 0 by closeCodec; setVideoSize
     * compares against it.
     */
    private volatile int cfgW, cfgH;
    /**
     * Together with queuedSinceBuild, gives the window checkHevcDead uses to judge a built HEVC
     * decoder with no output.
     */
    private long builtAtMs;
    private int queuedSinceBuild;
    /**
     * Rendered output buffers since the last size or codec notice; the value 1 triggers
     * onFirstFrame.
     */
    private int outCount;
    /**
     * True when the decoder was configured without csd, so parameter sets must be queued as
     * codec-config buffers.
     */
    private boolean feedCsd;
    private volatile Runnable onNeedKey;

    /** 切换输出 Surface：关闭旧解码器，下次 ensureCodec 用新 Surface 重建。 */
    synchronized void setSurface(Surface s) {
        // Comparing by identity means passing the same Surface again keeps the running decoder.
        if (this.surface == s) return;
        this.surface = s;
        closeCodec();
        dirty = true;
    }

    /** 编码格式通知（1 = HEVC，其他按 H.264）。
     *  与当前编码一致时只重置输出计数与 HEVC 计时；
     *  切到新编码时清参数集、置 dirty 并关闭解码器，等新参数集重建。 */
    synchronized void setCodec(int codec) {
        int k = codec == CODEC_HEVC ? CODEC_HEVC : CODEC_H264;
        if (k == codecKind) {
            outCount = 0;
            // Restarting the HEVC timer here gives checkHevcDead a fresh 4-second build window
            // without tearing down a working decoder.
            hevcSinceMs = k == CODEC_HEVC ? System.currentTimeMillis() : 0;
            return;
        }
        Log.i(TAG, "编码格式通知 → " + (k == CODEC_HEVC ? "HEVC" : "H264") + "，重置解码器");
        codecKind = k;
        sps = null; pps = null; vps = null;
        dirty = true;
        hevcSinceMs = k == CODEC_HEVC ? System.currentTimeMillis() : 0;
        closeCodec();
    }

    /** 尺寸变更：与当前解码器配置一致时只记录尺寸；
     *  否则清参数集、置 dirty、等关键帧，下次 ensureCodec 用新尺寸重建。 */
    synchronized void setVideoSize(int w, int h) {
        if (w <= 0 || h <= 0 || (w == this.width && h == this.height)) return;
        // The running decoder was already configured at this size, so only the declared size is
        // recorded.
        if (mc != null && w == cfgW && h == cfgH) {
            this.width = w;
            this.height = h;
            Log.i(TAG, "尺寸通知 " + w + "x" + h + "（与当前解码器一致，忽略）");
            return;
        }
        this.width = w;
        this.height = h;
        // The decoder is not closed here. Frames without parameter sets still reach it through
        // pushWholeAu until the next PPS, with dirty set, makes ensureCodec rebuild at the new
        // size.
        outW = 0; outH = 0; outCount = 0;
        sps = null; pps = null; vps = null;
        dirty = true;
        needKey = true;
        Log.i(TAG, "尺寸变更 → " + w + "x" + h + "，等待新的参数集重建解码器（参考链作废）");
    }

    boolean hasOutput() { return outCount > 0; }

    /** 显示尺寸：解码尺寸只比声明尺寸多出对齐补边时取声明值，没有声明值才取解码值。 */
    int outWidth() { return displaySize(outW, width); }
    int outHeight() { return displaySize(outH, height); }

    /** 解码值相对声明值偏差在对齐补边范围（≤16px）内 → 铺声明值（抹补边）；
     *  偏差远大于补边（声明陈旧/码流异常）→ 铺真实解码值，宁可稍糊也不拉伸失真。 */
    private static int displaySize(int decoded, int declared) {
        // Example: decoded 1088 and declared 1080 differ by 8, so 1080 is shown. Decoded 1920
        // against 1080 shows 1920. Decoded 0 falls back to the declared value.
        if (decoded > 0 && declared > 0 && Math.abs(decoded - declared) <= 16) return declared;
        return decoded > 0 ? decoded : declared;
    }

    private static String codecName(int k) {
        return k == CODEC_H264 ? "H264" : (k == CODEC_HEVC ? "HEVC" : "未知");
    }

    /** 喂一帧 Annex-B 码流字节（可能含多个 NAL）。 */
    synchronized void push(byte[] frame) {
        if (frame != null) {
            rxFrames++;
            // 诊断：前几帧 + 每 120 帧打印一次收帧信息（看服务端有无推流 / 客户端有无解码）
            if (rxFrames <= 3 || rxFrames % 120 == 0) {
                String head = frame.length >= 4
                    ? String.format("%02X%02X%02X%02X",
                        frame[0] & 0xff, frame[1] & 0xff, frame[2] & 0xff, frame[3] & 0xff)
                    : "-";
                Log.i(TAG, "收帧 #" + rxFrames + " len=" + frame.length
                    + " head=" + head + " surface=" + (surface != null)
                    + " codec=" + codecName(codecKind)
                    + " 参数集 VPS=" + (vps != null) + " SPS=" + (sps != null)
                    + " PPS=" + (pps != null) + " mc=" + (mc != null));
            }
        }
        // The counters above run even without a surface, but decoding needs a surface and at least
        // one start code's worth of bytes.
        if (surface == null || frame == null || frame.length < 4) return;
        checkHevcDead();
        try {
            // Returns false whenever per-NAL handling is needed: no decoder yet, parameter sets
            // present, or no slice.
            if (pushWholeAu(frame)) return;          // 整 AU 路径：一次进缓存
            // 切分为 NAL 逐个送入（Annex-B 以 00 00 00 01 / 00 00 01 界定）。
            int i = indexOfStartCode(frame, 0);
            if (i < 0) return;
            while (i >= 0) {
                // Searching from i + 3 skips the current start code so it is not found again. Each
                // NAL keeps its own start code bytes.
                int s = indexOfStartCode(frame, i + 3);
                int end = s < 0 ? frame.length : s;
                // Five bytes is the least that holds a start code plus a header; shorter fragments
                // are skipped.
                if (end - i >= 5) {
                    byte[] nal = Arrays.copyOfRange(frame, i, end);
                    // feedNal returns false only when a decoder could not be built, so the rest of
                    // this frame's slices would have nowhere to go.
                    if (!feedNal(nal)) break;        // 配置等待中，丢弃余下
                }
                i = s;
            }
        } catch (Throwable t) {
            Log.w(TAG, "decode failed: " + t);
            // Any failure drops the decoder; the next NAL that reaches ensureCodec with cached
            // parameter sets rebuilds it, because dirty is set.
            closeCodec();
            dirty = true;
        }
    }

    /** 整 AU 推入：解码器已建、AU 不含参数集且含 VCL NAL 时整体送入一次；
     *  否则返回 false 回到逐 NAL 路径。 */
    private boolean pushWholeAu(byte[] frame) {
        if (mc == null) return false;                         // 建解码器由逐 NAL 路径处理
        int i = indexOfStartCode(frame, 0);
        if (i < 0) return false;
        int idrType = -1;
        boolean hasVcl = false;
        while (i >= 0) {
            int s = indexOfStartCode(frame, i + 3);
            int end = s < 0 ? frame.length : s;
            if (end - i >= 5) {
                // Parameter set types are 32–34 for HEVC and 7–8 for H.264, and they must pass
                // through feedNal so that a change is detected. Slice types are 16–21 and 1 or 5.
                int t = nalType(Arrays.copyOfRange(frame, i, end));
                if (codecKind == CODEC_HEVC ? (t == 32 || t == 33 || t == 34)
                                            : (t == 7 || t == 8)) {
                    return false;                             // 含参数集 → 走逐 NAL 换配置
                }
                boolean vcl = codecKind == CODEC_HEVC
                    ? (t >= 16 && t <= 21) : (t == 1 || t == 5);
                if (vcl) { hasVcl = true; if (idrType < 0) idrType = t; }
            }
            i = s;
        }
        if (!hasVcl) return false;                            // 纯 SEI / 空 AU 逐 NAL 处理
        // Only the first slice's type decides whether the whole access unit counts as a key frame.
        boolean isKey = codecKind == CODEC_HEVC ? (idrType >= 16 && idrType <= 21) : idrType == 5;
        if (needKey) {
            if (isKey) {
                Log.i(TAG, "等到关键帧，恢复解码（此前丢弃 " + dropped + " 帧）");
                needKey = false;
                dropped = 0;
            } else {
                dropped++;
                return true;
            }
        }
        // The whole access unit goes into one input buffer with one timestamp, whereas the per-NAL
        // path gives each slice its own buffer.
        queue(frame, 0);
        return true;
    }

    private boolean feedNal(byte[] nal) {
        int sc = startCode(nal);
        // startCode gives the header's offset (3 or 4); bytes without a start code are ignored and
        // the split continues.
        if (sc < 0 || sc >= nal.length) return true;
        // May reset the codec and replay pending NALs before this NAL is handled, so held NALs are
        // decoded ahead of the one that fixed the kind.
        detectKind(nal[sc]);                         // 按 NAL 头字节在线识别编码
        int t = nalType(nal);
        if (codecKind == CODEC_H264) {
            // An SPS whose level-5.1 copy is the stored one is the same SPS after configure #2.
            if (t == 7) { if (!Arrays.equals(sps, nal) && !Arrays.equals(sps, patchLevel(nal))) { sps = nal; dirty = true; } return true; }
            // Only a PPS triggers a build, so an SPS (and a VPS for HEVC) must arrive before its
            // PPS to be part of the configuration.
            if (t == 8) { if (!Arrays.equals(pps, nal)) { pps = nal; dirty = true; } ensureCodec(); return true; }
        } else if (codecKind == CODEC_HEVC) {
            if (t == 32) { if (!Arrays.equals(vps, nal)) { vps = nal; dirty = true; } return true; }   // VPS
            if (t == 33) { if (!Arrays.equals(sps, nal)) { sps = nal; dirty = true; } return true; }   // SPS（与 H.264 共用槽，只记最新）
            if (t == 34) { if (!Arrays.equals(pps, nal)) { pps = nal; dirty = true; } ensureCodec(); return true; }
        } else {
            // 流型未定：不建解码器，暂存最多 8 个 NAL，等识别定型后重放。
            if (pendingNals.size() < 8) pendingNals.add(nal);
            return true;
        }
        // A slice with no decoder may still build one from cached parameter sets, for example
        // after push caught a failure.
        if (mc == null) {
            ensureCodec();
            if (mc == null) return false;
        }
        // Uses the well-known slice types: IDR type 5 for H.264, and the IRAP range 16–21 for
        // HEVC.
        boolean isKey = (codecKind == CODEC_HEVC) ? (t >= 16 && t <= 21) : (t == 5);
        if (needKey) {
            if (isKey) {
                Log.i(TAG, "等到关键帧，恢复解码（此前丢弃 " + dropped + " 帧）");
                needKey = false;
                dropped = 0;
            } else {
                dropped++;
                return true;
            }
        }
        queue(nal, 0);
        return true;
    }

    /** 按 NAL 头字节在线识别编码（无法识别时不变），流型变化时清参数集并关闭解码器；
     *  首次定型时重放暂存的 NAL。 */
    private void detectKind(byte b) {
        // A result of -1 means the header byte gives no verdict, and the current kind is kept.
        int k = Nal.classify(b);
        if (k == -1) return;
        if (k == codecKind) return;
        boolean undetermined = (codecKind != CODEC_H264) && (codecKind != CODEC_HEVC);
        if (!undetermined) Log.i(TAG, "码流编码切换 → " + (k == CODEC_HEVC ? "HEVC" : "H264") + "，重置解码器");
        codecKind = k;
        sps = null; pps = null; vps = null;
        dirty = true;
        closeCodec();
        // Only the first determination replays; a later switch between H.264 and HEVC discards
        // pending state through the reset above.
        if (undetermined) replayPending();
    }

    /** 流型首次定型：按快照重放暂存的 NAL，让解码器建起来。 */
    private void replayPending() {
        if (pendingNals.isEmpty()) return;
        // The list is copied and cleared before replay, so the loop never iterates a list being
        // changed, and a nested detectKind finds nothing to replay.
        byte[][] snapshot = pendingNals.toArray(new byte[0][]);
        pendingNals.clear();
        Log.i(TAG, "编码已确定 → 重放暂存的 " + snapshot.length + " 个 NAL");
        for (byte[] nal : snapshot) {
            try { feedNal(nal); }
            catch (Throwable t) { Log.w(TAG, "重放 NAL 失败: " + t); }
        }
    }

    private int nalType(byte[] nal) {
        int sc = startCode(nal);
        return sc >= 0 && sc < nal.length ? Nal.typeOf(nal[sc] & 0xff, codecKind) : -1;
    }

    /** 有了所需参数集就（重）建解码器。 */
    private void ensureCodec() {
        if (surface == null) return;
        if (codecKind != CODEC_H264 && codecKind != CODEC_HEVC) return;
        if (codecKind == CODEC_H264 && (sps == null || pps == null)) return;
        if (codecKind == CODEC_HEVC && (vps == null || sps == null || pps == null)) return;
        // With a decoder running and no parameter change, a repeated PPS is a no-op.
        if (mc != null && !dirty) return;
        closeCodec();
        try {
            // First attempt: parameter sets passed as csd in the format.
            mc = build(sps, pps, vps, false);
            feedCsd = false;
        } catch (Throwable t) {
            if (codecKind == CODEC_H264) {
                Log.w(TAG, "configure #1 failed: " + t + ", retry with level 5.1");
                try {
                    // Second attempt for H.264 only: the same SPS with its level byte raised.
                    byte[] patchedSps = patchLevel(sps);
                    mc = build(patchedSps, pps, null, false);
                    feedCsd = false;
                    // Storing the patched copy is why feedNal also compares incoming SPS units
                    // against their patched form, so the original does not set dirty again.
                    sps = patchedSps;
                } catch (Throwable t2) {
                    Log.w(TAG, "configure #2 failed: " + t2 + ", fallback to inline csd");
                    try {
                        // Last attempt: no csd at all; the parameter sets are queued in-band after
                        // the build.
                        mc = build(null, null, null, true);
                        feedCsd = true;
                    } catch (Throwable t3) {
                        Log.e(TAG, "configure #3 failed: " + t3);
                        mc = null;
                        return;
                    }
                }
            } else {
                // HEVC：带参数集配置失败时退到内联 csd 路径。
                Log.w(TAG, "HEVC configure failed: " + t + ", fallback to inline csd");
                try {
                    mc = build(null, null, null, true);
                    feedCsd = true;
                } catch (Throwable t2) {
                    Log.e(TAG, "HEVC configure failed (no HEVC decoder?): " + t2);
                    mc = null;
                    // HEVC 不可用，立即请求回退
                    notifyHevcUnsupported();
                    return;
                }
            }
        }
        dirty = false;
        builtAtMs = System.currentTimeMillis();
        queuedSinceBuild = 0;
        // 重建解码器后先丢帧等关键帧
        needKey = true;
        // needKey is set just above, so the decoder sees parameter sets first and then waits for a
        // key frame before any slice.
        if (feedCsd) {
            if (codecKind == CODEC_HEVC) {
                if (vps != null) queue(vps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                if (sps != null) queue(sps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                if (pps != null) queue(pps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            } else {
                if (sps != null) queue(sps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                if (pps != null) queue(pps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
        }
    }

    private MediaCodec build(byte[] csdSps, byte[] csdPps, byte[] csdVps, boolean inline)
            throws Exception {
        // Without a declared size, the format uses 1080x2400.
        int w = width > 0 ? width : 1080;
        int h = height > 0 ? height : 2400;
        String mime = codecKind == CODEC_HEVC ? MIME_HEVC : MIME_H264;
        Log.i(TAG, "configure " + (codecKind == CODEC_HEVC ? "HEVC" : "H264") + " " + w + "x" + h);
        MediaFormat fmt = MediaFormat.createVideoFormat(mime, w, h);
        // 低延迟解码（API 30+）
        if (Build.VERSION.SDK_INT >= 30) {
            // Platforms that reject the key simply keep normal latency.
            try { fmt.setInteger("low-latency", 1); } catch (Throwable ignored) {}
        }
        if (!inline) {
            if (codecKind == CODEC_HEVC) {
                // HEVC：VPS+SPS+PPS 拼接进 csd-0；H.264：SPS 进 csd-0，PPS 进 csd-1
                byte[] merged = concatNals(csdVps, csdSps, csdPps);
                fmt.setByteBuffer("csd-0", ByteBuffer.wrap(merged));
                Log.i(TAG, "HEVC 参数集合并 → csd-0 " + merged.length + "B（VPS " + csdVps.length
                    + " + SPS " + csdSps.length + " + PPS " + csdPps.length + "）");
            } else {
                fmt.setByteBuffer("csd-0", ByteBuffer.wrap(csdSps));
                fmt.setByteBuffer("csd-1", ByteBuffer.wrap(csdPps));
            }
        }
        MediaCodec codec = MediaCodec.createDecoderByType(mime);
        try {
            // Configure and start both run here, so any rejection surfaces as an exception to
            // ensureCodec's fallback chain.
            codec.configure(fmt, surface, null, 0);
            codec.start();
        } catch (RuntimeException e) {
            // A refused configuration releases the decoder before the next attempt.
            codec.release();
            throw e;
        }
        // Recorded only after a successful start, so failed attempts leave cfgW and cfgH at 0 from
        // closeCodec.
        cfgW = w; cfgH = h;
        return codec;
    }

    /** 按顺序拼接多个 NAL 的字节（VPS+SPS+PPS 单槽 csd-0 用）。 */
    private static byte[] concatNals(byte[]... parts) {
        int total = 0;
        for (byte[] p : parts) if (p != null) total += p.length;
        byte[] out = new byte[total];
        int off = 0;
        for (byte[] p : parts) if (p != null) {
            System.arraycopy(p, 0, out, off, p.length);
            off += p.length;
        }
        return out;
    }

    private void queue(byte[] data, int flags) {
        MediaCodec codec = mc;
        if (codec == null) return;
        int idx = -1;
        // 最多重试 40 次取输入缓冲，每次之间 drain 输出；仍取不到则丢帧等关键帧。
        for (int retry = 0; retry < 40 && idx < 0; retry++) {
            // Each wait lasts 1 ms and draining output in between frees input buffers, so a
            // stalled decoder is given up on after about 40 tries.
            idx = codec.dequeueInputBuffer(1_000);
            if (idx < 0) drain();
        }
        // Failures before anything is queued switch to waiting for a key frame, because slices
        // after a lost one would reference missing data.
        if (idx < 0) { markBroken("输入缓冲耗尽"); return; }
        ByteBuffer in = codec.getInputBuffer(idx);
        if (in == null) {
            codec.queueInputBuffer(idx, 0, 0, 0, 0);
            markBroken("取不到输入缓冲");
            return;
        }
        // An empty buffer is queued back so the dequeued index is returned to the codec before the
        // frame is dropped.
        if (data.length > in.capacity()) {
            codec.queueInputBuffer(idx, 0, 0, 0, 0);
            markBroken("帧 " + data.length + "B 超过缓冲 " + in.capacity() + "B");
            return;
        }
        in.clear();
        in.put(data, 0, data.length);
        long now = System.nanoTime();
        if (t0 == 0) t0 = now;
        // Microseconds since t0; for example, 33,000,000 ns after the first buffer gives pts
        // 33000.
        long pts = (now - t0) / 1000L;
        ptsUs = pts;
        codec.queueInputBuffer(idx, 0, data.length, pts, flags);
        queuedSinceBuild++;
        drain();
    }

    private void markBroken(String reason) {
        // The callback fires only on the transition into needKey, so repeated failures while
        // waiting for a key frame request just one key frame.
        boolean wasNotNeeding = !needKey;
        needKey = true;
        if (!wasNotNeeding) return;
        Log.w(TAG, "丢帧：" + reason + " → 等下一个关键帧");
        // 通知上层请求关键帧
        Runnable r = onNeedKey;
        if (r != null) try { r.run(); } catch (Throwable ignored) {}
    }

    void setOnNeedKey(Runnable r) { this.onNeedKey = r; }

    /** HEVC 硬解不可用回调：解码器建不起来或建成后长时间无输出帧 → 请求回退 H.264。 */
    void setOnHevcUnsupported(Runnable r) { this.onHevcUnsupported = r; }

    /** 首帧渲染回调。 */
    void setOnFirstFrame(Runnable r) { this.onFirstFrame = r; }

    /** HEVC 硬解死码流检测（只触发一次）：
     *  - mc=null 且切到 HEVC 超过 HEVC_BUILD_TIMEOUT_MS：解码器建不起来，判定不支持
     *  - mc 已建、至少喂了 HEVC_DEAD_MIN_FRAMES 帧、超过 HEVC_DEAD_MS 仍无输出：判定不支持 */
    private void checkHevcDead() {
        if (codecKind != CODEC_HEVC) return;
        if (hevcFallbackSent) return;
        if (mc == null) {
            // The timer only starts through setCodec, so a switch to HEVC detected from NAL
            // headers alone never triggers this build timeout.
            if (hevcSinceMs > 0 && System.currentTimeMillis() - hevcSinceMs > HEVC_BUILD_TIMEOUT_MS) {
                Log.w(TAG, "切到 HEVC 后 " + (HEVC_BUILD_TIMEOUT_MS / 1000)
                    + " 秒解码器仍未建立，判定本机不支持，请求回退 H.264");
                notifyHevcUnsupported();
            }
            return;
        }
        if (builtAtMs <= 0) return;
        if (outCount > 0) return;
        // Example: built at time T with 5 slices queued and no output by T + 2500 ms, the fallback
        // is requested.
        if (queuedSinceBuild < HEVC_DEAD_MIN_FRAMES) return;  // 至少喂几帧才判死
        if (System.currentTimeMillis() - builtAtMs < HEVC_DEAD_MS) return;
        Log.w(TAG, "HEVC 解码器已建但 " + queuedSinceBuild + " 帧零输出，判定本机实际不支持，请求回退 H.264");
        notifyHevcUnsupported();
    }

    private void notifyHevcUnsupported() {
        if (hevcFallbackSent) return;
        hevcFallbackSent = true;
        Log.w(TAG, "本机无 HEVC 硬解，请求回退 H.264");
        Runnable r = onHevcUnsupported;
        if (r != null) try { r.run(); } catch (Throwable ignored) {}
    }

    private void drain() {
        MediaCodec codec = mc;
        if (codec == null) return;
        while (true) {
            int oidx = codec.dequeueOutputBuffer(info, 0);
            if (oidx >= 0) {
                // Rendering straight to the configured Surface.
                codec.releaseOutputBuffer(oidx, true);
                outCount++;
                if (outCount == 1) {
                    Log.i(TAG, "首帧已渲染 " + outW + "x" + outH);
                    Runnable r = onFirstFrame;
                    if (r != null) try { r.run(); } catch (Throwable ignored) {}
                }
            } else if (oidx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                try {
                    MediaFormat f = codec.getOutputFormat();
                    // Decoded size as reported by the codec, which may include alignment padding
                    // that displaySize removes.
                    outW = f.getInteger(MediaFormat.KEY_WIDTH);
                    outH = f.getInteger(MediaFormat.KEY_HEIGHT);
                } catch (Throwable ignored) {}
            } else {
                // Any other negative status ends the loop, since the output timeout is 0 and never
                // waits.
                break;
            }
        }
    }

    synchronized void release() {
        closeCodec();
        // Without a surface, push returns early until setSurface supplies a new one.
        surface = null;
        sps = null; pps = null; vps = null;
        dirty = true;
    }

    private void closeCodec() {
        MediaCodec c = mc;
        // Cleared before stopping, so a concurrent reader of the volatile mc does not pick up a
        // decoder being torn down.
        mc = null;
        outW = 0; outH = 0;
        cfgW = 0; cfgH = 0;
        builtAtMs = 0; queuedSinceBuild = 0;
        if (c == null) return;
        try { c.stop(); } catch (Throwable ignored) {}
        try { c.release(); } catch (Throwable ignored) {}
    }

    // ===== Annex-B helpers =====
    private static int startCode(byte[] d) { return startCodeAt(d, 0); }
    private static int startCodeAt(byte[] d, int at) {
        // Returns the start code's length rather than a position, which is also the header byte's
        // offset when checked at 0.
        if (at + 4 <= d.length && d[at] == 0 && d[at+1] == 0 && d[at+2] == 0 && d[at+3] == 1) return 4;
        if (at + 3 <= d.length && d[at] == 0 && d[at+1] == 0 && d[at+2] == 1) return 3;
        return -1;
    }
    private static int indexOfStartCode(byte[] d, int from) {
        // Returns the index of the first zero, so a four-byte code 00 00 00 01 is reported at its
        // leading zero.
        for (int i = Math.max(0, from); i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i+1] == 0) {
                if (d[i+2] == 1) return i;
                if (d[i+2] == 0 && i + 3 < d.length && d[i+3] == 1) return i;
            }
        }
        return -1;
    }
    private static byte[] patchLevel(byte[] sps) {
        byte[] c = sps.clone();
        int idx = startCode(c);
        // In an H.264 SPS, the header is followed by profile_idc and the constraint flags, so
        // level_idc sits three bytes past the header.
        int levelIdx = idx + 3;
        // Only a copy is changed, and only when a start code was found.
        if (idx > 0 && levelIdx < c.length) c[levelIdx] = 0x33;  // 51 = level 5.1
        return c;
    }
}
