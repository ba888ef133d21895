/*
 * Extends BottomSheetBehavior with one flag. When the flag is set, it short-circuits the three
 * entry points for user movement before the superclass sees them.
 */
package com.zalsavel.ui.components.modal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom sheet behavior that can be locked: while locked, the user can neither drag the sheet
 * nor move it by scrolling its content; state changes set in code still apply.
 */
public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Starts unlocked, so the sheet behaves like a plain BottomSheetBehavior until setLocked(true)
     * is called.
     */
    private boolean locked = false;

    public LockableBottomSheetBehavior() {
        super();
    }

    /**
     * CoordinatorLayout uses this constructor when it builds the behavior from a layout attribute.
     */
    public LockableBottomSheetBehavior(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * The flag is read on each event, so a change applies from the next touch. A nested scroll
     * that began before locking still reaches the other nested-scroll callbacks, which are not
     * gated.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        // When locked, this returns false without asking the superclass, so the touch goes to the
        // child views instead.
        return !locked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return !locked && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        return !locked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
