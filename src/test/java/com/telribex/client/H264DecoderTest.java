/*
 * Exercises H264Decoder against Robolectric's shadow MediaCodec. codecs() registers pass-through
 * decoders for H.264 and HEVC that append their MIME type to configured on each configure, so a
 * test can assert which decoder was built and how often. Tests feed units through push, optionally
 * declaring a size or codec first, and check hasOutput, the first-frame callback and the output
 * size. onlyLevel51 makes the H.264 decoder reject certain csd-0 data, which tests the decoder's
 * retry path.
 */
package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import android.media.MediaCrypto;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class H264DecoderTest {
    /**
     * Prefixes the given bytes with the four-byte start code 00 00 00 01.
     */
    static byte[] nal(int... b) {
        byte[] out = new byte[4 + b.length];
        out[3] = 1;
        for (int i = 0; i < b.length; i++) out[4 + i] = (byte) b[i];
        return out;
    }

    /**
     * Fixed units used as their names say: an H.264 set, then an HEVC set.
     */
    static final byte[] SPS = nal(0x67, 0x42, 0xc0, 0x0c, 0xd9, 0x03);
    static final byte[] PPS = nal(0x68, 0xcb, 0x80, 0xc4);
    static final byte[] IDR = nal(0x65, 0x88, 0x84, 0x00, 0x33);
    static final byte[] P = nal(0x41, 0x9a, 0x21, 0x00, 0x11);
    static final byte[] VPS = nal(0x40, 0x01, 0x0c, 0x01, 0xff);
    static final byte[] HSPS = nal(0x42, 0x01, 0x01, 0x01, 0x60);
    static final byte[] HPPS = nal(0x44, 0x01, 0xc1, 0x73, 0xd0);
    static final byte[] HIDR = nal(0x26, 0x01, 0xaf, 0x06, 0xb8);

    /** Which decoders were configured, in order; each one passes its input through. */
    final List<String> configured = new ArrayList<>();
    /** When set, H.264 decoders refuse an SPS whose level is below 5.1, as some devices do. */
    boolean onlyLevel51;

    @Before public void codecs() {
        for (String mime : new String[]{"video/avc", "video/hevc"}) {
            // Both the input and output buffers are 1 << 16 = 65536 bytes.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                    new ShadowMediaCodec.CodecConfig.Codec() {
                        @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
                        @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int fl) {
                            ByteBuffer csd = f.getByteBuffer("csd-0");
                            // Index 7 of csd-0 counts the four-byte start code, so it is the
                            // fourth byte after it.
                            if (onlyLevel51 && mime.equals("video/avc") && csd != null && csd.get(7) != 0x33)
                                throw new IllegalStateException("level");
                            configured.add(mime);
                        }
                    }));
        }
    }

    static H264Decoder decoder() {
        H264Decoder d = new H264Decoder();
        // A Surface backed by SurfaceTexture 0 gives the codec an output target.
        d.setSurface(new Surface(new SurfaceTexture(0)));
        return d;
    }

    @Test public void h264SequenceRenders() {
        H264Decoder d = decoder();
        int[] first = {0};
        d.setOnFirstFrame(() -> first[0]++);
        d.setVideoSize(180, 320);
        for (byte[] n : new byte[][]{SPS, PPS, IDR, P}) d.push(n);
        assertTrue(d.hasOutput());
        // Two frames decoded, yet the first-frame callback runs exactly once.
        assertEquals(1, first[0]);
    }

    @Test public void framesBeforeAKeyFrameAreDropped() {
        H264Decoder d = decoder();
        d.setVideoSize(180, 320);
        for (byte[] n : new byte[][]{SPS, PPS, P, P}) d.push(n);
        // P frames before any IDR give no output; output starts with the IDR.
        assertFalse(d.hasOutput());
        d.push(IDR);
        assertTrue(d.hasOutput());
    }

    @Test public void aLevelPatchedDecoderStaysWhenTheStreamRepeatsItsSps() {
        onlyLevel51 = true;
        H264Decoder d = decoder();
        d.setVideoSize(180, 320);
        for (byte[] n : new byte[][]{SPS, PPS, IDR, SPS, PPS, IDR}) d.push(n);
        assertTrue(d.hasOutput());
        // The SPS fails the level check; output still appears, and the repeated SPS, PPS and IDR
        // leave configured at one entry, so no second decoder is built.
        assertEquals(Arrays.asList("video/avc"), configured);
    }

    @Test public void hevcParameterSetsAreRecognised() {
        H264Decoder d = decoder();
        d.setVideoSize(180, 320);
        for (byte[] n : new byte[][]{VPS, HSPS, HPPS, HIDR}) d.push(n);
        assertTrue(d.hasOutput());
        // HEVC units are recognised without a setCodec call.
        assertEquals(Arrays.asList("video/hevc"), configured);
    }

    @Test public void codecSwitchResetsAndRebuilds() {
        H264Decoder d = decoder();
        d.setVideoSize(180, 320);
        for (byte[] n : new byte[][]{SPS, PPS, IDR}) d.push(n);
        assertTrue(d.hasOutput());
        d.setCodec(H264Decoder.CODEC_HEVC);
        d.push(HIDR);
        // After setCodec, a lone HEVC IDR configures nothing, because no HEVC parameter sets have
        // arrived yet.
        assertEquals(Arrays.asList("video/avc"), configured);
        for (byte[] n : new byte[][]{VPS, HSPS, HPPS, HIDR}) d.push(n);
        assertEquals(Arrays.asList("video/avc", "video/hevc"), configured);
    }

    @Test public void newSizeWaitsForNewParameterSets() {
        H264Decoder d = decoder();
        d.setVideoSize(180, 320);
        for (byte[] n : new byte[][]{SPS, PPS, IDR}) d.push(n);
        // A new declared size drops output until fresh parameter sets arrive; a P frame alone is
        // not enough.
        d.setVideoSize(360, 640);
        assertFalse(d.hasOutput());
        d.push(P);
        assertFalse(d.hasOutput());
        // SPS, PPS and IDR joined in a single push, so push must handle several units in one
        // buffer.
        d.push(concat(SPS, PPS, IDR));
        assertTrue(d.hasOutput());
        assertEquals(360, d.outWidth());
        assertEquals(640, d.outHeight());
    }

    @Test public void undeclaredSizeUsesTheDecodedOne() {
        H264Decoder d = decoder();
        for (byte[] n : new byte[][]{SPS, PPS, IDR}) d.push(n);
        // With no declared size, the test expects the 1080 by 2400 that the decoder side reports.
        assertEquals(1080, d.outWidth());
        assertEquals(2400, d.outHeight());
    }

    static byte[] concat(byte[]... parts) {
        // Joins the units in order.
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }
}
