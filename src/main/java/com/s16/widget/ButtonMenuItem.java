/*
 * Wraps a single view as a MenuItem, so code that handles menu items can take a button too. The
 * getters read the view directly: id, content description, ImageView drawable, Checkable state,
 * visibility and enabled state. setChecked, setVisible and setEnabled write through to the view.
 * The other setters return this and change nothing. Sub-menus, intents, shortcuts, action
 * providers and expansion are all reported as absent. Nothing is stored beyond the view, so two
 * wrappers of the same view always agree.
 */
package com.s16.widget;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * A MenuItem backed by a button, so a button click can go through the same onMenuItemClick path
 * as popup menu items. Id, title (content description), icon, checked, enabled and visible state
 * are read from the view; setChecked/setEnabled/setVisible change it. Other setters do nothing.
 */
public class ButtonMenuItem implements MenuItem {
    /**
     * The only state this item has. Every getter that is not a constant reads from it.
     */
    private final View mView;

    public ButtonMenuItem(View view) {
        mView = view;
    }

    @Override
    public int getItemId() {
        // The view's id is the item id, so a switch on R.id values treats buttons and menu items
        // alike.
        return mView.getId();
    }

    @Override
    public int getGroupId() {
        // Always group 0; there is no group to take.
        return 0;
    }

    @Override
    public int getOrder() {
        // Always 0; the order of a button is not tracked.
        return 0;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        // Ignored. The title always comes from the view's content description.
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        return this;
    }

    @Override
    public CharSequence getTitle() {
        // The title is the view's content description, which is null if none is set.
        return mView.getContentDescription();
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        // No separate condensed title; it is the same as getTitle.
        return getTitle();
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        // Ignored. getIcon reads the view's drawable.
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        return this;
    }

    @Override
    public Drawable getIcon() {
        // Only an ImageView supplies an icon. Any other view gives null.
        return mView instanceof ImageView ? ((ImageView) mView).getDrawable() : null;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        return this;
    }

    @Override
    public Intent getIntent() {
        // Always null, since setIntent stores nothing.
        return null;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        return this;
    }

    @Override
    public char getNumericShortcut() {
        // 0 means there is no shortcut.
        return 0;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return 0;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        // Ignored. Whether the item can be checked depends only on the view's type.
        return this;
    }

    @Override
    public boolean isCheckable() {
        // True exactly when the view implements Checkable, e.g. CheckableImageButton.
        return mView instanceof Checkable;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        // For a view that is not Checkable, the call does nothing and isChecked stays false.
        if (mView instanceof Checkable) {
            ((Checkable) mView).setChecked(checked);
        }
        return this;
    }

    @Override
    public boolean isChecked() {
        return mView instanceof Checkable && ((Checkable) mView).isChecked();
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        // Hidden means GONE, which frees the layout space. isVisible is true only for VISIBLE, so
        // an INVISIBLE view reads as hidden.
        mView.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    @Override
    public boolean isVisible() {
        return mView.getVisibility() == View.VISIBLE;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        // Enabled state lives only on the view, so isEnabled sees changes made directly on the
        // view as well.
        mView.setEnabled(enabled);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return mView.isEnabled();
    }

    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
        // The listener is dropped. The caller must route clicks itself.
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    /**
     * No effect; a button has no action-bar placement.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public View getActionView() {
        // Returns the wrapped view, even though setActionView ignores its argument.
        return mView;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public boolean expandActionView() {
        // Nothing can expand, so this returns false and isActionViewExpanded stays false.
        return false;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return this;
    }
}
