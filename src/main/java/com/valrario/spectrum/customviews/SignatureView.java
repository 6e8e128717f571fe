/*
 * Collects finger strokes into one shared Path, paints that path over the view's normal drawing,
 * and can render the whole view into a bitmap. Touch events extend the path and request a redraw,
 * onDraw paints it, and clear empties it. getBitmap runs the same draw pass into an offscreen
 * canvas, so the bitmap holds what the screen shows, background included.
 */
package com.valrario.spectrum.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad that takes a signature drawn with a finger, and gives it back as a bitmap of the view
 * (its background included).
 */
public class SignatureView extends View {

    /**
     * Holds every stroke since the last clear; each ACTION_DOWN starts a new contour with moveTo
     * instead of wiping the earlier ones.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Keeps the scrolling screen around the pad from taking the stroke.
        getParent().requestDisallowInterceptTouchEvent(true);
        // ACTION_UP and any other action add nothing to the path, but they still redraw and are
        // consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            path.lineTo(event.getX(), event.getY());
        }
        invalidate();
        // Returning true claims the gesture; if this returned false, the view would not receive
        // the ACTION_MOVE events that follow the down.
        return true;
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    public Bitmap getBitmap() {
        // Width and height are zero before layout, and Bitmap.createBitmap throws
        // IllegalArgumentException for a zero size, so this needs a laid-out view.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
