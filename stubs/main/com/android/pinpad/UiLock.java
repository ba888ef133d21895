/*
 * Stand-in for the UI lock of the terminal firmware's pinpad library (com.android.pinpad; no registry
 * serves it): which system controls are locked during a payment and which screen areas stay touchable.
 * Only the members the card reader code calls.
 */
package com.android.pinpad;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UiLock {
    private final boolean powerButtonLocked;
    private final boolean gesturesLocked;
    private final boolean notificationsLocked;
    private final List<Rect> touchAreas;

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
