package com.s16.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A text view that shows a limited number of lines (android:maxLines, 3 if not set) while
 * collapsed and all lines while expanded. toggle() animates the height; isExpanded() changes when
 * the animation ends, so right after toggle() it still reports the state being left.
 */
public class ExpandableTextView extends TextView {
    private static final int DEFAULT_COLLAPSED_LINES = 3;
    private static final long ANIMATION_DURATION = 300;

    private final int mCollapsedLines;
    private boolean mExpanded;
    private ValueAnimator mAnimator;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final int maxLines = getMaxLines();
        mCollapsedLines = (maxLines > 0 && maxLines < Integer.MAX_VALUE) ? maxLines : DEFAULT_COLLAPSED_LINES;
        setMaxLines(mCollapsedLines);
        if (getEllipsize() == null) {
            setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void toggle() {
        if (mExpanded) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * Shows all lines, animating the height up. Does nothing when expanded or animating.
     */
    public void expand() {
        if (mExpanded || mAnimator != null) {
            return;
        }
        final int startHeight = getHeight();
        setMaxLines(Integer.MAX_VALUE);
        animateHeight(startHeight, measureHeight(), true);
    }

    /**
     * Goes back to the collapsed lines, animating the height down. Does nothing when collapsed or
     * animating.
     */
    public void collapse() {
        if (!mExpanded || mAnimator != null) {
            return;
        }
        final int startHeight = getHeight();
        setMaxLines(mCollapsedLines);
        final int endHeight = measureHeight();
        // All lines stay visible while the height shrinks.
        setMaxLines(Integer.MAX_VALUE);
        animateHeight(startHeight, endHeight, false);
    }

    private int measureHeight() {
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return getMeasuredHeight();
    }

    private void animateHeight(int startHeight, int endHeight, final boolean expanded) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        mAnimator = ValueAnimator.ofInt(startHeight, endHeight);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                setLayoutParams(params);
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!expanded) {
                    setMaxLines(mCollapsedLines);
                }
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(params);
                mExpanded = expanded;
                mAnimator = null;
            }
        });
        mAnimator.start();
    }
}
