package com.s16.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A header shown above the first row of a RecyclerView that scrolls with the list. attachTo puts
 * the list and the header into a FrameLayout (in the list's place), makes room above the first
 * row with an item decoration and moves the header with that row.
 */
public class RecyclerViewHeader extends FrameLayout {
    private RecyclerView mRecyclerView;

    public RecyclerViewHeader(Context context) {
        super(context);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the layout; its root is used when it is a RecyclerViewHeader, otherwise it is
     * wrapped in one.
     */
    public static RecyclerViewHeader fromXml(Context context, int layoutRes) {
        final RecyclerViewHeader header = new RecyclerViewHeader(context);
        final View view = LayoutInflater.from(context).inflate(layoutRes, header, false);
        if (view instanceof RecyclerViewHeader) {
            return (RecyclerViewHeader) view;
        }
        header.addView(view);
        return header;
    }

    /**
     * The list must already be in its parent.
     */
    public void attachTo(final RecyclerView recyclerView) {
        mRecyclerView = recyclerView;

        final ViewGroup parent = (ViewGroup) recyclerView.getParent();
        final int index = parent.indexOfChild(recyclerView);
        final ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        parent.removeViewAt(index);

        final FrameLayout frame = new FrameLayout(getContext());
        frame.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Keeps the size given in the header's own layout, if any.
        frame.addView(this, getLayoutParams() != null ? new LayoutParams(getLayoutParams())
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        parent.addView(frame, index, params);

        recyclerView.addItemDecoration(new HeaderDecoration());
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop) {
                    recyclerView.invalidateItemDecorations();
                }
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mRecyclerView != null) {
            mRecyclerView.invalidateItemDecorations();
        }
    }

    private int getHeaderHeight() {
        return getVisibility() == GONE ? 0 : getMeasuredHeight();
    }

    /**
     * Items of the first row: position 0, or the first span group of a grid.
     */
    private static boolean isFirstRow(RecyclerView recyclerView, int position) {
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) layoutManager;
            return grid.getSpanSizeLookup().getSpanGroupIndex(position, grid.getSpanCount()) == 0;
        }
        return position == 0;
    }

    private class HeaderDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (isFirstRow(parent, parent.getChildAdapterPosition(view))) {
                outRect.top = getHeaderHeight();
            }
        }

        /**
         * Called on every draw of the list: keeps the header on the space above the first row,
         * or out of sight when that row is scrolled away.
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            final View first = layoutManager != null ? layoutManager.findViewByPosition(0) : null;
            final float top = first != null ? layoutManager.getDecoratedTop(first) : -getHeight();
            setTranslationY(parent.getTop() + top - getTop());
        }
    }
}
