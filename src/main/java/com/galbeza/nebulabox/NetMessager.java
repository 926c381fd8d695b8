/*
 * Turns Android key, gamepad and mouse input into binary Netty packets on the streaming session's
 * channel. Each packet starts with a 2-byte code. Many inputs are sent twice: once in a simple
 * form (201/202 keys, 210–220 mouse) and once as 12-byte records of three ints under codes 198,
 * 199 or 200. Most methods only write to the channel and do not flush, so callers must call flush;
 * sendKeyCode does this itself. Every sender does nothing when the session is inactive. The client
 * must be set before any send.
 */
package com.galbeza.nebulabox;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galbeza.nebulabox.streamingclient.BaseStreamingSession;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.util.HashMap;
import java.util.Map;

public class NetMessager {
    private BaseStreamingSession client;


    public BaseStreamingSession getNetClient() {
        return client;
    }

    public void setNetClient(BaseStreamingSession client) {
        this.client = client;
    }

    public NetMessager(Handler handler) {
        this.handler = handler;
    }

    /**
     * Maps an unsigned key code to a second code that is sent as a modifier byte and as a type-200
     * record.
     */
    private KEYtoDIKEY key2dikey = KEYtoDIKEY.getInst();
    /**
     * This private flag is never changed in this class, so sendKeyCode always takes the
     * delayed-release path.
     */
    private boolean isDelayKeyUp = true;
    private Handler handler;

    public Channel sendKeyPress(byte keyCode) {
        byte dikeyCode;
        try {
            // The key code is masked to 0–255 before lookup. Any failed lookup yields 0, and 0
            // modifiers are left out of every packet.
            dikeyCode = key2dikey.get(keyCode & 0xff).byteValue();
        } catch (Exception e) {
            dikeyCode = 0;
        }
        return sendKeyPress(keyCode, dikeyCode);
    }

    /**
     * Packet 201 holds the key byte followed by each non-zero modifier byte. sendKeyPress2 then
     * adds the matching press records, and both writes stay unflushed.
     */
    public Channel sendKeyPress(byte keyCode, byte... modifiers) {
        if (!client.isActive()) {
            // Even when the session is inactive, the channel is returned, so chained calls such as
            // flush still have a target.
            return client.getChannel();
        } else {
            ByteBuf msg = Unpooled.buffer();
            msg.writeShort(201);//键盘按下消息
            msg.writeByte(keyCode);//键值
            for (byte modifier : modifiers) {
                if (modifier != 0) {
                    msg.writeByte(modifier);
                }
            }
            client.getChannel().write(msg);
            sendKeyPress2(modifiers);
            return client.getChannel();
        }
    }

    /**
     * Writes one record per non-zero modifier: the code, 128 for pressed, then 0. If every
     * modifier is 0, only the 2-byte header is sent.
     */
    private void sendKeyPress2(byte... modifiers) {
        if (!client.isActive()) {
            return;
        }
        ByteBuf msg = Unpooled.buffer();
        msg.writeShort(200);//手柄按键消息
        for (byte modifier : modifiers) {
            if (modifier != 0) {
                msg.writeInt(modifier & 0xff);
                msg.writeInt(128);
                msg.writeInt(0);
            }
        }
        client.getChannel().write(msg);
    }

    public Channel sendKeyCode(byte keyCode) {
        if (!client.isActive()) {
            return client.getChannel();
        } else {
            sendKeyPress(keyCode);
            if (!isDelayKeyUp) {//如果是立即发送keyRelease消息
                sendKeyRelease(keyCode);
            } else {
                // The press is flushed now, and the release is written and flushed on the handler
                // 90 ms later, so the remote side sees the key held briefly.
                client.getChannel().flush();
                handler.postDelayed(() -> sendKeyRelease(keyCode).flush(), 90);
            }

            return client.getChannel();
        }
    }

    public Channel sendKeyCode(byte keyCode, byte... modifiers) {
        if (!client.isActive()) {
            return client.getChannel();
        } else {
            sendKeyPress(keyCode, modifiers);
            if (!isDelayKeyUp) {//如果是立即发送keyRelease消息
                sendKeyRelease(keyCode, modifiers);
            } else {
                client.getChannel().flush();
                handler.postDelayed(() -> sendKeyRelease(keyCode, modifiers).flush(), 90);
            }

            return client.getChannel();
        }
    }

    public Channel sendKeyRelease(byte keyCode) {
        if (!client.isActive()) {
            return client.getChannel();
        }
        byte dikeyCode;
        try {
            dikeyCode = key2dikey.get(keyCode & 0xff).byteValue();
        } catch (Exception e) {
            dikeyCode = 0;
        }
        return sendKeyRelease(keyCode, dikeyCode);
    }

    /**
     * Mirrors the press packet with code 202, and sendKeyRelease2 sends the same records with
     * state 0.
     */
    public Channel sendKeyRelease(byte keyCode, byte... modifiers) {
        if (!client.isActive()) {
            return client.getChannel();
        } else {
            ByteBuf msg = Unpooled.buffer();
            msg.writeShort(202);//键盘释放消息
            msg.writeByte(keyCode);
            for (byte modifier : modifiers) {
                if (modifier != 0) {
                    msg.writeByte(modifier);
                }
            }
            client.getChannel().write(msg);
            sendKeyRelease2(modifiers);
            return client.getChannel();
        }
    }

    public void sendKeyRelease2(byte... modifiers) {
        if (!client.isActive()) {
            return;
        }
        ByteBuf msg = Unpooled.buffer();
        msg.writeShort(200);//手柄按键消息
        for (byte modifier : modifiers) {
            if (modifier != 0) {
                msg.writeInt(modifier & 0xff);
                msg.writeInt(0);
                msg.writeInt(0);
            }
        }
        client.getChannel().write(msg);
    }

    /**
     * Each known axis is written as a record of slot index, scaled value and 0. Other axes are
     * skipped. The value is scaled by Short.MAX_VALUE, so 0.5 becomes 16383 and -1.0 becomes
     * -32767.
     */
    public void sendJoystickMove2(HashMap<Integer, Float> p2axisMap) {
        if (!client.isActive()) {
            return;
        }
        ByteBuf msg = Unpooled.buffer();
        msg.writeShort(198);
        for (Map.Entry<Integer, Float> entry : p2axisMap.entrySet()) {
            int index, state;
            switch (entry.getKey()) {
                default:
                    continue;
                case MotionEvent.AXIS_X:
                    index = 0; //X
                    break;
                case MotionEvent.AXIS_Y:
                    index = 4; //Y
                    break;
                case MotionEvent.AXIS_Z:
                    index = 8; //Z
                    break;
                case MotionEvent.AXIS_RX:
                    index = 12; //Rx
                    break;
                case MotionEvent.AXIS_RY:
                    index = 16; //Ry
                    break;
                case MotionEvent.AXIS_RZ:
                    index = 20; //Rz
                    break;
            }
            state = (int) (entry.getValue() * Short.MAX_VALUE);
            msg.writeInt(index);
            msg.writeInt(state);
            msg.writeInt(0);
        }
        client.getChannel().write(msg);
    }

    /**
     * Buttons map to fixed slot indexes and pass buttonState through. D-pad keys share slot 32: a
     * state of exactly 128 sends that direction's angle (right is 9000), and any other state sends
     * -1. Unlisted buttons send nothing.
     */
    public void sendJoystickButton2(int buttonID, int buttonState) {
        if (!client.isActive()) {
            return;
        }
        int index, state;
        switch (buttonID) {
            case KeyEvent.KEYCODE_BUTTON_A:
                index = 48;
                state = buttonState;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                index = 49;
                state = buttonState;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                index = 51;
                state = buttonState;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                index = 52;
                state = buttonState;
                break;
            // D-pad is sent as POV hat angle, -1 when released
            case KeyEvent.KEYCODE_DPAD_UP:
                index = 32;
                state = buttonState == 128 ? 0 : -1;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                index = 32;
                state = buttonState == 128 ? 18000 : -1;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                index = 32;
                state = buttonState == 128 ? 27000 : -1;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                index = 32;
                state = buttonState == 128 ? 9000 : -1;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                index = 54;
                state = buttonState;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                index = 55;
                state = buttonState;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                index = 56;
                state = buttonState;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                index = 57;
                state = buttonState;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                index = 61;
                state = buttonState;
                break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                index = 62;
                state = buttonState;
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                index = 59;
                state = buttonState;
                break;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                index = 58;
                state = buttonState;
                break;
            default:
                return;
        }
        ByteBuf msg = Unpooled.buffer();
        msg.writeShort(198);
        msg.writeInt(index);
        msg.writeInt(state);
        msg.writeInt(0);
        client.getChannel().write(msg);
    }


    /**
     * The caller's button code is sent as the packet code. Codes 211–214 are also mirrored as
     * type-199 records: 211/212 are button 0 pressed/released, and 213/214 are button 1
     * pressed/released.
     */
    public void sendMouseButtonState(short button, short state, short focus) {
        if (!client.isActive()) {
            return;
        }
        ByteBuf msg = Unpooled.buffer();
        msg.writeShort(button);
        msg.writeShort(state);
        msg.writeShort(focus);//鼠标对焦位置
        client.getChannel().write(msg);

        if (button == 211) {
            sendMouseButton2(0, 128);
        } else if (button == 212) {
            sendMouseButton2(0, 0);
        } else if (button == 213) {
            sendMouseButton2(1, 128);
        } else if (button == 214) {
            sendMouseButton2(1, 0);
        }
    }

    //发送绝对鼠标移动消息
    public void sendMouseOffsetZ(int offsetX, int offsetY, int relative_z) {
        if (!client.isActive()) {
            return;
        }
        ByteBuf msg = Unpooled.buffer();
        // writeShort keeps only the low 16 bits, so offsets outside the short range wrap.
        msg.writeShort(217);
        msg.writeShort(offsetX);
        msg.writeShort(offsetY);
        msg.writeInt(relative_z);
        client.getChannel().write(msg);

    }

    //发送鼠标位置
    public void sendMouseMove(short newX, short newY) {
        if (!client.isActive()) {
            return;
        }
        ByteBuf msg = Unpooled.buffer();

        msg.writeShort(210);  //绝对位置消息编码
        msg.writeShort(newX); //x
        msg.writeShort(newY); //y
        // The two trailing zero bytes fill the state and wheel fields, so this packet never
        // reports a click.
        msg.writeByte(0);//鼠标状态
        msg.writeByte(0);//滚轮
        client.getChannel().write(msg);
    }


    //鼠标偏移消息
    public void sendMouseOffset(int offsetX, int offsetY, int isClick) {
        if (!client.isActive()) {
            return;
        }
        ByteBuf msg = Unpooled.buffer();
        msg.writeShort(220);
        msg.writeShort(offsetX);
        msg.writeShort(offsetY);
        msg.writeShort(isClick);//是否点击
        client.getChannel().write(msg);

        // Every relative move is also sent as a type-199 record pair.
        sendMouseOffset2(offsetX, offsetY);
    }

    public void sendMouseOffset2(int offsetX, int offsetY) {
        if (!client.isActive()) {
            return;
        }
        ByteBuf msg = Unpooled.buffer();
        // Two records follow: slot 0 with offsetX, then slot 4 with offsetY, each ending with 0.
        msg.writeShort(199);
        msg.writeInt(0);
        msg.writeInt(offsetX);
        msg.writeInt(0);
        msg.writeInt(4);
        msg.writeInt(offsetY);
        msg.writeInt(0);
        client.getChannel().write(msg);
    }

    //发送鼠标键盘状态
    public void sendMouseButton2(int buttonID/*0,1*/, int buttonState) {
        if (!client.isActive()) {
            return;
        }
        ByteBuf msg = Unpooled.buffer();
        msg.writeShort(199);
        // Button 0 goes to slot 12 and button 1 to slot 13.
        msg.writeInt(buttonID + 12);
        msg.writeInt(buttonState);
        msg.writeInt(0);

        client.getChannel().write(msg);
    }

    public void write(ByteBuf msg) {
        if (!client.isActive()) {
            return;
        }
        client.getChannel().write(msg);
    }

    /**
     * Sends everything the write-only methods above have queued on the channel.
     */
    public void flush() {
        if (!client.isActive()) {
            return;
        }
        client.getChannel().flush();
    }

}
