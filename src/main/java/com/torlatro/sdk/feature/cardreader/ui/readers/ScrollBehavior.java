/*
 * Lets the app bar react to nested scrolling only under two conditions. The attached RecyclerView
 * must have a LinearLayoutManager, subclasses such as GridLayoutManager included. Its adapter must
 * also hold more than two items. Otherwise the scroll start is refused.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public final class ScrollBehavior extends AppBarLayout.Behavior {
    public final RecyclerView recyclerView;

    public ScrollBehavior(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        boolean shouldScroll;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager)) {
            shouldScroll = false;
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                shouldScroll = false;
            } else {
                final int count = adapter.getItemCount();
                // For example, two items give false and the app bar stays put, while three items
                // defer to the default app-bar behavior.
                shouldScroll = count > 2;
            }
        }
        if (shouldScroll) {
            return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
        } else {
            return false;
        }
    }
}
