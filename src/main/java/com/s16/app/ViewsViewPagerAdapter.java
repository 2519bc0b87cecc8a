package com.s16.app;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter implementation for {@link ViewPager} whose pages are plain
 * views supplied by {@link #getView(LayoutInflater, ViewGroup, int)}.
 */
public abstract class ViewsViewPagerAdapter extends PagerAdapter {

	private Context mContext;
	private ViewPager mPager;
	private int mPositionState = POSITION_UNCHANGED;

	protected Context getContext() {
		return mContext;
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context
	 */
	public ViewsViewPagerAdapter(final Context context) {
		mContext = context;
	}

	public abstract View getView(final LayoutInflater inflater,
			final ViewGroup container, final int pos);

	public void bindView(final View view, final int pos) {
	}

	@Override
	public Object instantiateItem(final ViewGroup pager, final int pos) {
		View view;

		// getView() creates the page view for the given position.
		view = getView(LayoutInflater.from(pager.getContext()),
				pager, pos);

		// Views without ViewPager LayoutParams get default ones before being
		// added to the pager.
		if (view != null) {
			ViewPager.LayoutParams params = null;
			// Layout params of another type throw here; the exception is swallowed and default
			// pager params are used instead.
			try {
				params = (ViewPager.LayoutParams) view.getLayoutParams();
			} catch (final Exception e) {
			}

			if (params == null) {
				params = new ViewPager.LayoutParams();
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				pager.addView(view, params);
			} else
				pager.addView(view);

			// Each page is bound as it is created, so every page an update creates is bound.
			bindView(view, pos);
		}

		return view;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position,
			final Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		// The page key returned by instantiateItem is the view itself.
		return (object instanceof View) && (object == view);
	};

	// Returns POSITION_NONE while notifyDataSetChanged() runs so that all
	// pages are recreated, POSITION_UNCHANGED otherwise.
	@Override
	public int getItemPosition(final Object item) {
		return mPositionState;
	}

	@Override
	public void notifyDataSetChanged() {
		// POSITION_NONE must be set before the super call and reset after it, so only this
		// notification makes the pager recreate every page.
		mPositionState = POSITION_NONE;
		super.notifyDataSetChanged();
		mPositionState = POSITION_UNCHANGED;
	}

	@Override
	public void startUpdate(final ViewGroup container) {
		// The pager is captured on the first update, so getViewPager returns null before any
		// update runs.
		if (mPager == null) {
			mPager = (ViewPager) container;
		}

		super.startUpdate(container);
	}

	@Override
	public void finishUpdate(final ViewGroup container) {
		if (mPager == null) {
			mPager = (ViewPager) container;
		}

		super.finishUpdate(container);
	}

	@Override
	public Parcelable saveState() {
		return super.saveState();

	}

	@Override
	public void restoreState(final Parcelable state, final ClassLoader loader) {
		super.restoreState(state, loader);
	}

	public ViewPager getViewPager() {
		return mPager;
	}
}
