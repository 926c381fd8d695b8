/*
 * Game pad button that draws a row of white text labels, one per tile slot across its width, and
 * then lets the base button draw.
 */
package com.galbeza.nebulabox.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import com.galbeza.nebulabox.DensityUtil;

public class GamePadTileView extends GamePadButtonView {
    private int tileCount=0;
    private String[] texts=null;
    private float textOfsX=0.0f,textOfsY=0.0f;
    private Paint fontPaint=new TextPaint();
    public GamePadTileView(Context context) {
        super(context);
        fontPaint.setColor(Color.WHITE);
        fontPaint.setTextSize(getTextSize());
        fontPaint.setTextAlign(Paint.Align.LEFT); //文字靠左

        Paint.FontMetrics fontMetrics= fontPaint.getFontMetrics(); // 文字的度量
        float fontTotalHeight = fontMetrics.bottom-fontMetrics.top; // 计算文字的高度
        // top is negative, so offY works out to -top, the distance from the top of the text box to
        // the baseline; adding 5dp puts the text box 5dp below the view's top.
        float offY = fontTotalHeight- fontMetrics.bottom;             // 计算文字baseline
        textOfsX=DensityUtil.dp2px(context,5.0f);
        textOfsY=offY+DensityUtil.dp2px(context,5.0f);
    }

    public void setTiles(int count,String[] tiles)
    {
        this.tileCount= count;
        texts=tiles;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(tileCount!=0 && texts!=null) {
            // Integer division: with a 100px width and 3 tiles each slot is 33px, and label j
            // starts at j*33 + 5dp; the loop runs over texts.length, not tileCount.
            int tilew = getWidth() / tileCount;
            for(int j=0;j< texts.length;j++)
            {
                canvas.drawText(texts[j], j *tilew +textOfsX, textOfsY, fontPaint);
            }
            super.onDraw(canvas);
            return;
        }
        super.onDraw(canvas);
    }
}
