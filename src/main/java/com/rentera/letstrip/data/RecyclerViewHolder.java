package com.rentera.letstrip.data;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Plain holder for a row view and the view type it was created for.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    private final int mViewType;

    public RecyclerViewHolder(View itemView) {
        this(itemView, 0);
    }

    public RecyclerViewHolder(View itemView, int viewType) {
        super(itemView);
        mViewType = viewType;
    }

    public View getItemView() {
        return itemView;
    }

    public int getViewType() {
        return mViewType;
    }
}
