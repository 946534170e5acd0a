/*
 * Stands in for android.support.v4.widget.SwipeRefreshLayout (support-v4 after r7, not in the r7
 * jar), written from the app's calls: layouts hold it around one list or page; screens call
 * setColorSchemeResources(int...), setOnRefreshListener(OnRefreshListener.onRefresh()),
 * setRefreshing(boolean), isRefreshing(), plus View's setEnabled/setVisibility/postDelayed.
 * Pulling down while the child is scrolled to its top shows a spinner in the scheme's colours; let
 * go past the trigger distance and it turns to refreshing and calls onRefresh. setRefreshing only
 * shows or hides the spinner, as in the library.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = .5f;

    private final int mTouchSlop;
    private final float mTriggerDistance;
    private final float mRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();
    private int[] mColors = {Color.BLACK};
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private long mRefreshStart;
    private boolean mBeingDragged;
    private float mDownX;
    private float mDownY;
    private float mStartY;
    private float mPull;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = 64 * density;
        mRadius = 20 * density;
    }

    public void setColorSchemeResources(int... colorResIds) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = getResources().getColor(colorResIds[i], getContext().getTheme());
        }
        if (colors.length > 0) {
            mColors = colors;
        }
        invalidate();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * In this stub the spinner appears or vanishes at once, while the library animates it in and
     * out.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing && !mRefreshing) {
            mRefreshStart = SystemClock.uptimeMillis();
        }
        mRefreshing = refreshing;
        invalidate();
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean canStartPull() {
        View target = getTarget();
        return isEnabled() && !mRefreshing && target != null && !target.canScrollVertically(-1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View target = getTarget();
        if (target != null) {
            target.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(),
                            MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target != null) {
            target.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
        }
    }

    /** Like the library, a child that does not scroll nestedly (ListView) cannot keep the pull from us. */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        View target = getTarget();
        if (target == null || target.isNestedScrollingEnabled()) {
            super.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canStartPull()) {
            return false;
        }
        track(ev);
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canStartPull() && !mBeingDragged) {
            return false;
        }
        track(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && mBeingDragged) {
            mPull = Math.max(0, (ev.getY() - mStartY) * DRAG_RATE);
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean trigger = action == MotionEvent.ACTION_UP && mPull > mTriggerDistance;
            // The spinner disappears at once on release below the trigger distance, unlike the
            // library, which animates it back up.
            mPull = 0;
            invalidate();
            if (trigger) {
                setRefreshing(true);
                if (mListener != null) {
                    mListener.onRefresh();
                }
            }
            return false;
        }
        return true;
    }

    /** Follows the gesture and decides when it becomes a downward pull. */
    private void track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mBeingDragged = false;
                mPull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (!mBeingDragged && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)) {
                    mBeingDragged = true;
                    mStartY = mDownY + mTouchSlop;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
            // This stub ignores secondary pointers such as ACTION_POINTER_DOWN and POINTER_UP and
            // keeps measuring from the first finger's down position, whereas the library switches
            // to the new active pointer when fingers change.
            default:
                break;
        }
    }

    /** The spinner: a white disc with an arc in the scheme's colours, growing with the pull, turning while refreshing. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mRefreshing && mPull <= 0) {
            return;
        }
        float progress = mRefreshing ? 1f : Math.min(1f, mPull / mTriggerDistance);
        float cy = mRefreshing ? mTriggerDistance / 2 + mRadius : Math.min(mPull, mTriggerDistance * 1.5f) - mRadius;
        float cx = getWidth() / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, mRadius, mPaint);
        float inner = mRadius * .55f;
        mArc.set(cx - inner, cy - inner, cx + inner, cy + inner);
        long elapsed = mRefreshing ? SystemClock.uptimeMillis() - mRefreshStart : 0;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRadius * .15f);
        mPaint.setColor(mColors[(int) (elapsed / 750 % mColors.length)]);
        mPaint.setAlpha(mRefreshing ? 255 : (int) (76 + 179 * progress));
        canvas.drawArc(mArc, -90 + elapsed * .36f % 360, 270 * progress, false, mPaint);
        if (mRefreshing) {
            postInvalidateOnAnimation();
        }
    }
}
