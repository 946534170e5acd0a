/*
 * Stands in for android.support.v4.widget.DrawerLayout (support-v4 after r7, not in the r7 jar),
 * written from the app's calls: MainActivity's layout holds the main content as the first child and
 * the side menu as a child with layout_gravity left/start; MainActivity calls openDrawer(Gravity.LEFT),
 * isDrawerOpen(Gravity.LEFT) and closeDrawers().
 * Drawers start hidden; an open drawer is shown over the dimmed content, and a touch outside it
 * closes it.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    private static final int SCRIM_COLOR = 0x99000000;

    private boolean mClosingTouch;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub shows the drawer at once, unlike the library, which slides it open with an
     * animation.
     */
    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + Gravity.toString(gravity));
        }
        drawer.setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * This stub hides drawers immediately, where the library animates them closed.
     */
    public void closeDrawers() {
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child)) {
                child.setVisibility(INVISIBLE);
            }
        }
        invalidate();
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) {
            child.setVisibility(INVISIBLE);
        }
    }

    /** The horizontal side (LEFT / RIGHT) a child is a drawer for, or 0 for the content. */
    private int side(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (indexOfChild(child) == 0 || gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return side == Gravity.LEFT || side == Gravity.RIGHT ? side : 0;
    }

    private boolean isDrawer(View child) {
        return side(child) != 0;
    }

    private View findDrawer(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (side(child) == side) {
                return child;
            }
        }
        return null;
    }

    private View shownDrawer() {
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && child.getVisibility() == VISIBLE) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == getChildAt(0) && shownDrawer() != null) {
            canvas.drawColor(SCRIM_COLOR);
        }
        return more;
    }

    /**
     * Here a drawer opens only through openDrawer, unlike the library, where a swipe from the
     * screen edge also pulls it out.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View drawer = shownDrawer();
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            if (drawer != null && !(x >= drawer.getLeft() && x < drawer.getRight()
                    && y >= drawer.getTop() && y < drawer.getBottom())) {
                closeDrawers();
                mClosingTouch = true;
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mClosingTouch) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mClosingTouch = false;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
