package com.galbeza.nebulabox;

import android.content.Context;

public class DensityUtil {

    /** dp to pixels for the display of that context, rounded to the nearest pixel. */
    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
