/*
 * Base for the on-screen gamepad controls: holds the NetMessager they send through and the layout
 * read from a control's JSON, which GPLayoutLoader turns into pixel-sized frame parameters before
 * it calls bindView.
 */
package com.galbeza.nebulabox.gamepadcontrols;

import android.view.View;

import com.galbeza.nebulabox.NetMessager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GPControl
{
    public int horizontalAlignment;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int width;
    public int height;

    protected NetMessager netMessager;

    /**
     * Leaves every layout field at 0.
     */
    public GPControl(NetMessager netMessager)
    {
        this.netMessager = netMessager;
    }

    public GPControl(NetMessager netMessager, JSONObject data) throws JSONException
    {
        this.netMessager = netMessager;

        this.horizontalAlignment = data.getInt("HorizontalAlignment");

        String margin = data.getString("Margin");
        // Margin is a comma list in left,top,right,bottom order; each part is parsed as a double
        // and truncated, so "10.7,5,0,3" gives 10, 5, 0, 3. Fewer than four parts throws
        // ArrayIndexOutOfBoundsException.
        String[] margins = margin.split(",");
        this.marginLeft = (int) Double.parseDouble(margins[0]);
        this.marginTop = (int) Double.parseDouble(margins[1]);
        this.marginRight = (int) Double.parseDouble(margins[2]);
        this.marginBottom = (int) Double.parseDouble(margins[3]);

        String imageName = data.getString("ImageName");

        this.width = data.getInt("Width");
        this.height = data.getInt("Height");
    }

    /**
     * Attaches the control's input handling to the view the loader created for it.
     */
    public abstract void bindView(View view);
}
