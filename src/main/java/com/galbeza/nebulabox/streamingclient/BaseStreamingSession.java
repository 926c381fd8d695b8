/*
 * Reassembles frames that arrive split into sections and sends control messages over the primary
 * client's channel. Network handlers pass each section to readFrame, which retains it and queues
 * it. A daemon thread, woken by the event, drains the queue, feeds each buffer to combineRawFrame
 * and releases it. combineRawFrame copies each section into a frame array taken from a 60-slot
 * ring and counts the bytes received, handing the array to the player once the count passes a
 * threshold.
 */
package com.galbeza.nebulabox.streamingclient;

import com.galbeza.nebulabox.ManualResetEvent;
import com.galbeza.nebulabox.PlayerActivity;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseStreamingSession {

    public BaseClient primary;
    public BaseClient.ReconnectingListener reconnecting;
    public Runnable disconnected;
    public int streamingConnectionMode = 0;
    /**
     * Each section carries at most this many payload bytes, and section i is copied to offset i *
     * 1488 of its frame array.
     */
    protected int sectionMaxBytes = 1488;
    /*
    Integer:fragmentId
    AtomicInteger:fragmentAlreadyBytes
    */
    private ConcurrentHashMap<Integer, AtomicInteger> recvFrameBytes = new ConcurrentHashMap<>();
    /**
     * The slot is fragmentId % 60, so frames 60 ids apart reuse the same array; 500000 bytes hold
     * up to 336 full sections.
     */
    private byte[][] frameDataBuffers = new byte[60][500000];
    private Thread readRawThread;
    private volatile boolean fragmentSplicing = true;
    private ConcurrentLinkedQueue<RawBufferHolder> rawBuffers = new ConcurrentLinkedQueue<>();
    private ManualResetEvent waitFrameFragment = new ManualResetEvent(false);
    protected PlayerActivity player;
    public Runnable reconnectionFailure;
    public Runnable reconnectionSuccess;
    protected String orderId;
    protected String cl_userId;
    protected String playId;

    public boolean start() {
        readRawFrameThreadStart();
        return true;
    }

    /**
     * Clearing the reference lets a later start create a new thread. Setting the event wakes the
     * old thread, which drains the queue once more and then leaves its loop.
     */
    public void close() {
        fragmentSplicing = false;
        readRawThread = null;
        waitFrameFragment.set();
    }

    private void readRawFrameThreadStart() {
        if (readRawThread != null) return;
        fragmentSplicing = true;
        readRawThread = new Thread(() -> {
            while (fragmentSplicing) {
                try {
                    // The timeout of 5 makes the loop recheck fragmentSplicing even when no
                    // section arrives.
                    waitFrameFragment.waitOne(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Resetting before the drain means a signal raised during the drain stays set and
                // wakes the next wait at once.
                waitFrameFragment.reset();
                RawBufferHolder holder;
                while ((holder = rawBuffers.poll()) != null) {
                    try {
                        combineRawFrame(holder.buffer, holder.isJpeg);
                    } catch (Exception ex) {
                        // malformed fragments are dropped
                    }
                    // Released even when combineRawFrame throws, which balances the retain in
                    // readFrame.
                    holder.buffer.release();
                }
            }
        });
        readRawThread.setDaemon(true);
        readRawThread.start();
    }

    public void readFrame(ByteBuf buf, boolean isJpeg) {
        // The retain keeps the buffer alive after the calling handler is done with it, until the
        // worker thread releases it.
        buf.retain();
        rawBuffers.offer(new RawBufferHolder(isJpeg, buf));
        waitFrameFragment.set();
    }

    private static final class RawBufferHolder {

        public RawBufferHolder(boolean isJpeg, ByteBuf buf) {
            this.isJpeg = isJpeg;
            this.buffer = buf;
        }

        public boolean isJpeg;
        public ByteBuf buffer;
    }

    public void combineRawFrame(ByteBuf buf, boolean isJpeg) {
        // The section header is a four-byte frame id, a two-byte section count and a two-byte
        // section index, followed by the payload.
        int fragmentId = buf.readInt();
        int totalSection = buf.readShort();
        short currentSection = buf.readShort();
        // A section of a frame older than the player's last dequeued one is dropped, along with
        // that frame's byte counter.
        if (fragmentId < player.getLastDequeueFrameId()) {
            recvFrameBytes.remove(fragmentId);
            return;
        }
        if (fragmentId < 0 || totalSection <= 0 || currentSection < 0 || currentSection >= totalSection
                || buf.readableBytes() > sectionMaxBytes) {
            return;
        }
        byte[] dataBuffer;
        dataBuffer = frameDataBuffers[fragmentId % frameDataBuffers.length];
        // For example, 400 sections need 400 * 1488 = 595200 bytes, more than 500000, so a larger
        // array replaces the slot and stays there for later frames.
        if (dataBuffer.length < totalSection * sectionMaxBytes) {
            dataBuffer = new byte[sectionMaxBytes * totalSection];
            frameDataBuffers[fragmentId % frameDataBuffers.length] = dataBuffer;
        }
        int dataLength = buf.readableBytes();
        buf.readBytes(dataBuffer, currentSection * sectionMaxBytes, dataLength);
        if (!recvFrameBytes.contains(fragmentId)) {
            recvFrameBytes.putIfAbsent(fragmentId, new AtomicInteger(0));
        }
        AtomicInteger alreadyBytes = recvFrameBytes.get(fragmentId);
        int total = alreadyBytes.addAndGet(dataLength);
        // With 3 sections the threshold is 2976. Two full sections reach exactly 2976 and do not
        // pass it; a 100-byte last section brings the total to 3076, which becomes the frame
        // length.
        if (total > (totalSection - 1) * sectionMaxBytes) {
            recvFrameBytes.remove(fragmentId);
            int framePayloadLength = total;
            // The player receives the slot's own array, which the frame 60 ids later writes into.
            player.setFrameData(fragmentId, dataBuffer, framePayloadLength, isJpeg);
        }

    }

    public boolean isActive() {
        BaseClient client = primary;
        if (client != null && client.getChannel() != null) {
            return primary.getChannel().isActive();
        }
        return false;
    }

    public Channel getChannel() {
        if (primary == null) return null;
        return primary.getChannel();
    }

    public void sendPlayerWindowClose() {
        if (!isActive()) return;
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(20);
        getChannel().writeAndFlush(buf);
    }

    public void sendPlayerPauseAndFlush() {
        if (!isActive()) return;
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(18);
        getChannel().writeAndFlush(buf);
    }

    public void sendPlayerResumeAndFlush() {
        if (!isActive()) return;
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(19);
        getChannel().writeAndFlush(buf);
    }

    public void sendStartRecording() {
        if (!isActive()) return;
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(300);
        getChannel().writeAndFlush(buf);
    }

    public void sendStopRecording() {
        if (!isActive()) return;
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(301);
        getChannel().writeAndFlush(buf);
    }

    /**
     * Each value is written as a single byte, so only its low eight bits are sent.
     */
    public void sendBitRateChanged(int videoBitRate, int maxFrameRate) {
        if (!isActive()) return;
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(60);
        buf.writeByte(videoBitRate);
        buf.writeByte(maxFrameRate);
        getChannel().writeAndFlush(buf);
    }

    public void sendMouseModeChanged(int targetMouseMode) {
        if (!isActive()) return;
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(61);
        buf.writeByte(targetMouseMode);
        getChannel().writeAndFlush(buf);
    }

    public void sendCommand(String command) {
        if (!isActive()) return;
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(11);
        buf.writeCharSequence(command, StandardCharsets.UTF_8);
        getChannel().writeAndFlush(buf);
    }
}
