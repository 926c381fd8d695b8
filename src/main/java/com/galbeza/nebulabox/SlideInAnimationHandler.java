/*
 * Animates the sub-buttons of a FloatingActionMenu. After the base class has handled opening or
 * closing, each button gets its own ObjectAnimator that moves it along Y and fades it, starting 40
 * ms after the one before. The animating flag is set when the animators start and is cleared by
 * the listener of the last button, the one started last. restoreSubActionViewAfterAnimation
 * settles each button when its own animation ends.
 */
package com.galbeza.nebulabox;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.animation.MenuAnimationHandler;

import java.util.List;

/**
 * 悬浮菜单的动画：打开时子按钮从各自位置的下方淡入滑上来，关闭时向下滑出淡出。
 */
public class SlideInAnimationHandler extends MenuAnimationHandler {
    /**
     * Every button runs 300 ms, so with 5 buttons the last starts at 160 ms and the whole menu
     * finishes at 460 ms.
     */
    private static final int DURATION = 300;
    private static final int LAG_BETWEEN_ITEMS = 40;

    private boolean animating = false;

    @Override
    public void animateMenuOpening(Point center) {
        super.animateMenuOpening(center);

        setAnimating(true);

        // 打开时子按钮已按主按钮中心摆放，平移到最终位置
        List<FloatingActionMenu.Item> items = menu.getSubActionItems();
        for (int i = 0; i < items.size(); i++) {
            FloatingActionMenu.Item item = items.get(i);
            // Offset from the menu centre to this button's centre: a 40-wide button at x 100 with
            // the centre at x 200 gives dx = 100 + 20 - 200 = -80.
            float dx = item.x + item.width / 2 - center.x;
            float dy = item.y + item.height / 2 - center.y;

            item.view.setTranslationX(dx);
            // Set before the animator starts, so during its start delay the button already sits
            // lowered by the radius and hidden.
            item.view.setTranslationY(dy + menu.getRadius());
            item.view.setAlpha(0);

            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(item.view,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, dy + menu.getRadius(), dy),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1));
            animator.setDuration(DURATION);
            animator.setStartDelay(i * LAG_BETWEEN_ITEMS);
            animator.setInterpolator(new DecelerateInterpolator());
            // Only the last index, which has the longest delay and the same duration, clears the
            // flag.
            animator.addListener(new ItemAnimationListener(item, ActionType.OPENING, i == items.size() - 1));
            animator.start();
        }
    }

    @Override
    public void animateMenuClosing(Point center) {
        super.animateMenuClosing(center);

        // 菜单本未打开时没有可收起的按钮
        if (!menu.isOpen()) {
            return;
        }

        setAnimating(true);

        // 关闭时子按钮在最终位置上，向下滑出
        List<FloatingActionMenu.Item> items = menu.getSubActionItems();
        for (int i = 0; i < items.size(); i++) {
            FloatingActionMenu.Item item = items.get(i);

            // Slides from its resting translation down by the menu radius while fading out, the
            // reverse of the opening path.
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(item.view,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, menu.getRadius()),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1, 0));
            animator.setDuration(DURATION);
            animator.setStartDelay(i * LAG_BETWEEN_ITEMS);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addListener(new ItemAnimationListener(item, ActionType.CLOSING, i == items.size() - 1));
            animator.start();
        }
    }

    @Override
    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void setAnimating(boolean animating) {
        this.animating = animating;
    }

    private class ItemAnimationListener extends AnimatorListenerAdapter {
        private final FloatingActionMenu.Item item;
        private final ActionType actionType;
        private final boolean last;

        ItemAnimationListener(FloatingActionMenu.Item item, ActionType actionType, boolean last) {
            this.item = item;
            this.actionType = actionType;
            this.last = last;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // 打开时把按钮落到最终位置，关闭时从界面移除
            restoreSubActionViewAfterAnimation(item, actionType);
            if (last) {
                setAnimating(false);
            }
        }
    }
}
