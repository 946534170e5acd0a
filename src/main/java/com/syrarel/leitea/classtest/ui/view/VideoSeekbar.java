/*
 * Draws a rounded bar from the left edge whose width is a percentage of the view's width, orange
 * when the flag is set and light blue otherwise.
 */
package com.syrarel.leitea.classtest.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class VideoSeekbar extends RelativeLayout {
    private float percent;
    private boolean flag;
    private Paint paint;
    private float round;
    /**
     * arg is a percentage, so 25 on a 400 px view gives a 100 px bar. flag picks the colour and
     * round sets the corner radius; invalidate redraws with the new values.
     */
    public void setProgress(int arg,boolean flag,float round){
        this.flag = flag;
        this.percent = arg / 100f;
        this.round = round;
        this.invalidate();
    }

    public VideoSeekbar(Context context) {
        this(context, null);
    }

    public VideoSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint = new Paint();
        // The colour is read at draw time, so it follows the flag from the latest setProgress
        // call.
        if (flag){
            paint.setColor(Color.parseColor("#ffbd5b"));
        }else {
            paint.setColor(Color.parseColor("#a7e8ff"));
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        RectF rect = new RectF(0f, 0f, getWidth()*percent, getHeight());
        canvas.drawRoundRect(rect, round, round, paint);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
