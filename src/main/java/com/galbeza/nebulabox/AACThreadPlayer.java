/*
 * Decodes a stream of AAC frames to PCM and plays it on a dedicated thread. decode() runs on the
 * caller's thread and only copies frames into a bounded queue. run() owns the codec and the
 * AudioTrack: it builds the codec from the first frame and the track from the first decoded PCM.
 * start() must come before decode(), since frames handed over while not running are thrown away,
 * and the thread releases both objects itself as it ends.
 */
package com.galbeza.nebulabox;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the session's AAC audio: decode() queues a copy of each frame (the caller reuses its
 * buffers), and a thread of its own decodes the frames with MediaCodec and writes the PCM to an
 * AudioTrack. ADTS frames give the codec its sample rate and channels; frames without an ADTS
 * header are taken as raw AAC-LC, 48 kHz stereo. When the queue is full, frames are dropped.
 */
public class AACThreadPlayer {
    private static final String TAG = "AACThreadPlayer";
    /**
     * Indexed by the ADTS sampling-frequency index, so index 3 is 48000, the raw-frame default; an
     * index of 13 or more throws, and run() then logs the exception and ends playback.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Holds at most 64 frames; offer() returns false once it is full, so the newest frame is the
     * one lost.
     */
    private final ArrayBlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(64);
    private volatile boolean running = false;
    private Thread thread;
    private MediaCodec codec;
    private AudioTrack audioTrack;
    private int sampleRate = 48000;
    private int channelCount = 2;

    public void start() {
        // A second start() while the thread reference is set does nothing; close() clears the
        // reference, so the player can be started again.
        if (thread != null) return;
        running = true;
        thread = new Thread(this::run, TAG);
        thread.start();
    }

    public void decode(byte[] data, int length) {
        if (running) {
            // Copies exactly length bytes because the caller reuses its buffer; a length beyond
            // data.length is padded with zeros.
            frames.offer(Arrays.copyOf(data, length));
        }
    }

    /** Stops the thread, which releases the codec and the AudioTrack as it ends. */
    public void close() {
        running = false;
        if (thread != null) {
            // The interrupt makes the poll in run() throw InterruptedException, so the loop ends
            // at once instead of after its 20 ms timeout.
            thread.interrupt();
            try {
                // Waits at most 500 ms; if the thread is still inside a blocking AudioTrack write,
                // close() can return before the releases in run()'s finally have happened.
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (running) {
                byte[] frame = frames.poll(20, TimeUnit.MILLISECONDS);
                if (frame == null) continue;
                // ADTS is recognised by the 12-bit 0xFFF sync word plus a length beyond the 7-byte
                // header, e.g. a frame starting FF F1 is ADTS and one starting 21 is raw.
                boolean adts = frame.length > 7 && (frame[0] & 0xFF) == 0xFF && (frame[1] & 0xF0) == 0xF0;
                if (codec == null) codec = createCodec(frame, adts);
                // The protection-absent bit picks the header size: FF F1 has it set, so 7 bytes
                // are skipped; FF F0 carries a 2-byte CRC, so 9 bytes are skipped.
                int offset = adts ? ((frame[1] & 0x01) == 1 ? 7 : 9) : 0;
                int in = codec.dequeueInputBuffer(10000);
                // If no input buffer frees up within 10 ms the frame is dropped, but the output is
                // still drained below.
                if (in >= 0) {
                    ByteBuffer input = codec.getInputBuffer(in);
                    input.clear();
                    input.put(frame, offset, frame.length - offset);
                    codec.queueInputBuffer(in, 0, frame.length - offset, System.nanoTime() / 1000, 0);
                }
                int out;
                // Takes every ready output without waiting; other negative codes match neither
                // branch, and the loop simply asks again.
                while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = codec.getOutputFormat();
                        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        // Dropping the track makes the next PCM buffer build a new one with the
                        // updated rate and channel count.
                        releaseTrack();
                    } else if (out >= 0) {
                        ByteBuffer pcm = codec.getOutputBuffer(out);
                        if (info.size > 0 && pcm != null) {
                            if (audioTrack == null) audioTrack = createTrack();
                            pcm.position(info.offset);
                            pcm.limit(info.offset + info.size);
                            audioTrack.write(pcm, info.size, AudioTrack.WRITE_BLOCKING);
                        }
                        codec.releaseOutputBuffer(out, false);
                    }
                }
            }
        } catch (InterruptedException e) {
            // closed
        } catch (Exception e) {
            Log.e(TAG, "audio stopped", e);
        } finally {
            running = false;
            if (codec != null) {
                codec.release(); // release also stops it
                codec = null;
            }
            releaseTrack();
        }
    }

    private MediaCodec createCodec(byte[] frame, boolean adts) throws Exception {
        int profile = 2, freqIndex = 3;
        if (adts) {
            // ADTS stores the audio object type minus one in its top two bits, hence the + 1: the
            // bits 01 give object type 2, AAC-LC.
            profile = ((frame[2] & 0xC0) >> 6) + 1;
            freqIndex = (frame[2] & 0x3C) >> 2;
            sampleRate = SAMPLE_RATES[freqIndex];
            channelCount = ((frame[2] & 0x01) << 2) | ((frame[3] & 0xC0) >> 6);
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        // AudioSpecificConfig: 5 bits object type, 4 bits sampling frequency index, 4 bits channels.
        byte[] csd = {(byte) ((profile << 3) | (freqIndex >> 1)), (byte) (((freqIndex & 1) << 7) | (channelCount << 3))};
        // With the raw defaults (object type 2, index 3, 2 channels) the two bytes are 2<<3 | 3>>1
        // = 17 (0x11) and (3&1)<<7 | 2<<3 = 144 (0x90).
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
        MediaCodec c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        c.configure(format, null, null, 0);
        c.start();
        return c;
    }

    private AudioTrack createTrack() {
        int channelMask = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is twice the device minimum, or 8192 bytes when that minimum is below 4096;
        // any channel count other than 1 gets the stereo mask.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096) * 2, AudioTrack.MODE_STREAM);
        track.play();
        return track;
    }

    private void releaseTrack() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
