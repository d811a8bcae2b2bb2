/*
 * Text view that shows its text rotated to read bottom to top, by swapping width and height in
 * measure and layout and rotating the canvas when drawing.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Region;
import android.widget.TextView;

public class WatermarkTextView extends TextView{
    public WatermarkTextView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with swapped specs and then swapping the result makes the parent reserve a
        // tall strip; 200x40 text is reported as 40x200.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        return super.setFrame(l, t, l + (b - t ), t + (r - l));
    }

    @Override
    public void draw(Canvas c) {
        // Shifting down by the text width and rotating by -90 degrees lands the horizontally
        // laid-out text in that vertical strip.
        c.translate(0, getWidth());
        c.rotate(-90);

        c.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        super.draw(c);
    }
}
