/*
 * Decodes a stream of numbered H.264 or HEVC frames onto a Surface with MediaCodec, using one
 * daemon thread to feed the decoder and another to drain it. addRawFrame pushes frames into a
 * bounded queue. The decode thread sorts them by id, passes on only the next consecutive ids and
 * requeues the rest, and when decoding stalls it skips ahead and requests an IDR frame. The render
 * thread shows only the newest decoded frame and reports size changes to the listener. Nothing is
 * decoded until start creates the codec and threads; stop halts both threads but keeps the codec,
 * and dispose releases the codec once.
 */
package com.galbeza.nebulabox;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.galbeza.nebulabox.streamingclient.BaseStreamingSession;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoRenderer {
    private int videoWidth;
    private int videoHeight;
    private MediaCodec mediaCodec;
    private String codecMime;
    BaseStreamingSession session;
    private SizeChangedListener _sizeChangedListener = null;
    private NeedIdrFrameListener _needIdrFrameListener = null;
    public void setSizeChangedListener(SizeChangedListener listener){
        _sizeChangedListener = listener;
    }
    /**
     * Makes the codec teardown in dispose run only once.
     */
    private volatile boolean disposed = false;
    public interface SizeChangedListener {
        void onSizeChanged(int width, int height);
    }
    public interface NeedIdrFrameListener {
        void onNeedIdrFrame();
    }
    VideoRenderer(BaseStreamingSession session)
    {
        this.session = session;
    }
    public int getVideoWidth(){
        return videoWidth;
    }
    public int getVideoHeight(){
        return videoHeight;
    }

    /**
     * Cleared by stop and dispose; both worker loops check it on every pass.
     */
    private volatile boolean running = true;

    Thread thread_decode;
    Thread thread_render;
    private final ConcurrentLinkedQueue<RawFrameHolder> frameQueue = new ConcurrentLinkedQueue<>();
    /**
     * Orders frames by id so that a drained batch can be sorted. The data array is kept by
     * reference, not copied.
     */
    private static class RawFrameHolder implements Comparable<RawFrameHolder> {
        public int frameId;
        public byte[] data;
        public int length;
        public RawFrameHolder(int frameId, byte[] data, int length) {
            this.frameId = frameId;
            this.data = data;
            this.length = length;
        }

        @Override
        public int compareTo(RawFrameHolder o) {
            return Integer.compare(this.frameId, o.frameId);
        }
    }

    /**
     * Drops the queue head when more than 50 entries are waiting, so this path alone never grows
     * the queue beyond 51. The caller's array is stored as it is.
     */
    public void addRawFrame(int frameId, byte[] data, int length) {
        if (frameQueue.size() > 50)
            frameQueue.poll();
        frameQueue.add(new RawFrameHolder(frameId, data, length));
    }


    /**
     * Stall bookkeeping: the start of the current 6-second window, the number of skips counted,
     * and the time of the last decoded frame, which stays 0 until the first decode.
     */
    long recordDecodedStandstillStartTime = 0;
    int decodedStandstillCount = 0;
    long lastDecodedFrameTime = 0;
    /**
     * Id of the last frame handed to the decoder; -1 means none yet, so the first frame is
     * accepted whatever its id.
     */
    public volatile int lastDequeueFrameId = -1;
    Runnable decode_run = ()->{
        while (running && !Thread.currentThread().isInterrupted()) {
            try {
                decodeFrame();
            } catch (Exception e) {
                Log.w("decode", e.toString());
            }
        }
    };
    private void decodeFrame() {
        // Snapshots the queue by polling as many entries as it holds at this moment, then sorts
        // them by id.
        RawFrameHolder[] frames = new RawFrameHolder[frameQueue.size()];
        for(int i = 0; i < frames.length; i++) {
            frames[i] = frameQueue.poll();
        }
        Arrays.sort(frames);
        int startId = 0;
        // With a backlog of 50 or more, a gap before the lowest queued id is abandoned. For
        // example, if the last id was 100 and the lowest queued id is 120, the expected id becomes
        // 119, so 120 decodes next.
        if (frames.length >= 50 && lastDequeueFrameId < frames[0].frameId - 1)
            lastDequeueFrameId = frames[0].frameId - 1;

        long currentMillis = System.currentTimeMillis();
        // Once a 6-second window has passed, more than three skips lower the bitrate through the
        // session, reset the count and push the next window start 2 seconds later. With three or
        // fewer skips, the count carries over.
        if (currentMillis - recordDecodedStandstillStartTime > 6000) {
            recordDecodedStandstillStartTime = currentMillis;
            if (decodedStandstillCount > 3) { //6秒放弃3次
                recordDecodedStandstillStartTime += 2000;
                decodedStandstillCount = 0;
                session.sendBitRateChanged(0,255);
            }
        }
        // After more than 200 ms without a decoded frame, decoding restarts at the first queued
        // frame whose id is not below the last one. An IDR frame is requested, the expected id is
        // set just before that frame, and one skip is counted. Frames sorted ahead of it are
        // dropped rather than requeued.
        if (lastDecodedFrameTime != 0 && currentMillis - lastDecodedFrameTime > 200) { //距离上次超过200毫秒
            for (int i = 0; i < frames.length; i++) {
                if (frames[i].frameId < lastDequeueFrameId) {
                    continue;
                }
                if (_needIdrFrameListener != null) {
                    _needIdrFrameListener.onNeedIdrFrame();
                }
                lastDequeueFrameId = frames[i].frameId - 1;
                startId = i;
                decodedStandstillCount++;
                break;
            }
        }

        // Feeds consecutive ids only. With the last id at 10 and sorted ids 11, 12, 14 and 15,
        // frames 11 and 12 are decoded, while 14 and 15 go back into the queue to wait for 13 or a
        // skip.
        for (int i = startId; i < frames.length; i++) {
            if (frames[i].frameId == lastDequeueFrameId+1 || lastDequeueFrameId == -1) {
                lastDequeueFrameId = frames[i].frameId;
                decodeFrame2(frames[i]);
                lastDecodedFrameTime = System.currentTimeMillis();
            } else {
                frameQueue.addAll(Arrays.asList(frames).subList(i, frames.length));
                break;
            }
        }
    }

    private void decodeFrame2(RawFrameHolder frame) {
        int inputBufferId = -1;
        try {
            // Waits for an input buffer in tries of 50 ms and gives up only if running is cleared.
            while (inputBufferId < 0 && running) {
                inputBufferId = mediaCodec.dequeueInputBuffer(50000);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any decoder failure asks the listener, when one is set, for an IDR frame so that
            // decoding can start again from a key frame.
            if (_needIdrFrameListener != null) {
                _needIdrFrameListener.onNeedIdrFrame();
            }
            return;
        }
        // stopped before an input buffer became available
        if (inputBufferId < 0)
            return;
        // From Lollipop on, input buffers are fetched by index; before that, they come from the
        // buffer array.
        ByteBuffer inputBuffer;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            inputBuffer = mediaCodec.getInputBuffer(inputBufferId);
        else
            inputBuffer = mediaCodec.getInputBuffers()[inputBufferId];
        if (inputBuffer == null) {
            if (_needIdrFrameListener != null) {
                _needIdrFrameListener.onNeedIdrFrame();
            }
            return;
        }
        inputBuffer.put(frame.data, 0, frame.length);
        try {
            // The presentation time is frameId times 7000 microseconds, so frame 10 is stamped at
            // 70 ms.
            mediaCodec.queueInputBuffer(inputBufferId, 0, frame.length, frame.frameId * 7000L, 0);
        } catch (Exception e) {
            e.printStackTrace();
            if (_needIdrFrameListener != null) {
                _needIdrFrameListener.onNeedIdrFrame();
            }
        }
    }

    Runnable render_run = ()->{
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running && !Thread.currentThread().isInterrupted()) {
            try {
                // Waits up to 50 ms for a decoded buffer.
                int outputBufferId = mediaCodec.dequeueOutputBuffer(info, 50000);
                if (outputBufferId >= 0) { //渲染的太慢了，干脆直接取最新的，前面的全部丢弃
                    while (true) {
                        int outputBufferId2 = mediaCodec.dequeueOutputBuffer(info, 0);
                        if (outputBufferId2 >= 0) {
                            mediaCodec.releaseOutputBuffer(outputBufferId, false);
                            outputBufferId = outputBufferId2;
                        } else break;
                    }
                    // Only the newest buffer reaches the Surface, and only if it holds data.
                    mediaCodec.releaseOutputBuffer(outputBufferId, info.size != 0);
                } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoded size is read back here, and the listener is told, on this render
                    // thread, only when the size differs from the stored one.
                    MediaFormat format = mediaCodec.getOutputFormat();
                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if ((videoWidth != width || videoHeight != height))  {
                        videoWidth = width;
                        videoHeight = height;
                        if (_sizeChangedListener != null)
                            _sizeChangedListener.onSizeChanged(videoWidth, videoHeight);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * A zero width or height keeps the previous value. A thread is created only when its field is
     * null or the thread has ended. Only an IOException from codec creation is caught, and it
     * returns without starting any threads.
     */
    public void start(SurfaceHolder holder, boolean isHevc, int width, int height) {
        if (width != 0)
            videoWidth = width;
        if (height != 0)
            videoHeight = height;

        String mime = isHevc ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;

        try {
            // An existing codec is reset and reconfigured rather than recreated, unless it was made
            // for the other type.
            if (mediaCodec != null && !mime.equals(codecMime)) {
                mediaCodec.release();
                mediaCodec = null;
            }
            if (mediaCodec != null)
                mediaCodec.reset();
            else
                mediaCodec = MediaCodec.createDecoderByType(mime);
            codecMime = mime;

            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, videoWidth, videoHeight);
            mediaCodec.configure(mediaFormat, holder.getSurface(), null, 0);
            mediaCodec.start();
        } catch (IOException e) {
            return;
        }
        // Re-arms the worker loops after a stop.
        running = true;
        if (thread_decode == null || !thread_decode.isAlive()) {
            thread_decode = new Thread(decode_run);
            thread_decode.setDaemon(true);
            thread_decode.start();
        }
        if (thread_render == null || !thread_render.isAlive()) {
            thread_render = new Thread(render_run);
            thread_render.setDaemon(true);
            thread_render.start();
        }
    }

    /**
     * Only clears running and interrupts the threads. The codec stays configured, and the next
     * start resets it, or replaces it if the type changed.
     */
    public void stop() {
        running = false;
        if (thread_decode != null) {
            thread_decode.interrupt();
            thread_decode = null;
        }
        if (thread_render != null) {
            thread_render.interrupt();
            thread_render = null;
        }
    }

    /**
     * Stops and releases the codec once. Clearing running makes both loops end at their next
     * check, and the thread fields are left as they are.
     */
    public void dispose() {
        if (disposed)
            return;
        disposed = true;
        running = false;
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaCodec.release();
            mediaCodec = null;
        }
    }

}
