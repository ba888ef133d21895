/*
 * Slides appearing views in from one edge and disappearing views out through another. The two
 * edges come from XML attributes through toGravity. Each animation callback sets the shared slide
 * edge just before the superclass builds its animator, because Slide keeps one edge for both
 * directions.
 */
package com.torlatro.sdk.feature.cardreader.ui.transition;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Slide;
import androidx.transition.TransitionValues;

import com.torlatro.sdk.feature.cardreader.ui.R;

/**
 * Slide transition with separate edges for appearing and disappearing views.
 */
public final class SlideInOut extends Slide {
    /**
     * Both edges start at BOTTOM for the no-argument constructor. XML inflation overwrites them,
     * and a missing attribute reads as 0, which maps to START.
     */
    public int inEdge = Gravity.BOTTOM;
    public int outEdge = Gravity.BOTTOM;

    public SlideInOut() {
    }

    public SlideInOut(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SlideInOut);
        try {
            inEdge = toGravity(styledAttributes.getInteger(R.styleable.SlideInOut_inEdge, 0));
            outEdge = toGravity(styledAttributes.getInteger(R.styleable.SlideInOut_outEdge, 0));
        } finally {
            // recycle runs in finally so the TypedArray is returned even when toGravity throws.
            styledAttributes.recycle();
        }
    }

    public final int toGravity(int value) {
        switch (value) {
            case 0:
                return Gravity.START;

            case 1:
                return Gravity.END;

            case 2:
                return Gravity.TOP;

            case 3:
                return Gravity.BOTTOM;

            default:
                // Values outside 0 to 3 fail inflation with an AssertionError instead of falling
                // back to a default edge.
                throw new AssertionError("Unknown value " + value);
        }
    }

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        setSlideEdge(inEdge);
        return super.onAppear(sceneRoot, view, startValues, endValues);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        setSlideEdge(outEdge);
        return super.onDisappear(sceneRoot, view, startValues, endValues);
    }
}
