// Stand-in for the Android support library's DrawerLayout: a FrameLayout whose start-gravity child is a drawer,
// hidden while closed and drawn over the dimmed content while open; lock modes gate the edge swipe and the
// tap outside that open and close it.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        /**
         * Never called by this stub; the library's layout reports dragging, settling and idle
         * states here.
         */
        void onDrawerStateChanged(int newState);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();
    private int lockMode = LOCK_MODE_UNLOCKED;
    private boolean open;
    private float downX;
    private boolean tracking;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean isStart(int gravity) {
        int direction = getLayoutDirection();
        return (Gravity.getAbsoluteGravity(gravity, direction) & Gravity.HORIZONTAL_GRAVITY_MASK)
                == (Gravity.getAbsoluteGravity(Gravity.START, direction) & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    private boolean isDrawer(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        // Only a start-gravity child counts as a drawer. The library also accepts an end-gravity
        // drawer. Here openDrawer(Gravity.END) throws even when one is laid out.
        return gravity != LayoutParams.UNSPECIFIED_GRAVITY && isStart(gravity);
    }

    private View findDrawer() {
        for (int i = 0; i < getChildCount(); i++)
            if (isDrawer(getChildAt(i)))
                return getChildAt(i);
        return null;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child) && !open)
            child.setVisibility(GONE);
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED)
            closeDrawers();
    }

    public boolean isDrawerOpen(int gravity) {
        return open && isStart(gravity);
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer();
        if (drawer == null || !isStart(gravity))
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        if (open)
            return;
        open = true;
        drawer.setVisibility(VISIBLE);
        bringChildToFront(drawer);
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            // The offset jumps straight to 1 here, and to 0 on close, with no animation, where the
            // library slides the drawer and reports the offsets in between.
            listener.onDrawerSlide(drawer, 1f);
            listener.onDrawerOpened(drawer);
        }
    }

    public void closeDrawers() {
        View drawer = findDrawer();
        if (!open || drawer == null)
            return;
        open = false;
        drawer.setVisibility(GONE);
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerSlide(drawer, 0f);
            listener.onDrawerClosed(drawer);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The drawer is the front child while open: dim what is drawn before it.
        if (open && child == findDrawer())
            canvas.drawColor(0x99000000);
        return super.drawChild(canvas, child, drawingTime);
    }

    /** Unlocked: a touch outside the open drawer closes it; a swipe from the start edge opens it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View drawer = findDrawer();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            float edge = 20 * getResources().getDisplayMetrics().density;
            tracking = drawer != null && lockMode == LOCK_MODE_UNLOCKED && (open
                    ? downX < drawer.getLeft() || downX >= drawer.getRight()
                    : rtl ? downX > getWidth() - edge : downX < edge);
            return open && tracking;
        }
        if (!open && tracking && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && (rtl ? downX - ev.getX() : ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            tracking = false;
            openDrawer(Gravity.START);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (open && tracking && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            tracking = false;
            // Closes on any release after a touch outside the drawer, with no animation, where the
            // library slides it shut.
            closeDrawers();
            return true;
        }
        return tracking || super.onTouchEvent(ev);
    }
}
