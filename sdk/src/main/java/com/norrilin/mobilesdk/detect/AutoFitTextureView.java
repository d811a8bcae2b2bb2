/*
 * A TextureView whose measured size follows the width-to-height ratio set by setAspectRatio, and
 * which takes the offered size unchanged while no ratio is set.
 */
package com.norrilin.mobilesdk.detect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    // Size the textures ratio width and height for aspect ratio
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // set aspect ratio; negative sizes are rejected
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        // Zero is allowed and switches ratio sizing off. requestLayout makes onMeasure apply the
        // new ratio.
        requestLayout();
    }

    // measure the view so that it keeps the set aspect ratio
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // The view covers the offered area, so one side may exceed it. For example, 1080 by
            // 1920 with ratio 4:3 gives 2560 by 1920, because 1080 is not above 1920*4/3. Integer
            // division truncates.
            if (width > height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }
}
