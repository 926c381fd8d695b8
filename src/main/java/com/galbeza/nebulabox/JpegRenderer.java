/*
 * Decodes JPEG frames on a background daemon thread and shows them in a JpegImageView. Producers
 * call addRawFrame, which keeps the queue short by dropping older frames. start launches the
 * decode loop, which drains the queue and posts each decoded image to the view's UI thread. close
 * stops the loop, and the loop then releases the last shown image.
 */
package com.galbeza.nebulabox;

import java.util.concurrent.ConcurrentLinkedQueue;

import jpegkit.Jpeg;
import jpegkit.JpegImageView;

/**
 *
 * 类名称：JpegRenderer
 */

public class JpegRenderer {
    private static class RawFrameHolder {
        public RawFrameHolder(int frameId, byte[] data, int length) {
            this.data = data;
        }

        public byte[] data;
    }

    private ConcurrentLinkedQueue<RawFrameHolder> frameQueue = new ConcurrentLinkedQueue<>();
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int width;
    private int height;

    private JpegImageView imageView;

    public void setJpegImageView(JpegImageView imageView) {
        this.imageView = imageView;
    }

    public void addRawFrame(int frameId, byte[] data, int length) {
        // When two frames are already waiting, the oldest is dropped before the new one is added,
        // so the display favours recent frames over a complete sequence.
        if (frameQueue.size() >= 2) {
            frameQueue.poll();//丢弃前面的帧
        }
        frameQueue.add(new RawFrameHolder(frameId, data, length));
    }

    private void decodeFrame() {
        RawFrameHolder holder;
        // Drains every queued frame in one pass, and each frame updates width and height as soon
        // as it decodes.
        while ((holder = frameQueue.poll()) != null) {
            try {
                Jpeg jpeg = new Jpeg(holder.data);
                width = jpeg.getWidth();
                height = jpeg.getHeight();

                // draw loaded image on imageView; the image it showed before is released once replaced
                imageView.post(() -> {
                    imageView.setJpeg(jpeg);
                    if (lastJpeg != null) {
                        lastJpeg.release();
                    }
                    lastJpeg = jpeg;
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Thread thread_decode;
    volatile boolean running = false;
    public void start() {
        running = true;
        // A new thread is made only if none exists or the previous one has ended, so calling start
        // twice does not start a second loop.
        if (thread_decode == null || !thread_decode.isAlive()) {
            thread_decode = new Thread(decode_run);
            thread_decode.setDaemon(true);
            thread_decode.start();
        }
    }
    public void close() {
        // Only clears the flag, so the decode thread ends after its current pass and then frees
        // the last image itself.
        running = false;
    }

    private Jpeg lastJpeg = null;
    Runnable decode_run = () -> {
        // The loop polls without waiting, so it keeps spinning while the queue is empty until
        // close or an interrupt.
        while (running && !Thread.currentThread().isInterrupted()) {
            decodeFrame();
        }
        if (lastJpeg != null) {
            lastJpeg.release();
            lastJpeg = null;
        }
    };
}
