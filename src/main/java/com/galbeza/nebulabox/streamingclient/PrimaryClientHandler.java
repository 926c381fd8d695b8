/*
 * Handles every message arriving on one streaming connection. The first two bytes of each message
 * are a type code, and the rest of the body is read according to that code. The result goes to the
 * owning BaseClient, to its player activity or to its session. When the channel becomes active,
 * the client gets the channel. When it goes inactive, the disconnected callback runs and a
 * reconnect is scheduled. Work that touches views is posted with runOnUiThread, because Netty
 * calls these methods on its event-loop thread. Audio payloads are copied into a ring of 28
 * reusable byte arrays.
 */
package com.galbeza.nebulabox.streamingclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.nio.charset.StandardCharsets;

public class PrimaryClientHandler extends SimpleChannelInboundHandler<Object> {
    public BaseClient client;
    /**
     * Ring of 28 audio buffers, each starting at 256 bytes. A slot is replaced by a larger array
     * when a frame does not fit, and it never shrinks. The array given to addAudioFrame is written
     * over 28 audio messages later, when the index comes back to that slot.
     */
    private byte[][] audioFramesBuffer = new byte[28][256];
    /**
     * Next ring slot to fill, kept in the range 0 to 27.
     */
    private int cyclicAudioFrameIndex;

    PrimaryClientHandler(BaseClient client) {
        this.client = client;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        Log.d("Player", "连接成功");
        // Hands over the live channel so the client can send its first request. SubClient and
        // TransitClient override linkedChannelActive to send different logins.
        client.linkedChannelActive(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        Log.d("streaming ClientHandler", "channelInactive");
        // The callback runs before the reconnect is scheduled, so listeners learn of the drop
        // first.
        if (client.disconnected != null)
            client.disconnected.run();
        client.reConnect(500, 999);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object obj) throws Exception
    {
        // A WebSocket frame carries its payload in content(). Any other object is cast to ByteBuf,
        // so an object that is neither throws ClassCastException.
        ByteBuf msg = obj instanceof WebSocketFrame ? ((WebSocketFrame) obj).content() : (ByteBuf) obj;
        if (msg == null)
            return;
        // Big-endian 16-bit type code. Each case below reads the rest of the body in its own
        // layout.
        short type = msg.readShort();
        switch (type) {
            case 6:// 登录成功
                // Skips one boolean and one byte; all bytes after them are the UTF-8 play id.
                msg.readBoolean();
                msg.readByte();
                String playId = msg.readCharSequence(msg.readableBytes(), StandardCharsets.UTF_8).toString();
                client.fireLoginSuccessful(playId);
                client.player.startBeatPlayerPlayTime(playId);
                break;
            case 3:// 游戏进程退出了
            {
                // Any exception while building or showing the dialog is swallowed inside the UI
                // runnable. The OK button does nothing except close the dialog.
                client.player.runOnUiThread(() -> {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(client.player);
                        builder.setMessage("游戏进程退出了")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    } catch (Exception ex) {
                    }
                });
            }
            break;
            case 300://显示IAD
                client.player.runOnUiThread(() -> {
                    client.player.showIAD();
                });
                break;
            case 20:// 手柄布局参数
            {
                // The whole rest of the body is the layout text. It is read here, on the network
                // thread, before the buffer can be released.
                String padLayout = msg.readCharSequence(msg.readableBytes(), StandardCharsets.UTF_8).toString();
                client.player.runOnUiThread(() -> {
                    client.player.loadGamePad(padLayout);
                });
            }
            break;
            case 360://通知游戏录制
                client.player.showRecordGameUI();
                break;
            case 361://切换游戏录制状态
                int recordState = msg.readInt();
                client.player.setWorkerRecorderState(recordState);
                break;
            case 7:
                byte mode = msg.readByte();
                client.player.runOnUiThread(() -> {
                    client.player.setInputControlMode(mode);
                });
                break;
            case 110:// 音频流数据
            {
                int length = msg.readableBytes();
                // Worked example: a 300-byte frame landing on slot 5, which still holds 256 bytes,
                // replaces that slot with a 300-byte array. The length is passed separately
                // because a reused array can be longer than the data in it.
                byte[] frame = audioFramesBuffer[cyclicAudioFrameIndex];
                if (frame.length < length) {
                    audioFramesBuffer[cyclicAudioFrameIndex] = new byte[length];
                    frame = audioFramesBuffer[cyclicAudioFrameIndex];
                }
                msg.readBytes(frame, 0, length);
                client.player.addAudioFrame(frame, length);
                // The index wraps from 27 back to 0, so slots are reused in a fixed cycle.
                cyclicAudioFrameIndex++;
                if (cyclicAudioFrameIndex == audioFramesBuffer.length)
                    cyclicAudioFrameIndex = 0;
            }
            break;
            case 200:// 显示日志
            {
                String log = msg.readCharSequence(msg.readableBytes(), StandardCharsets.UTF_8).toString();
                client.player.runOnUiThread(() -> {
                    client.player.addLog(log);
                });
            }
            break;
            case 201:// 显示提示信息
            {
                // The body must contain at least one '#', and only the second field is shown. For
                // example, "x#Saved" shows "Saved".
                String[] info = msg.readCharSequence(msg.readableBytes(), StandardCharsets.UTF_8).toString().split("#");
                client.player.runOnUiThread(() -> {
                    Toast.makeText(client.player, info[1], Toast.LENGTH_LONG).show();
                });
            }
            break;
            case 49://画面尺寸
            {
                // Width and height are signed 16-bit values. One more byte follows them and is
                // skipped.
                short w = msg.readShort(), h = msg.readShort();
                msg.readByte();
                client.player.setSourceRenderSize(w, h);
            }
            break;
            case 104:// 分包数据
            case 105:
                // The flag is true only for type 105. The session reads the frame data from the
                // rest of the buffer.
                client.session.readFrame(msg, type == 105);
                break;
            case 50:// 分包尺寸
            {
                // Read as a signed short, so only sizes up to 32767 arrive as positive values.
                int size = msg.readShort();
                client.session.sectionMaxBytes = size;
            }
            break;
            case 12: {//音频编码参数
                // A 4-byte channel count, then the codec name as UTF-8 filling the rest of the
                // body.
                int channelCount = msg.readInt();
                String codecName = msg.readCharSequence(msg.readableBytes(), StandardCharsets.UTF_8).toString();
                client.player.startAudioPlayer(channelCount, codecName);
            }
            break;
            case 10: {//鼠标显示状态主动通知
                boolean visible = msg.readBoolean();
                client.player.setCursorVisible(visible);
            }
            break;
            case 11://视频编码信息
            {
                // A one-byte flag, then a 4-byte integer, in that order.
                boolean w264 = msg.readBoolean();
                int frq = msg.readInt();
                client.player.setVideoCodecInfo(w264, frq);
            }
            break;
            case 220:// 被踢出了
            {
                String reason = msg.readCharSequence(msg.readableBytes(), StandardCharsets.UTF_8).toString();
                client.player.runOnUiThread(() -> {
                    new AlertDialog.Builder(client.player)
                            .setMessage("您被踢出了服务器，理由是：" + reason)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismissing the dialog with OK closes the player activity.
                                    client.player.finish();
                                }
                            }).show();
                });
            }
            break;
            case -10:
                // Docking result. TransitClient answers by requesting the game, and
                // TransitSubClient answers by logging into a sub channel.
                client.onChannelDocked(ctx.channel());
                break;
            case -11:
                // A docking failure is only logged; the connection is left as it is.
                Log.d("streamingclient", "transit DockingFail");
                break;
            default:
                break;
        }
    }
}
