/*
 * On-screen joystick: a background wheel bitmap stretched over the view, plus a thumb that follows
 * the finger within a travel circle. The thumb is a bitmap, or a glow bitmap when none is set.
 * Each touch updates the touch point; getAngle and getDistanceSq measure it against the wheel
 * center, calcMoveCenter places the thumb, and fireWheelViewMoveListener reports the angle, the
 * squared distance and the thumb offset scaled by the travel radius. onSizeChanged sets the wheel
 * radius to half the width and centers the wheel at (radius, radius).
 */
package com.galbeza.nebulabox.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.galbeza.nebulabox.R;

public class WheelController extends FrameLayout {

    private Paint bigCirclePaint;
    private Paint smallCirclePaint;

    /**
     * Wheel center.
     */
    private float centerX;
    private float centerY;

    /**
     * Wheel initial center
     */
    private float initCenterX;
    private float initCenterY;

    /**
     * Moving center.
     */
    private float moveCenterX;
    /**
     * Where the thumb is drawn: the touch point itself, or the nearest point on the travel circle
     * when the touch lies beyond it.
     */
    private float moveCenterY;

    /**
     * Touch point.
     */
    private float position_X;
    private float position_Y;

    /**
     * small/big wheels radius
     */
    private int bigcircle_radius;
    private int smallcircle_radius;


    private Bitmap bigCircle;
    private Bitmap smallCircle;

    /**
     * Radius of the glow drawn when no thumb bitmap is set; in that case it also replaces
     * smallcircle_radius in the travel-radius calculation.
     */
    private float thumbLightRadius;
    /**
     * True from an accepted touch-down until release; moves after a rejected down return false,
     * and a release with it false reports nothing.
     */
    private boolean thumbLightVisible=false;
    private Bitmap thumbLightBitmap;

    /**
     * Wheel move event listener.
     */
    OnWheelViewMoveListener wheelViewMoveListener;

    public interface OnWheelViewMoveListener {
        void onValueChanged(float angle, float power, float xValue, float yValue);
    }

    public WheelController(Context context) {
        super(context, null);

        // Must be set before initWheelView, whose radii go through dip2px; with the field still 0
        // every radius would come out 0.
        dipDensity = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.TRANSPARENT);
        initWheelView();
    }

    public WheelController(Context context, AttributeSet attrs) {
        super(context, attrs);

        dipDensity = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.TRANSPARENT);
        initWheelView();
    }

    public void setWheelGravity(int gravity) {
    }

    public void getWheelGravity() {
        // Resets both the rest center and the current center to (bigcircle_radius,
        // bigcircle_radius), the middle of a square whose side is twice the radius.
        initCenter(bigcircle_radius,bigcircle_radius);
    }

     /**
      * Stores the rest position that release and rejected touches return to, then moves the
      * current center there.
      */
     public void initCenter(float x, float y) {
        this.initCenterX = x;
        this.initCenterY = y;
        setCenter(x, y);
        invalidate();
    }

    /**
     * Moves both the reference center used for angle and distance and the drawn thumb center, so
     * the thumb jumps along with it.
     */
    public void setCenter(float x, float y) {
        this.centerX = x;
        this.centerY = y;
        this.moveCenterX = x;
        this.moveCenterY = y;
        invalidate();
    }

    public void setBackground(int resId) {
        // The cast requires the resource to decode to a BitmapDrawable; the same holds for
        // setThumbImage and initWheelView.
        this.bigCircle =((BitmapDrawable)getResources().getDrawable(resId,null)).getBitmap();
        invalidate();
    }

    public boolean hasThumbImage() {
        return this.smallCircle != null;
    }

    public void setThumbImage(int resId) {
        this.smallCircle =((BitmapDrawable)getResources().getDrawable(resId, null)).getBitmap();
        invalidate();
    }

    public void setThumbCircleRadius(int radius) {
        // No redraw here; the new radius is used at the next draw and touch event.
        this.smallcircle_radius = radius;
    }

    private void setCircleRadius(int radius) {
        this.bigcircle_radius = radius;
        getWheelGravity();
    }

    private void initWheelView() {
        this.bigCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.smallCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bigcircle_radius = dip2px(60.0f);
        this.smallcircle_radius = dip2px(30.0f);
        thumbLightRadius=dip2px(25.0f);

        this.bigCircle = ((BitmapDrawable)getResources().getDrawable(R.drawable.wheel_back,null)).getBitmap();
        this.smallCircle = null;
        this.thumbLightBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.thumb_light,null)).getBitmap();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The result of measure replaces the size set by super.onMeasure; AT_MOST and EXACTLY both
        // take the full offered size.
        setMeasuredDimension(measure(widthMeasureSpec), measure(heightMeasureSpec));
    }

    /**
     * An unconstrained dimension gets 200dp; otherwise the offered size is used.
     */
    private int measure(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            return dip2px(200.0f);
        }
        if (mode == MeasureSpec.AT_MOST) {
            return size;
        }
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }
        return 0;
    }

    //view绘画
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //draw circle background
        Rect rect_src = new Rect(0, 0,bigCircle.getWidth(), bigCircle.getHeight());
        // The background is stretched over the whole view, while the touch math uses a circle of
        // radius width/2 centered at (width/2, width/2).
        RectF rect_dst = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(bigCircle, rect_src, rect_dst, bigCirclePaint);

        if(smallCircle!=null) {
            Rect rect_move_src = new Rect(0, 0, smallCircle.getWidth(), smallCircle.getHeight());
            // Thumb bitmap scaled into a square of side 2*smallcircle_radius centered on the
            // moving center.
            RectF rect_move_dst = new RectF((this.moveCenterX - this.smallcircle_radius), (this.moveCenterY - this.smallcircle_radius), (this.moveCenterX + this.smallcircle_radius), (this.moveCenterY + this.smallcircle_radius));
            canvas.drawBitmap(smallCircle, rect_move_src, rect_move_dst, smallCirclePaint);
        }
        else if(thumbLightVisible) {
            // Without a thumb bitmap, the glow shows only while a touch is active.
            Rect rect_move_src = new Rect(0, 0, thumbLightBitmap.getWidth(), thumbLightBitmap.getHeight());
            RectF rect_move_dst = new RectF((this.moveCenterX - this.thumbLightRadius), (this.moveCenterY - this.thumbLightRadius), (this.moveCenterX + this.thumbLightRadius), (this.moveCenterY + this.thumbLightRadius));
            canvas.drawBitmap(thumbLightBitmap, rect_move_src, rect_move_dst, bigCirclePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // e.g. width 240 gives radius 120 and both centers at (120, 120).
        setCircleRadius(w / 2);
    }

    float dipDensity;
    public int dip2px(float dipValue) {
        // Adding 0.5 before truncating rounds to nearest; e.g. 25dp at density 2.75 is 68.75, plus
        // 0.5 is 69.25, giving 69.
        return (int) ((dipValue * this.dipDensity) + 0.5f);
    }

    private void fireWheelViewMoveListener(float angle,float distanceSq)
    {
        // Travel radius, how far the thumb center may move from the wheel center. Example: big
        // radius 120 and thumb radius 60 give 60, so a thumb center x of 150 reports xValue
        // (150-120)/60 = 0.5, and values stay within -1 to 1.
        float radius = bigcircle_radius - smallcircle_radius;
        if (WheelController.this.smallCircle == null) {
            radius = bigcircle_radius - thumbLightRadius;
        }

        // The power argument receives the squared pixel distance as is, not scaled; the x/y values
        // are measured from (bigcircle_radius, bigcircle_radius).
        wheelViewMoveListener.onValueChanged(angle, distanceSq, ((WheelController.this.moveCenterX - bigcircle_radius) / radius), ((WheelController.this.moveCenterY - bigcircle_radius) / radius));
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float angle, distance;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            thumbLightVisible=true;
            // Touch coordinates are truncated to whole pixels before use.
            this.position_X = (float) ((int) event.getX());
            this.position_Y = (float) ((int) event.getY());
            angle = getAngle();
            distance = getDistanceSq();
            calcMoveCenter(angle, distance);
            // Squared distance is compared with the squared radius, so no square root is taken. A
            // down outside the wheel is rejected: the thumb resets and false lets the rest of the
            // gesture go elsewhere.
            if (distance > bigcircle_radius * bigcircle_radius) {
                thumbLightVisible=false;
                setCenter(initCenterX,initCenterY);
                return false;
            }
            if (this.wheelViewMoveListener != null) {
                fireWheelViewMoveListener(angle,distance);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            this.position_X = (float) ((int) event.getX());
            this.position_Y = (float) ((int) event.getY());
            angle = getAngle();
            distance = getDistanceSq();
            calcMoveCenter(angle, distance);
            // calcMoveCenter has already run, but nothing is reported or redrawn unless the
            // touch-down was accepted.
            if (!thumbLightVisible) {
                return false;
            }
            if (this.wheelViewMoveListener != null) {
                fireWheelViewMoveListener(angle,distance);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Release, or a cancelled gesture, snaps back to the initial center. The touch point is
            // set to that center, so angle 0 and distance 0 are reported.
            setCenter(initCenterX,initCenterY);
            position_X=(int) centerX;
            position_Y=(int) centerY;
            distance=getDistanceSq();

            if (!thumbLightVisible) {
                return false;
            }
            thumbLightVisible=false;
            if (this.wheelViewMoveListener != null) {
                fireWheelViewMoveListener(getAngle(),distance);
            }
        }
        invalidate();
        return true;
    }

    /**
     * Inside the travel radius the thumb follows the finger; beyond it the thumb is placed on the
     * travel circle at the touch angle. Since angle 0 is up and grows clockwise, subtracting 90
     * gives the screen angle; e.g. angle 90 (right) gives cos 0 = 1, so the thumb sits at (big +
     * radius, big).
     */
    private void calcMoveCenter(float angle, float distance) {
        this.moveCenterX = this.position_X;
        this.moveCenterY = this.position_Y;
        float radius = (float) (bigcircle_radius - smallcircle_radius);
        if (this.smallCircle == null) {
            radius = (float) (bigcircle_radius - thumbLightRadius);
        }
        if (distance > (radius * radius)) {
            this.moveCenterX = ((float) (Math.cos(Math.PI * ((double) (angle - 90.0f) / 180.0d)) * ((double) radius))) + (float) bigcircle_radius;
            this.moveCenterY = ((float) (Math.sin(Math.PI * ((double) (angle - 90.0f) / 180.0d)) * ((double) radius))) + (float) bigcircle_radius;
        }
    }

    /**
     * Touch direction in degrees: 0 is straight up, and the value grows clockwise toward 360;
     * 57.2957795 converts radians to degrees. Example: up-right at equal offsets gives atan(-1) =
     * -45 degrees, plus 90 = 45; down-left gives -45 - 90 + 360 = 225. Touches on the axes get
     * fixed values, so atan never divides by a zero x offset.
     */
    private float getAngle() {
        float currentX, currentY;
        currentX = this.position_X;
        currentY = this.position_Y;

        if (currentX > this.centerX && currentY < this.centerY) {
            return (float) ((Math.atan((currentY - this.centerY) / (currentX - this.centerX)) * 57.2957795) + 90.0d);
        }
        if (currentX < this.centerX && currentY < this.centerY) {
            return (((float) ((Math.atan((currentY - this.centerY) / (currentX - this.centerX)) * 57.2957795) - 90.0d)) + 360.0f) % 360.0f;
        }
        if (currentX < this.centerX && currentY > this.centerY) {
            return (((float) (Math.atan((currentY - this.centerY) / (currentX - this.centerX)) * 57.2957795) + -90.0f) + 360.0f) % 360.0f;
        }
        if (currentX > this.centerX && currentY > this.centerY) {
            return (float) (Math.atan((currentY - this.centerY) / (currentX - this.centerX)) * 57.2957795) + 90.0f;
        }
        // The center itself yields 0, the same as straight up.
        if (currentX == this.centerX && currentY == this.centerY) {
            return 0.0f;
        }
        if (currentX == this.centerX && currentY < this.centerY) {
            return 0.0f;
        }
        if (currentX < this.centerX && currentY == this.centerY) {
            return 270.0f;
        }
        if (currentX == this.centerX && currentY > this.centerY) {
            return 180.0f;
        }
        if (currentX > this.centerX && currentY == this.centerY) {
            return 90.0f;
        }
        return 0.0f;
    }

    private float getDistanceSq() {
        // Kept squared so callers compare it against squared radii without a square root.
        return (float) Math.abs(Math.pow((double) (this.position_X - this.centerX), 2.0d) + Math.pow((double) (this.position_Y - this.centerY), 2.0d));
    }

    public void setOnWheelViewMoveListener(OnWheelViewMoveListener listener) {
        // Holds a single listener; a later call replaces it, and null stops all reporting.
        this.wheelViewMoveListener = listener;
    }
}
