/*
 * Draws the image and, when a label is set, a diagonal band carrying that text. The band is
 * rotated -45 degrees about the view's top-left corner. setExpired picks one of two band colors
 * and redraws only when the flag actually changes. setText stores the label without invalidating,
 * so the new text appears on the next draw.
 */
package com.syrarel.leitea.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CoverImageView extends ImageView {

    private String mText;

    private boolean mExpired;

    private Paint mPaint;

    public CoverImageView(Context context) {
        super(context);
        initView();
    }

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mExpired = false;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // Paint text size is in raw pixels, so it does not scale with screen density.
        mPaint.setTextSize(14.0f);
        mPaint.setColor(0xffffffff);
    }

    public void setText(String text) {
        mText = text;
    }

    public void setExpired(boolean expired) {
        // Skipping an unchanged value avoids an unneeded redraw.
        if (mExpired != expired) {
            mExpired = expired;
            invalidate();
        }
    }

    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
        // If the image itself fails to draw, the band is skipped for this frame as well.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();

            return;
        }

        if (mText != null) {
            // save/restore keeps the rotation from carrying over to later drawing on this canvas.
            canvas.save();
            Rect rect = new Rect();
            // The band is sized from the label's measured bounds, so longer text gets a wider
            // band.
            mPaint.getTextBounds(mText, 0, mText.length(), rect);

            canvas.rotate(-45, 0, 0);
            if(!mExpired){
            	 mPaint.setColor(0xff008dc2);
            } else {
            	 mPaint.setColor(0x9a000000);
            }
           
            Path path = new Path();
            // Before rotation the band is a trapezoid around the text. For a label 40 px wide and
            // 10 px tall, the top edge runs from x -24 to 25 at y 27, and the bottom edge from x
            // -42 to 43 at y 45.
            path.moveTo(0 - rect.width() / 2 - 4, rect.width() / 2 + rect.height() - 3);
            path.lineTo(0 + rect.width() / 2 + 5, rect.width() / 2 + rect.height() - 3);
            path.lineTo(0 + rect.width() / 2 + rect.height() + 13, rect.width() / 2 + rect.height() * 2 + 5);
            path.lineTo(0 - rect.width() / 2 - rect.height() - 12, rect.width() / 2 + rect.height() * 2 + 5);
            path.close();
            canvas.drawPath(path, mPaint);

            // The text goes on top of the band in white, whichever band color was used.
            mPaint.setColor(0xffffffff);
            // Starting at minus half the text width centers the label on the rotated axis. The
            // baseline sits at w/2 + 2h, which is 40 in the example above, inside the band.
            canvas.drawText(mText, 0 - rect.width() / 2, rect.width() / 2 + rect.height() * 2, mPaint);

            canvas.restore();
        }
    }
}
