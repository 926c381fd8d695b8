/*
 * Detects the soft keyboard by checking the visible height of an activity's decor view on every
 * global layout pass. It keeps a baseline height for each orientation and a running reference
 * height. A drop of more than 200 pixels from the reference is reported as keyboard shown, a rise
 * of more than 200 as hidden, and the reference then moves to the new height. Callers use the
 * static setListener(), which builds the watcher and attaches the callback.
 */
package com.galbeza.nebulabox;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

class SoftKeyboardListener {
    private View rootView;
    /**
     * The height each new layout is compared against; it changes only when an event fires, when a
     * baseline is first recorded, or on rotation.
     */
    private int rootViewVisibleHeight = 0;//纪录根视图的显示高度

    /**
     * Zero in this field or the portrait one means that orientation has no baseline yet; the first
     * layout in it stores the visible height as the baseline.
     */
    private int landscapeRootViewHeight; //横屏状态下的根视图高度
    private int portraitRootViewHeight; //竖屏状态下的根视图高度
    /**
     * Starts at 0, the undefined-orientation constant, so the first landscape or portrait layout
     * counts as a rotation.
     */
    private int lastOrientation;

    private OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener;

    public SoftKeyboardListener(final Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                //获取当前界面可视部分
                rootView.getWindowVisibleDisplayFrame(r);

                int visibleHeight = r.height();

                //首次进入某一屏幕方向时记录其根视图高度
                int orientation = activity.getResources().getConfiguration().orientation;
                boolean rotated = orientation != lastOrientation;
                lastOrientation = orientation;
                // Orientations other than landscape and portrait skip baseline setup and compare
                // against the last recorded height. On a rotation the comparison restarts from the
                // new orientation's baseline.
                if (orientation  == Configuration.ORIENTATION_LANDSCAPE) {
                    if(landscapeRootViewHeight==0){
                        landscapeRootViewHeight = visibleHeight;
                        rootViewVisibleHeight = landscapeRootViewHeight;
                        // The first layout in a new orientation only records the baseline and
                        // returns, so no event fires for it even if the keyboard is already open.
                        return;
                    }
                    if(rotated){
                        rootViewVisibleHeight = landscapeRootViewHeight;
                    }
                } else if(orientation  == Configuration.ORIENTATION_PORTRAIT) {
                    if(portraitRootViewHeight==0){
                        portraitRootViewHeight = visibleHeight;
                        rootViewVisibleHeight = portraitRootViewHeight;
                        return;
                    }
                    if(rotated){
                        rootViewVisibleHeight = portraitRootViewHeight;
                    }
                }

                if(rootViewVisibleHeight==visibleHeight){
                    return;
                }

                //根视图显示高度变小超过200，可以看作软键盘显示了
                if(rootViewVisibleHeight - visibleHeight > 200){
                    if(onSoftKeyBoardChangeListener!=null){
                        onSoftKeyBoardChangeListener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                //根视图显示高度变大超过200，可以看作软键盘隐藏了
                if(visibleHeight - rootViewVisibleHeight > 200){
                    if(onSoftKeyBoardChangeListener!=null){
                        onSoftKeyBoardChangeListener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }

            }
        });
    }

    /**
     * Private, so the callback can be set only through setListener(); with a null callback heights
     * are still tracked but nothing is reported.
     */
    private void setOnSoftKeyBoardChangeListener(OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener){
        this.onSoftKeyBoardChangeListener=onSoftKeyBoardChangeListener;
    }

    public interface OnSoftKeyBoardChangeListener{
        void keyBoardShow(int height);
        void keyBoardHide(int height);
    }

    /**
     * The instance is not returned; it stays reachable through the layout listener its constructor
     * registers on the decor view.
     */
    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener){
        SoftKeyboardListener softKeyboardListener = new SoftKeyboardListener(activity);
        softKeyboardListener.setOnSoftKeyBoardChangeListener(onSoftKeyBoardChangeListener);
    }
}
