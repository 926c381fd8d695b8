/*
 * Draggable floating layout that the user moves inside its parent and that, on release, animates
 * to the nearer left or right edge. Touch handling tracks raw screen coordinates from down through
 * move events, clamps the view to the parent bounds, and on up either snaps it to an edge or fires
 * the custom click listener. A global layout listener clamps and snaps again whenever the view's
 * own size changes. Both paths refresh the cached parent size in shared fields. Alpha rises to 0.9
 * while touched and drops back to 0.7 after release.
 */
package com.galbeza.nebulabox.controls;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.galbeza.nebulabox.DensityUtil;

@SuppressLint("RestrictedApi")
public class DragFloatActionButton extends LinearLayout {

    /**
     * Parent size cached on touch-down and on size change; move events are ignored while either
     * value is still 0.
     */
    private int parentHeight;
    private int parentWidth;
    /**
     * Set only when a move event actually shifts the view; isNotDrag reads it to decide whether to
     * snap on release and whether the base class sees the event.
     */
    private boolean isDrag;
    private ViewGroup parent;

    // 鼠标按下时的坐标（相对于手机屏幕）
    private int lastX;
    private int lastY;

    // 记录初始化的位置
    private int originX;
    /**
     * Unlike lastX/lastY these stay fixed for the whole gesture, so the up event can measure total
     * travel and tell a tap from a drag.
     */
    private int originY;
    private View.OnClickListener customOnClickListener;

    /**
     * Last size seen by the layout listener; starting at 0 makes the first non-empty layout pass
     * run the clamp and snap.
     */
    int lastWidth;
    int lastHeight;
    /**
     * Posted on release, so the alpha drop runs on a later pass of the message queue, after the
     * current event has been handled.
     */
    private final Runnable restAlpha;


    public void setCustomOnClickListener(OnClickListener onClickListener)
    {
        customOnClickListener=onClickListener;
    }

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        restAlpha = new Runnable() {
            @Override
            public void run() {
                setAlpha(0.7f);
            }
        };
        lastWidth = 0;
        lastHeight = 0;
        listenSizeChanged();
    }

    private void listenSizeChanged() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 除过size变化，其他的情况忽略
                if (lastWidth != getWidth() || lastHeight != getHeight()) {
                    lastWidth = getWidth();
                    lastHeight = getHeight();
                    if (getParent() != null) {
                        parent = (ViewGroup) getParent();
                        parentHeight = parent.getHeight();
                        parentWidth = parent.getWidth();
                    }
                    // Snaps using the left x, then clamps y into [0, parentHeight - height]; e.g.
                    // parentHeight 1000, height 200 and y 900 gives y 800.
                    int x = (int) DragFloatActionButton.this.getX();
                    moveHide(x);
                    float y=getY();
                    if(getY()<0)
                        y=0;
                    else if(getY()+getHeight()>parentHeight)
                        y=parentHeight-getHeight();
                    setY(y);
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        boolean result = true;

        // Masking strips the pointer index bits, so secondary-pointer down and up actions match
        // none of the cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                setAlpha(0.9f);
                setPressed(true);
                isDrag = false;
                // 设置该父布局不处理Touch Event，
                // 这样可以保证该控件在父布局内移动，
                // 不会因为所在的布局发生变化而不能控制
                getParent().requestDisallowInterceptTouchEvent(true);

                // 获取手指按下的坐标
                lastX = x;
                lastY = y;
                originX=x;
                originY=y;
                if (getParent() != null) {
                    parent = (ViewGroup) getParent();
                    parentHeight = parent.getHeight();
                    parentWidth = parent.getWidth();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Waits until the parent has been measured; with a zero parent size the clamps
                // below would push the view to negative coordinates.
                if (parentHeight <= 0.2 || parentWidth <= 0.2) {
                    isDrag = false;
                    break;
                }

                isDrag = true;
                setAlpha(0.9f);
                int dx = x - lastX, dy = y - lastY;
                // 计算偏移量,计算移动的距离
                int distance = (int) Math.sqrt(dx * dx + dy * dy);


                // A move that rounds to zero pixels leaves isDrag false for this event.
                if (distance == 0)
                {
                    // 点击事件
                    isDrag = false;
                    break;
                }

                // Raw screen offsets are added to parent-relative x/y, which holds while the
                // parent itself stays put. Example clamp: parentWidth 1080, width 150 and newX
                // 1000 gives newX 930.
                float newX = getX() + dx;
                float newY = getY() + dy;

                // 边界检查，防止浮动按钮超出界线
                if (newX < 0) {
                    newX = 0;
                } else if (newX > parentWidth - getWidth()) {
                    newX = parentWidth - getWidth();
                }

                if (newY < 0) {
                    newY = 0;
                } else if ((newY + getHeight()) > parentHeight) {
                    newY = parentHeight - getHeight();
                }

                setX(newX);
                setY(newY);

                // 重新计算位置
                lastX = x;
                lastY = y;
                Log.i("aa","isDrag="+isDrag+
                        "getX="+getX()+";getY="+getY()+";parentWidth="+parentWidth);
                break;
            }

            case MotionEvent.ACTION_UP: {
                //判断按钮位置，使其缓慢移动到边缘
                if (!isNotDrag()) {


                    // Reached when the view was dragged or rests away from both edges.
                    setPressed(false);
                    // The finger's x in the parent's coordinates, as moveHide compares it with
                    // the parent's midpoint.
                    moveHide((int) (getX() + event.getX()));
                }
                post(restAlpha);
                // Tap tolerance: the raw travel from the down point must stay under 10dp on both
                // axes.
                float offset = DensityUtil.dp2px(getContext(), 10);


                if (customOnClickListener != null
                        && Math.abs(x - originX) < offset
                        && Math.abs(y - originY) < offset) {
                    {
                        // The click fires only when the release point lies inside the first
                        // child's box, or inside a 32x32 px square at the origin when there are no
                        // children; event x/y are relative to this view.
                        int cw=32,ch=32;
                        if(getChildCount()>0) {
                            View firstview=getChildAt(0);
                            cw=firstview.getWidth();
                            ch=firstview.getHeight();
                        }
                        if(event.getX()<cw&&event.getY()<ch)
                            customOnClickListener.onClick(this);
                    }
                }


                break;
            }
        }
        // The base LinearLayout handling runs only when no drag happened and the view sits at an
        // edge; otherwise the event is consumed here.
        result = isNotDrag() ? super.onTouchEvent(event) : true;

        return result;
    }

    // 不是拖动
    private boolean isNotDrag() {
        return !isDrag && (getX() == 0 || getX() == parentWidth - getWidth());
    }

    /**
     * Animates x over 200ms to parentWidth - width when x is at or right of the parent midpoint,
     * else to 0; e.g. parentWidth 1080 and width 150: x 600 goes to 930, while x 400 goes to 0.
     */
    private void moveHide(int x) {
        if (x >= parentWidth / 2) {
            animate().setInterpolator(new DecelerateInterpolator()).setDuration(200)
                    .xBy(parentWidth - getWidth() - getX()).start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "x", getX(), 0);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(200);
            animator.start();
        }
    }
}
