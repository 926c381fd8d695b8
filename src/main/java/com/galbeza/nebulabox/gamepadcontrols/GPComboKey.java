/*
 * Turns a JSON-described key into a touch listener that sends key press and release messages
 * through the shared NetMessager. In normal mode one touch presses and releases all mapped key
 * bytes together. In tile mode the view's width is split into equal tiles, one per mapped byte,
 * and sliding across them moves the single press from tile to tile. Sticky tile mode keeps the
 * tiles it touches held, releases one only when the finger slides back onto an already held tile,
 * and releases the rest on lift; lastTileId and hasPressedKeys carry this state between the events
 * of one gesture.
 */
package com.galbeza.nebulabox.gamepadcontrols;

import android.view.MotionEvent;
import android.view.View;

import com.galbeza.nebulabox.KEYtoDIKEY;
import com.galbeza.nebulabox.NetMessager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPComboKey extends GPControl implements View.OnTouchListener
{
    /**
     * First entry of Keys, kept unmapped; it is sent alongside the mapped bytes in every message.
     */
    public byte key;
    /**
     * Every entry of Keys, the first included, mapped through KEYtoDIKEY; its length is the tile
     * count in tile mode.
     */
    public byte[] dikeys;
    public String text;
    public boolean isTileMode;
    public boolean isSticky;

    /**
     * Mapped bytes held down in sticky mode, in press order; emptied on lift or cancel.
     */
    private ArrayList<Byte> hasPressedKeys = new ArrayList<Byte>();

    public GPComboKey(NetMessager netMessager, JSONObject data) throws JSONException
    {
        super(netMessager, data);

        JSONArray keys = data.getJSONArray("Keys");
        // An empty Keys array makes getInt(0) throw JSONException, so any control built here has
        // at least one mapped byte.
        this.key = (byte) keys.getInt(0);
        this.dikeys = new byte[keys.length()];
        for(int i=0; i<keys.length(); i++)
        {
            this.dikeys[i] = KEYtoDIKEY.getInst().get(keys.getInt(i)).byteValue();
        }
        this.text = data.getString("Text");
        if(data.has("IsDartle"))
        {
            data.getBoolean("IsDartle");
        }
        if(data.has("IsTileMode"))
        {
            // Both flags default to false when their field is absent; isSticky only matters when
            // isTileMode is set.
            this.isTileMode = data.getBoolean("IsTileMode");
        }
        if(data.has("IsSticky"))
        {
            this.isSticky = data.getBoolean("IsSticky");
        }
    }

    public void bindView(View view)
    {
        view.setOnTouchListener(this);
    }

    /**
     * getAction is compared unmasked, so secondary-pointer actions match no case and send nothing.
     * Returning true keeps the rest of the gesture coming to this listener.
     */
    public boolean onTouch(View v, MotionEvent me)
    {
        if(!this.isTileMode)
        {
            // normal key
            switch(me.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    netMessager.sendKeyPress(this.key, this.dikeys).flush();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cancel is handled like a lift so the keys are not left held when the gesture
                    // is taken away.
                    netMessager.sendKeyRelease(this.key, this.dikeys).flush();
                    break;
            }
        }
        else
        {
            // tile mode
            if(this.isSticky)
            {
                touchStickyWork(v, me);
            }
            else
            {
                touchTileModeWork(v, me);
            }
        }
        return true;
    }

    /**
     * Index of the tile currently pressed, or -1 when none; shared by both tile handlers.
     */
    private int lastTileId = -1;

    /**
     * Keeps at most one tile pressed at a time, moving the press as the finger crosses tile
     * borders.
     */
    private void touchTileModeWork(View v, MotionEvent me)
    {
        switch(me.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                float dx2 = me.getX();
                float dy2 = me.getY();
                // Tile width is the view width integer-divided by the tile count: width 300 with 3
                // tiles gives 100, so x 250 is tile 2; width 310 gives 103, so x 309 computes tile
                // 3 and the range check ignores it.
                int tile2 = (int)Math.floor(dx2 / (v.getWidth()/this.dikeys.length));
                if(tile2 >= 0 && tile2 < this.dikeys.length)
                {
                    this.lastTileId = tile2;
                    netMessager.sendKeyPress(this.key, this.dikeys[tile2]).flush();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = me.getX();
                float dy = me.getY();
                int tile = (int)Math.floor(dx / (v.getWidth()/this.dikeys.length));
                if(tile >= 0 && tile < this.dikeys.length)
                {
                    // Still on the same tile, so there is nothing to send.
                    if(this.lastTileId == tile) break;
                    if(this.lastTileId != -1)
                    {
                        // Release and press are only queued here; the single flush below sends
                        // both together.
                        netMessager.sendKeyRelease(key, this.dikeys[this.lastTileId]);
                    }
                    this.lastTileId = tile;
                    netMessager.sendKeyPress(this.key, this.dikeys[tile]);
                    netMessager.flush();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A touch that went down outside every tile never set lastTileId, so it releases
                // nothing.
                if(this.lastTileId != -1)
                {
                    netMessager.sendKeyRelease(key, this.dikeys[this.lastTileId]).flush();
                    this.lastTileId = -1;
                }
                break;
        }
    }

    /**
     * Presses each new tile the finger reaches and keeps it held; on lift one release message
     * carries every byte still held.
     */
    private void touchStickyWork(View v, MotionEvent me)
    {
        switch(me.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                float dx2 = me.getX();
                float dy2 = me.getY();
                int tile2 = (int)Math.floor(dx2 / (v.getWidth()/this.dikeys.length));
                if(tile2 >= 0 && tile2 < this.dikeys.length)
                {
                    this.lastTileId = tile2;
                    this.hasPressedKeys.add(this.dikeys[tile2]);
                    netMessager.sendKeyPress(this.key, this.dikeys[tile2]).flush();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = me.getX();
                float dy = me.getY();
                int tile = (int)Math.floor(dx / (v.getWidth()/this.dikeys.length));
                if(tile < 0 || tile >= this.dikeys.length) break;
                // Held state is tracked by mapped byte, not by tile index, so two tiles sharing a
                // byte count as one.
                if(!this.hasPressedKeys.contains(this.dikeys[tile]))
                {
                    this.lastTileId = tile;
                    this.hasPressedKeys.add(this.dikeys[tile]);
                    netMessager.sendKeyPress(this.key, this.dikeys[tile]).flush();
                    break;
                }
                if(this.lastTileId != -1 && tile != this.lastTileId)
                {
                    // Sliding back onto a held tile releases the tile just left.
                    if(!this.hasPressedKeys.contains(this.dikeys[this.lastTileId])) break;
                    // Byte.valueOf selects remove(Object); a plain byte would widen to int and
                    // call remove(index) instead.
                    this.hasPressedKeys.remove(Byte.valueOf(this.dikeys[this.lastTileId]));
                    netMessager.sendKeyRelease(key, this.dikeys[this.lastTileId]).flush();
                    this.lastTileId = tile;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                this.lastTileId = -1;
                // Nothing is held, so no release is sent.
                if(this.hasPressedKeys.size() == 0) break;
                byte[] tmpKeys = new byte[this.hasPressedKeys.size()];
                for(int i=0; i<tmpKeys.length; i++)
                    tmpKeys[i] = this.hasPressedKeys.get(i);
                // After touching tiles 0 and then 2 without sliding back, this one release carries
                // both of their bytes, in press order.
                netMessager.sendKeyRelease(key, tmpKeys).flush();
                this.hasPressedKeys.clear();
                break;
        }
    }
}
