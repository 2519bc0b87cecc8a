/*
 * Wraps the support library's PopupMenu, whose constructor takes a gravity, and passes inflate,
 * getMenu and show straight through to it.
 */
package com.s16.widget;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * A popup menu with a gravity on every API level (the framework's gravity constructor needs API
 * 19), taking the framework's OnMenuItemClickListener.
 */
public class PopupMenuCompat {
    private final PopupMenu mPopupMenu;

    public PopupMenuCompat(Context context, View anchor, int gravity) {
        mPopupMenu = new PopupMenu(context, anchor, gravity);
    }

    public void inflate(int menuRes) {
        mPopupMenu.inflate(menuRes);
    }

    public Menu getMenu() {
        return mPopupMenu.getMenu();
    }

    public void setOnMenuItemClickListener(final android.widget.PopupMenu.OnMenuItemClickListener listener) {
        // The support menu has its own listener type, so the framework listener is wrapped in an
        // adapter that forwards each click and returns its result to the menu.
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onMenuItemClick(item);
            }
        });
    }

    public void show() {
        mPopupMenu.show();
    }
}
