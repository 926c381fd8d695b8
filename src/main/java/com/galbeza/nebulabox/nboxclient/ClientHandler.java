/*
 * Acts as the last inbound stage of the Client pipeline: it reads a 16-bit command code from each
 * message and hands the decoded results to DispatchBoxActivity or PlayerActivity. Connecting
 * triggers quick login and then member login, and losing the connection asks Client to reconnect
 * after 200 ms with no cap on attempts. Results go through runOnUiThread because these callbacks
 * run on the Netty event loop thread. Every value is decoded before posting, because the buffer is
 * released when channelRead0 returns. Command 101 carries text messages that givePlayerNodeMessage
 * routes.
 */
package com.galbeza.nebulabox.nboxclient;

import android.content.Intent;
import android.util.Log;

import com.galbeza.nebulabox.IPEndPoint;
import com.galbeza.nebulabox.PlayerActivity;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientHandler extends SimpleChannelInboundHandler<Object> {
    public Client client;
    ClientHandler(Client client) {
        this.client = client;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        client.quickLogin();
        client.memberLogin();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        Log.d("nboxclienthandler", "channelInactive");
        // Runs for every disconnect, including the one that follows exceptionCaught closing the
        // channel. Client ignores it after close and while a reconnect loop is running.
        client.reConnect(200, -1);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object msg) throws Exception {
        ByteBuf recvBuf;
        // Accepts both frames and raw buffers. Either way the payload starts with the command
        // short.
        if (msg instanceof WebSocketFrame) {
            recvBuf = ((WebSocketFrame) msg).content();
        } else {
            recvBuf = (ByteBuf) msg;
        }
        if (recvBuf == null) return;
        // readShort advances the reader, so each case reads only its own payload. Codes not listed
        // here are ignored.
        int cmd = recvBuf.readShort();
        switch (cmd) {
            case 0: {
                // The ticket is the whole rest of the payload, read as UTF-8.
                String ticket = recvBuf.readCharSequence(recvBuf.readableBytes(), StandardCharsets.UTF_8).toString();
                client.setTicket(ticket);
                client.setLoginState(2);
                client.dispatchBox.runOnUiThread(() -> client.dispatchBox.loginCentreSuccess());
                break;
            }
            case 1: {
                short errorCode = recvBuf.readShort();
                // The -1 state also makes Client's reconnect loop stop without connecting.
                client.setLoginState(-1);
                client.dispatchBox.runOnUiThread(() -> client.dispatchBox.loginCentreFail(errorCode));
                break;
            }
            case 2: {
                long accountId = recvBuf.readLong();
                client.dispatchBox.runOnUiThread(() -> client.dispatchBox.setQuickRemoteSuccess(accountId));
                break;
            }
            case 4: {
                short errorCode = recvBuf.readShort();
                client.dispatchBox.runOnUiThread(() -> client.dispatchBox.setQuickRemoteError(errorCode));
                break;
            }
            case 12: {
                short errorCode = recvBuf.readShort();
                String message = recvBuf.readCharSequence(recvBuf.readableBytes(), StandardCharsets.UTF_8).toString();
                client.dispatchBox.runOnUiThread(() -> client.dispatchBox.onRunWorkerFail(errorCode, message));
                break;
            }

            case 13: {
                String workerDeviceId, workerQuickId, workerIpEndPoint, order, localServerAddress, workerPrivateAddr;
                int httpSrvPort;
                // Expects seven '#'-separated fields in a fixed order, so d#q#ip#o#ls#pa#8080
                // gives httpSrvPort 8080. Fewer fields or a non-numeric port throw, which ends in
                // exceptionCaught closing the channel.
                String[] s = recvBuf.readCharSequence(recvBuf.readableBytes(), StandardCharsets.UTF_8).toString().split("#");
                workerDeviceId = s[0];
                workerQuickId = s[1];
                workerIpEndPoint = s[2];
                order = s[3];
                localServerAddress = s[4];
                workerPrivateAddr = s[5];
                httpSrvPort = Integer.parseInt(s[6]);
                client.dispatchBox.runOnUiThread(() -> client.dispatchBox.playGame(order, workerPrivateAddr, workerQuickId, workerIpEndPoint, localServerAddress, workerDeviceId, httpSrvPort));
                break;
            }
            case 101: {
                givePlayerNodeMessage(recvBuf.readCharSequence(recvBuf.readableBytes(), StandardCharsets.UTF_8).toString());
                break;
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // super passes the cause on down the pipeline before the channel is closed. The close then
        // leads to channelInactive and a reconnect.
        super.exceptionCaught(ctx, cause);
        Log.d("nboxclienthandler", "exceptionCaught:" + cause.toString());
        ctx.close();
    }

    private void givePlayerNodeMessage(String message) {
        String cmd = null;
        String[] msgs = null;
        // Text wrapped in braces or brackets is parsed as JSON, and only its Command value is
        // read. Anything else is split on '#' with the command at index 1, as in x#backConnFail.
        if ((message.startsWith("{") && message.endsWith("}")
                || (message.startsWith("[") && message.endsWith("]")))) {
            try {
                JSONObject obj = new JSONObject(message);
                cmd = obj.getString("Command");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        } else {
            msgs = message.split("#");
            cmd = msgs[1];
        }
        // msgs is null for JSON messages, so this branch needs the '#' form: index 2 is the
        // endpoint, 3 the player socket id and 4 the worker socket id.
        if (cmd.equals("WorkerReadyPassTransfer") && msgs != null) {
            IPEndPoint workerPassServer = IPEndPoint.parse(msgs[2]);
            String playerSocketId = msgs[3];
            String workerSocketId = msgs[4];
            // An open, unfinished player screen takes the new worker socket id directly. Otherwise
            // the dispatch screen starts a transit connection.
            if (PlayerActivity.getCurrent() != null && !PlayerActivity.getCurrent().isFinishing()) {
                PlayerActivity.getCurrent().addSubChannel(workerSocketId);
            } else {
                client.dispatchBox.runOnUiThread(() -> client.dispatchBox.useNetTransit(workerPassServer, playerSocketId, workerSocketId));
            }
        } else if (cmd.equals("UnsetTransfers") || cmd.equals("TransferNotFound") || cmd.equals("StartTransferFail")) {
            // All three failure commands show the same message.
            client.dispatchBox.runOnUiThread(() -> client.dispatchBox.showConnectionFail("所有方法都试了，真的无法连接服务器了:("));
        } else if (cmd.equals("backConnFail")) {
            // Acts only when a player screen exists. Its intent's worker device id and order id
            // are read before finishing the screen is posted, and both are then passed to the
            // dispatch screen.
            if (PlayerActivity.getCurrent() != null) {
                Intent intent = PlayerActivity.getCurrent().getIntent();
                String workerDeviceId = intent.getStringExtra("workerDeviceId");
                String orderId = intent.getStringExtra("orderId");
                PlayerActivity.getCurrent().runOnUiThread(() -> PlayerActivity.getCurrent().finish());
                client.dispatchBox.runOnUiThread(() -> client.dispatchBox.threeConnectionFailure(workerDeviceId, orderId));
            }
        }
    }
}
