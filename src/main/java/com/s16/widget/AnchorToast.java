/*
 * Shows a short toast next to a view. It reads the anchor's position on screen and the window's
 * visible frame. If there is less than an estimated toast height above the anchor, the toast goes
 * just below the anchor; otherwise its bottom edge sits at the anchor's top. Both cases centre the
 * toast horizontally on the anchor.
 */
package com.s16.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * A short toast placed at an anchor view: centred on it horizontally, above it, or below it when
 * there is no room above.
 */
public class AnchorToast {
    /**
     * Multiplied by display density before use, so 48 dp is 144 px at density 3.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DP = 48;

    /**
     * Only the static show is meant to be used.
     */
    private AnchorToast() {
    }

    public static void show(Context context, CharSequence text, View anchor) {
        final int[] screenPos = new int[2];
        final Rect displayFrame = new Rect();
        anchor.getLocationOnScreen(screenPos);
        anchor.getWindowVisibleDisplayFrame(displayFrame);

        final float density = context.getResources().getDisplayMetrics().density;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // With CENTER_HORIZONTAL, the x offset is measured from the screen centre. A 100 px anchor
        // at x 900 on a 1080 px screen gives 900 + 50 - 540 = 410.
        final int offsetX = screenPos[0] + anchor.getWidth() / 2 - screenWidth / 2;

        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // The anchor's distance from the top of the visible frame decides between placing the
        // toast below and above.
        if (screenPos[1] - displayFrame.top < ESTIMATED_TOAST_HEIGHT_DP * density) {
            // With TOP gravity, a y of the anchor's top offset plus its height puts the toast's
            // top edge at the anchor's bottom.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, offsetX,
                    screenPos[1] - displayFrame.top + anchor.getHeight());
        } else {
            // With BOTTOM gravity, y is the distance from the anchor's top to the frame's bottom,
            // so the toast ends at the anchor's top.
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, offsetX,
                    displayFrame.bottom - screenPos[1]);
        }
        toast.show();
    }
}
