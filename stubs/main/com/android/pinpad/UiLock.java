package com.android.pinpad;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replacement of the terminal's UI lock (vendor library): which system controls are locked during
 * a payment and which screen areas stay touchable.
 */
public final class UiLock {
    public final boolean powerButtonLocked;
    public final boolean gesturesLocked;
    public final boolean notificationsLocked;
    public final List<Rect> touchAreas;

    private UiLock(Builder builder) {
        powerButtonLocked = builder.powerButtonLocked;
        gesturesLocked = builder.gesturesLocked;
        notificationsLocked = builder.notificationsLocked;
        touchAreas = Collections.unmodifiableList(new ArrayList<>(builder.touchAreas));
    }

    public static final class Builder {
        private boolean powerButtonLocked;
        private boolean gesturesLocked;
        private boolean notificationsLocked;
        private final List<Rect> touchAreas = new ArrayList<>();

        public Builder setPowerButtonLocked(boolean locked) {
            powerButtonLocked = locked;
            return this;
        }

        public Builder setGesturesLocked(boolean locked) {
            gesturesLocked = locked;
            return this;
        }

        public Builder setNotificationsLocked(boolean locked) {
            notificationsLocked = locked;
            return this;
        }

        public Builder addTouchArea(int left, int top, int right, int bottom) {
            touchAreas.add(new Rect(left, top, right, bottom));
            return this;
        }

        public UiLock build() {
            return new UiLock(this);
        }
    }
}
