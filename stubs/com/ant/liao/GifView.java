/*
 * Stands in for com.ant.liao.GifView (GifView library, not served here), written from the app's
 * calls: WebActivity's loading dialog does new GifView(context) and setGifImage(R.drawable.loading).
 * It shows the resource it is given: a GIF is decoded with android.graphics.Movie and played in a
 * loop; anything else is decoded as a bitmap and shown still.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

    private Movie mMovie;
    private Bitmap mBitmap;
    private long mMovieStart;

    public GifView(Context context) {
        super(context);
    }

    public void setGifImage(int resId) {
        byte[] data;
        try {
            InputStream in = getResources().openRawResource(resId);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                data = bytes.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            data = new byte[0];
        }
        mMovie = null;
        mBitmap = null;
        if (data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            mMovie = Movie.decodeByteArray(data, 0, data.length);
        }
        if (mMovie == null) {
            mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;
        if (mMovie != null) {
            w = mMovie.width();
            h = mMovie.height();
        } else if (mBitmap != null) {
            w = mBitmap.getWidth();
            h = mBitmap.getHeight();
        }
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            long now = SystemClock.uptimeMillis();
            if (mMovieStart == 0) {
                mMovieStart = now;
            }
            int duration = mMovie.duration();
            mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);
            mMovie.draw(canvas, getPaddingLeft(), getPaddingTop());
            if (duration > 0) {
                postInvalidateOnAnimation();
            }
        } else if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, getPaddingLeft(), getPaddingTop(), null);
        }
    }
}
