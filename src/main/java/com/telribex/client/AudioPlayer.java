package com.telribex.client;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays PCM blocks (16kHz, 16-bit, mono) through an {@link AudioTrack} in stream mode on its
 * own thread: a short pre-roll jitter buffer, a fade-in across real gaps to avoid clicks, and
 * bounded latency by dropping queued blocks.
 *
 * Latency shaping: when the queue overshoots we drop the OLDEST blocks down to a small
 * target.
 */
final class AudioPlayer {

    static final int RATE = 16000;
    /**
     * Playback waits until this many blocks are queued, both at start and after every underrun.
     */
    private static final int START_BLOCKS = 10;   // pre-roll before playback (re)starts
    private static final int HIGH_BLOCKS = 20;    // beyond this, drop down
    private static final int LOW_BLOCKS = 16;     // queue size after a drop
    private static final int QUEUE_BLOCKS = 32;   // hard cap
    private static final int FADE_SAMPLES = 96;   // 6ms at 16kHz
    private static final long GAP_MS = 40;        // a write this late after the last one = a real gap

    private final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(QUEUE_BLOCKS);
    private volatile boolean running, muted;
    private volatile long written;            // bytes handed to AudioTrack
    private volatile long underruns;          // polls that timed out while running
    private volatile long dropped;            // blocks discarded by latency shaping
    private volatile int lastPeak;            // |peak| of the last block written
    private AudioTrack track;
    private Thread thread;

    boolean isRunning() { return running; }
    boolean isMuted() { return muted; }
    long writtenBytes() { return written; }
    int lastPeak() { return lastPeak; }
    long underruns() { return underruns; }
    long droppedBlocks() { return dropped; }

    void setMuted(boolean m) {
        muted = m;
        AudioTrack t = track;
        if (t != null) {
            try { t.setVolume(m ? 0f : 1f); } catch (Throwable ignored) {}
        }
    }

    void start() {
        if (running) return;
        int minBuf = AudioTrack.getMinBufferSize(
                RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Fallback if the size query fails: 16000 * 2 bytes * 0.2 s = 6400 bytes, 200 ms.
        if (minBuf <= 0) minBuf = RATE * 2 * 200 / 1000;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(Math.max(minBuf, RATE * 2 * 200 / 1000)) // >=200ms internal buffer
                    .build();
            // On init failure running stays false, so feed() drops everything.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                track = null;
                return;
            }
            track.play();
        } catch (Throwable t) {
            // leave not-running rather than dying on an audio-init error
            try { if (track != null) track.release(); } catch (Throwable ignored) {}
            track = null;
            return;
        }
        // Applies a mute that was set before the track existed.
        if (muted) try { track.setVolume(0f); } catch (Throwable ignored) {}
        running = true;
        queue.clear();
        underruns = 0;
        dropped = 0;
        thread = new Thread(this::loop, "audio-out");
        // A daemon thread, so it does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void loop() {
        AudioTrack t = track;
        if (t == null) return;
        byte[] block;
        boolean started = false;
        long lastWriteAt = 0;
        while (running) {
            if (!started && queue.size() < START_BLOCKS) {
                try { Thread.sleep(5); } catch (InterruptedException e) { return; }
                continue;
            }
            if (!started) {
                // Zero forces a fade-in on the first block after the pre-roll.
                lastWriteAt = 0;
                started = true;
            }
            try {
                block = queue.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (block == null) {
                // Underrun: count it and wait for the pre-roll to fill again.
                underruns++;
                // Falls back to the pre-roll wait so playback restarts with a full cushion.
                started = false;
                lastWriteAt = 0;
                continue;
            }
            // Latency shaping: drop down to LOW_BLOCKS after an overshoot and fade-in the
            // block right after, since the cut can land mid-waveform.
            boolean afterDrop = false;
            // Two stages: once the queue exceeds 20 blocks, the oldest are dropped until 16
            // remain.
            while (queue.size() > HIGH_BLOCKS) {
                if (queue.poll() == null) break;
                dropped++;
                afterDrop = true;
            }
            if (afterDrop) {
                while (queue.size() > LOW_BLOCKS) {
                    if (queue.poll() == null) break;
                    dropped++;
                }
                // Forces a fade-in on the block that follows the cut.
                lastWriteAt = 0;
            }
            // A write coming later than GAP_MS after the last one is a real gap:
            // fade the block in so the cut doesn't click.
            if (lastWriteAt == 0 || SystemClock.elapsedRealtime() - lastWriteAt > GAP_MS) {
                block = fade(block, true);
            }
            int off = 0;
            try {
                while (off < block.length && running) {
                    int wrote = t.write(block, off, block.length - off);
                    // A zero or negative error return abandons the rest of this block.
                    if (wrote <= 0) break;
                    off += wrote;
                }
            } catch (Throwable ignored) {
                break; // track released under us in stop()
            }
            // Counts only the bytes AudioTrack accepted, not the block length.
            written += off;
            lastPeak = peak(block);
            lastWriteAt = SystemClock.elapsedRealtime();
        }
    }

    /** Queue one PCM block; drops the OLDEST when the queue is full. */
    void feed(byte[] pcm) {
        if (!running || pcm == null || pcm.length == 0) return;
        // Drop-oldest keeps the newest audio. The second offer can still fail if the queue filled
        // again in between.
        if (!queue.offer(pcm)) {
            queue.poll();
            queue.offer(pcm);
        }
    }

    /** Max of |sample| over the PCM16LE block. */
    private static int peak(byte[] pcm) {
        int p = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // PCM16LE: masked low byte plus sign-extended high byte. -(-32768) = 32768 fits in an
            // int.
            int s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            if (s < 0) s = -s;
            if (s > p) p = s;
        }
        return p;
    }

    void stop() {
        running = false;
        Thread th = thread;
        thread = null;
        // Waits at most 600 ms, and never joins when stop() runs on the audio thread itself.
        if (th != null && th != Thread.currentThread()) {
            try { th.join(600); } catch (InterruptedException ignored) {}
        }
        queue.clear();
        AudioTrack t = track;
        track = null;
        if (t != null) {
            // Pause and flush before release discard audio still buffered in the track.
            try { t.pause(); } catch (Throwable ignored) {}
            try { t.flush(); } catch (Throwable ignored) {}
            try { t.release(); } catch (Throwable ignored) {}
        }
    }

    /** Linear fade-IN over the first samples of a block (ramp 0 → 1.0); works on a copy
     *  when {@code copy} is set, otherwise in place. */
    private static byte[] fade(byte[] pcm, boolean copy) {
        byte[] out = copy ? pcm.clone() : pcm;
        // Blocks shorter than 96 samples fade over their whole length.
        int n = Math.min(FADE_SAMPLES, out.length / 2);
        for (int i = 0; i < n; i++) {
            int lo = out[i * 2] & 0xFF;
            int s = (short) (lo | (out[i * 2 + 1] << 8));
            // Gain i/n, e.g. sample 48 of 96 is halved. Gain starts at 0 and ends at (n-1)/n.
            int v = s * i / n;
            out[i * 2] = (byte) (v & 0xFF);
            out[i * 2 + 1] = (byte) ((v >> 8) & 0xFF);
        }
        return out;
    }
}
