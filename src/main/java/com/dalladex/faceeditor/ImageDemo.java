/*
 * A view that draws a private copy of the given bitmap and paints on it. A short tap samples the
 * pixel under the finger and draws a blurred circle of that same colour there, which blends the
 * spot with its surroundings. The brush radius `r` comes from BrushSize or from a local
 * "custom-message" broadcast. A scale gesture listener keeps a clamped zoom factor.
 */
package com.dalladex.faceeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

public class ImageDemo extends View {

    /**
     * Reused for every dab. Its colour and blur filter are replaced on each tap.
     */
    private Paint mPaint;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    /**
     * `bitmap` is the working copy that taps paint on and onDraw shows; `pcanvas` draws into it.
     */
    Bitmap bitmap;
    Canvas pcanvas;

    private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1.f;

    int start, end;
    private long startClickTime;
    private static final int MAX_CLICK_DURATION = 200;
    /**
     * Last touch point and brush radius, with the radius starting at 10 px.
     */
    int x = 0, y = 0,r = 10;

    public ImageDemo(Context c, Bitmap b) {
        super(c);
        Log.v("Panel", ">>>>>>");
        setFocusable(true);

        mPaint = new Paint();

        // This alpha is replaced by setColor at each tap, because Color.rgb gives a fully opaque
        // colour.
        mPaint.setAlpha(0);
        mPaint.setAntiAlias(true);
        getContext().getResources();

        // Copying into a new mutable bitmap leaves the caller's bitmap untouched.
        bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);

        pcanvas = new Canvas();
        pcanvas.setBitmap(bitmap);
        pcanvas.drawBitmap(b, 0, 0, null);

        // The receiver is removed in onDetachedFromWindow.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("custom-message"));

        mScaleDetector = new ScaleGestureDetector(c, new ScaleListener());


    }

    @Override
    protected void onDraw(Canvas canvas) {
        start = (canvas.getWidth() - bitmap.getWidth()) / 2;
        end = (canvas.getHeight() - bitmap.getHeight()) / 2;
        // Drawn at the top-left corner, so touch coordinates map straight to bitmap pixels.
        canvas.drawBitmap(bitmap, 0, 0, null);
        super.onDraw(canvas);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Both coordinates are shifted by 5 px before sampling and painting.
            x = (int) event.getX() + 5;
            y = (int) event.getY() + 5;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    //Touch started
                    startClickTime = Calendar.getInstance().getTimeInMillis();

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    //Touch ended
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    // Counts as a tap only when the press lasted under 200 ms. Only a point with
                    // both coordinates at or below zero is refused, which means a raw touch at or
                    // beyond 5 px above and left of the view.
                    if ((clickDuration < MAX_CLICK_DURATION) && (y > 0 || x > 0)) {

                        // getPixel throws IllegalArgumentException when the point is outside the
                        // bitmap. The catch below skips the dab, and the view still redraws.
                        int pixel = bitmap.getPixel(x, y);
                        if (pixel == Color.TRANSPARENT) {
                            Toast.makeText(getContext(), "TRANSPARENT area touched", Toast.LENGTH_SHORT).show();
                        } else {
                            int redValue = Color.red(pixel);
                            int blueValue = Color.blue(pixel);
                            int greenValue = Color.green(pixel);

                            mPaint.setColor(Color.rgb(redValue, greenValue, blueValue));
                            // The blur radius equals the brush radius. For example, r = 10 gives a
                            // 10 px circle whose edge fades over about 10 px.
                            mPaint.setMaskFilter(new BlurMaskFilter(r, BlurMaskFilter.Blur.NORMAL));
                            pcanvas.drawCircle(x, y, r, mPaint);
                        }
                    }
                }

            }
        } catch (IllegalArgumentException ee) {

        }
        // Runs for every touch event, including moves that change nothing.
        invalidate();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The app-wide manager would otherwise keep this view, its context and bitmap alive.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        super.onDetachedFromWindow();
    }

    public void BrushSize(int size) {
        r = size;
    }

    /**
     * The radius becomes the "pos" extra, or 0 when that extra is missing.
     */
    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            r = intent.getIntExtra("pos", 0);
        }
    };

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

            invalidate();
            return true;
        }
    }

}
