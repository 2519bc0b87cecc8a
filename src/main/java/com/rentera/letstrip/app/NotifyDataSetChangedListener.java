/*
 * Callback contract for telling a listener its underlying data set changed.
 */
package com.rentera.letstrip.app;

public interface NotifyDataSetChangedListener {
    public void notifyDataSetChanged();
}
