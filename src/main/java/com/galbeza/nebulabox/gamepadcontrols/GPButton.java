/*
 * Builds a plain button from JSON through GPControl's layout parsing; a missing Key or Text makes
 * getInt or getString throw JSONException, and bindView leaves the view as it is.
 */
package com.galbeza.nebulabox.gamepadcontrols;

import android.view.View;

import com.galbeza.nebulabox.NetMessager;

import org.json.JSONException;
import org.json.JSONObject;

public class GPButton extends GPControl
{
    public GPButton(NetMessager netMessager, JSONObject data) throws JSONException
    {
        super(netMessager, data);

        int key = data.getInt("Key");
        String text = data.getString("Text");
    }

    public void bindView(View view)
    {
    }
}
