/*
 * Array adapter for a dropdown list that highlights one row: the caller stores a selected
 * position, and each dropdown row built by the base adapter is recolored and drawn fake-bold when
 * its position matches, or reset when it does not.
 */
package com.galbeza.nebulabox.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class PosIdArrayAdapter extends ArrayAdapter {

    /**
     * Defaults to 0, so the first row is highlighted until the caller sets another position.
     */
    private int selectedPos;
    public void setSelectedPos(int selected){
        this.selectedPos=selected;
    }

    public PosIdArrayAdapter(Context context, int resource, Object[] objs) {
        super(context, resource, objs);
    }

    @Override
    public View getDropDownView(int position, @androidx.annotation.Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        TextView tv = (TextView) view;

        // Both branches set color and boldness so that a recycled convertView never keeps the
        // highlight left from an earlier row.
        if ( selectedPos==position )
            {
                tv.setTextColor(0xFF373741);
                tv.getPaint().setFakeBoldText(true);
            }
    else
            {
                tv.setTextColor(0xFF6D6D6D);
                tv.getPaint().setFakeBoldText(false);
            }
            return view;
    }
}
