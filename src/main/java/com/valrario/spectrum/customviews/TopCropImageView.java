/*
 * Keeps an image filling the whole view, scaled evenly and pinned to the content area's top-left
 * corner, so any overflow is cut off at the right or bottom. The constructors switch the scale
 * type to MATRIX. The scale-only matrix is recomputed whenever the frame is set or the view is
 * laid out.
 */
package com.valrario.spectrum.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class TopCropImageView extends AppCompatImageView {

    public TopCropImageView(Context context)
    {
        super(context);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    /**
     * MATRIX scale type is needed for setImageMatrix to take effect; the other scale types make
     * ImageView compute its own matrix.
     */
    private void init()
    {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Does nothing until a drawable is set. Sizes exclude padding.
     */
    private void recomputeImgMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        final Matrix matrix = getImageMatrix();
        float scale;
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        final int drawableWidth = d.getIntrinsicWidth();
        final int drawableHeight = d.getIntrinsicHeight();

        // Compares aspect ratios by cross-multiplying and picks the larger of the two scale
        // factors, so the image covers the view. A 50x50 image in a 100x200 view: 10000 > 5000, so
        // scale = 200/50 = 4, giving 200x200 with 100 px cut on the right.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth)
            scale = (float) viewHeight / (float) drawableHeight;
        else
            scale = (float) viewWidth / (float) drawableWidth;

        // Only a scale is set, with no translation, so the image stays anchored at the top-left.
        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
    }
}
