/*
 * Rebuilds the gamepad overlay from one JSON layout string. loadFromString clears the root while
 * keeping the touch window view, hands the whole layout to the touch pad, creates one view and one
 * GPControl per entry of Children, and sizes and places each view from the control's dp layout. It
 * then rebuilds the quick-key column from HaveInputButton and QuickKeys and hides that column's
 * parent when it ends up empty. Each control is stored as its view's tag and bound to that view,
 * so input on the view reaches the control and from there the shared NetMessager.
 */
package com.galbeza.nebulabox.gamepadcontrols;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbeza.nebulabox.DensityUtil;
import com.galbeza.nebulabox.NetMessager;
import com.galbeza.nebulabox.R;
import com.galbeza.nebulabox.VideoFrameZone;
import com.galbeza.nebulabox.controls.GamePadButtonView;
import com.galbeza.nebulabox.controls.GamePadTileView;
import com.galbeza.nebulabox.controls.WheelController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPLayoutLoader
{
    private Context _context;
    /**
     * Column holding the input button and quick-key buttons; its parent is shown or hidden as a
     * whole.
     */
    private ViewGroup _vgQuickKeys;
    private ViewGroup _root;
    private NetMessager _netMessager;
    private GPTouchPad _windowTouchPad;
    private VideoFrameZone _frameZone;

    public GPLayoutLoader(Context context, VideoFrameZone frameZone,
            GPTouchPad windowTouchPad, ViewGroup quickKeyCtlRoot, ViewGroup rootLayout, NetMessager netMessager)
    {
        _context = context;
        _root = rootLayout;
        _vgQuickKeys = quickKeyCtlRoot;
        _netMessager = netMessager;
        _windowTouchPad = windowTouchPad;
        _frameZone = frameZone;
    }

    public void loadFromString(String json)
    {
        try
        {
            // The touch window is fetched before removeAllViews and added back first, so it stays
            // beneath every control added after it.
            View viewTouchWindow = _root.findViewById(R.id.touchWindow);

            _root.removeAllViews();
            if(viewTouchWindow != null)
            {
                _root.addView(viewTouchWindow);
            }

            // Any JSONException from here on is caught below and stops loading at that point;
            // views already removed stay removed and controls already added stay.
            JSONObject data = new JSONObject(json);

            // The touch pad reads its own settings from the whole layout object.
            _windowTouchPad.setData(data);

            JSONArray children = data.getJSONArray("Children");
            for(int i=0; i<children.length(); i++)
            {
                // Each child is an object with Name, the control type, and Data, its settings.
                JSONObject child = (JSONObject)children.get(i);
                String controlType = child.getString("Name");
                JSONObject controlData = child.getJSONObject("Data");
                addGPControl(controlType, controlData);
            }

            // HaveInputButton is required; a missing field ends the load before the quick keys are
            // rebuilt.
            boolean haveInputButton = data.getBoolean("HaveInputButton");
            if(haveInputButton)
            {
                // The existing input button is taken out before the column is cleared and re-added
                // as its first entry, styled like the quick keys but not clickable.
                Button btnShowInput = (Button)_vgQuickKeys.findViewById(R.id.btnShowInput);
                _vgQuickKeys.removeAllViews();
                if(btnShowInput != null)
                {
                    btnShowInput.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp2px(36)));
                    int dp1 = dp2px(1);
                    btnShowInput.setPadding(dp1, dp1, dp1, dp1);
                    btnShowInput.setBackgroundColor(Color.parseColor("#777777"));
                    btnShowInput.setTextColor(Color.WHITE);
                    btnShowInput.setBackgroundResource(R.drawable.vkbd_button_release);
                    btnShowInput.setClickable(false);

                    _vgQuickKeys.addView(btnShowInput);
                }
            }
            else
            {
                _vgQuickKeys.removeAllViews();
            }

            // Quick keys are appended after the input button, in array order.
            JSONArray quickKeys = data.getJSONArray("QuickKeys");
            for(int i=0; i<quickKeys.length(); i++)
            {
                JSONObject qk = (JSONObject)quickKeys.get(i);
                this.addQuickKeys(qk.getInt("Key"), qk.getString("Text"));
            }

            ViewGroup llQuickKeys = (ViewGroup)_vgQuickKeys.getParent();
            // With no input button and no quick keys the whole column is hidden.
            llQuickKeys.setVisibility(_vgQuickKeys.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates one full-width 36 dp button per quick key; its QuickKeyItem is bound to it and kept
     * as its tag.
     */
    private void addQuickKeys(int key, String text)
    {
        Button btn = new Button(_context);
        btn.setText(text);
        btn.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp2px(36)));
        int dp1 = dp2px(1);
        btn.setPadding(dp1, dp1, dp1, dp1);
        btn.setBackgroundColor(Color.parseColor("#777777"));
        btn.setTextColor(Color.WHITE);
        btn.setBackgroundResource(R.drawable.vkbd_button_release);

        QuickKeyItem quickKey = new QuickKeyItem(_netMessager);
        quickKey.key = key;
        quickKey.bindView(btn);

        btn.setTag(quickKey);
        _vgQuickKeys.addView(btn);
    }

    /**
     * Picks a view and control pair by type name: GPButtonABXY is built like GPButton, and
     * GPJoystick uses the same GPCrossKey control but a wheel with a thumb image, which makes
     * GPCrossKey.bindView keep this joystick background.
     */
    private void addGPControl(String controlType, JSONObject data) throws JSONException
    {
        View viewCtl = null;
        GPControl control = null;

        if(controlType.equals("GPButton"))
        {
            viewCtl = new TextView(_context);
            control = new GPButton(_netMessager, data);
        }
        else if(controlType.equals("GPButtonABXY"))
        {
            viewCtl = new TextView(_context);
            control = new GPButton(_netMessager, data);
        }
        else if(controlType.equals("GPComboKey"))
        {
            GamePadTileView tileView = new GamePadTileView(_context);
            viewCtl = tileView;
            GPComboKey comboKey = new GPComboKey(_netMessager, data);
            control = comboKey;

            // Text holds one label per tile, separated by |; the bar is escaped because split
            // takes a regex.
            String[] tiles = comboKey.text.split("\\|");

            tileView.setBackgroundResource(R.drawable.gamepad_button_release);
            tileView.setPressedResource(R.drawable.gamepad_button_pressed);
            tileView.setTextColor(Color.WHITE);
            tileView.setClickable(false);
            // Tile mode shows one tile per mapped byte, matching the tile maths in GPComboKey;
            // otherwise a single tile.
            tileView.setTiles(comboKey.isTileMode ? comboKey.dikeys.length: 1, tiles);
        }
        else if(controlType.equals("GPCrossKey"))
        {
            viewCtl = new WheelController(_context);
            control = new GPCrossKey(_netMessager, data);
        }
        else if(controlType.equals("GPJoystick"))
        {
            WheelController wheel = new WheelController(_context);
            viewCtl = wheel;
            wheel.setBackground(R.drawable.joystick_back);
            wheel.setThumbImage(R.drawable.wheel_point);

            control = new GPCrossKey(_netMessager, data);
        }
        else if(controlType.equals("GPVirtualKey"))
        {
            GamePadButtonView buttonView = new GamePadButtonView(_context);
            viewCtl = buttonView;
            GPVirtualKey virtualKey = new GPVirtualKey(_netMessager, data);
            control = virtualKey;

            buttonView.setBackgroundResource(R.drawable.gamepad_button_release);
            buttonView.setPressedResource(R.drawable.gamepad_button_pressed);
            buttonView.setTextColor(Color.WHITE);
            buttonView.setText(virtualKey.text);
            buttonView.setClickable(false);
        }
        else if(controlType.equals("GPMouse"))
        {
            GamePadButtonView buttonView = new GamePadButtonView(_context);
            viewCtl = buttonView;
            GPMouse mouse = new GPMouse(_netMessager, data, _frameZone);
            control = mouse;
            mouse.setWindowTouchPad(_windowTouchPad);

            buttonView.setBackgroundColor(0x8a000000);
            buttonView.setBackgroundResource(R.drawable.gamepad_button_release);
            buttonView.setPressedResource(R.drawable.gamepad_button_pressed);
            buttonView.setTextColor(Color.WHITE);
            buttonView.setText(mouse.text);
            buttonView.setClickable(false);
        }

        // Alignment 0 anchors bottom-left, since FrameLayout puts a view without horizontal
        // gravity at the start edge; 2 anchors bottom-right and 3 bottom-centre. Any other value
        // sets no layout params here, so addView gives the view the root's defaults.
        if(control.horizontalAlignment == 0)
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    dp2px(control.width), dp2px(control.height));
            params.leftMargin = dp2px(control.marginLeft);
            params.rightMargin = dp2px(control.marginRight);
            params.topMargin = dp2px(control.marginTop);
            params.bottomMargin = dp2px(control.marginBottom);
            params.gravity = Gravity.BOTTOM;
            viewCtl.setLayoutParams(params);
        }
        else if(control.horizontalAlignment == 2)
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    dp2px(control.width), dp2px(control.height));
            params.leftMargin = dp2px(control.marginLeft);
            params.rightMargin = dp2px(control.marginRight);
            params.topMargin = dp2px(control.marginTop);
            params.bottomMargin = dp2px(control.marginBottom);
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            viewCtl.setLayoutParams(params);
        }
        else if(control.horizontalAlignment == 3)
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    dp2px(control.width), dp2px(control.height));
            // Only the left margin is halved, by integer division on dp before conversion: 41
            // becomes 20.
            params.leftMargin = dp2px(control.marginLeft / 2);
            params.rightMargin = dp2px(control.marginRight);
            params.topMargin = dp2px(control.marginTop);
            params.bottomMargin = dp2px(control.marginBottom);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            viewCtl.setLayoutParams(params);
        }

        int ptDrawable = dp2px(4);
        viewCtl.setPadding(ptDrawable, ptDrawable, ptDrawable, ptDrawable);
        viewCtl.setTag(control);
        // GPCrossKey.bindView reads density from the view's context and sets its background, so it
        // needs the created view but not its parent.
        control.bindView(viewCtl);
        _root.addView(viewCtl);
    }

    /**
     * Converts through DensityUtil with this loader's context.
     */
    private int dp2px(int dp)
    {
        return DensityUtil.dp2px(_context, dp);
    }
}
