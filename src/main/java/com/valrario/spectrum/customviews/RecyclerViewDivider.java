/*
 * Adds fixed pixel gaps around every RecyclerView item. Adjacent items' offsets add up, so each
 * gap is counted twice between neighbours unless the top side is zeroed.
 */
package com.valrario.spectrum.customviews;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewDivider extends RecyclerView.ItemDecoration {

    private final int pixelWidth;
    private final int pixelHeight;

    public RecyclerViewDivider(int pixelWidth, int pixelHeight) {

        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Passing -1 as the width selects the second layout. In it, pixelHeight is used for the
        // bottom and both sides, and the top is 0. With (-1, 8), stacked items sit 8 px apart. In
        // the other layout, (4, 8) leaves 16 px between rows and 4 px on each side.
        if (this.pixelWidth == -1) {
            outRect.bottom = pixelHeight;
            outRect.top = 0;
            outRect.left = pixelHeight;
            outRect.right = pixelHeight;
        } else {
            outRect.bottom = pixelHeight;
            outRect.top = pixelHeight;
            outRect.left = pixelWidth;
            outRect.right = pixelWidth;
        }
    }
}
