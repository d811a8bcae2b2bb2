/*
 * Draws a camera overlay that darkens everything outside a centred card frame and marks the
 * frame's corners with light grey brackets. On the first draw, the frame is sized from the canvas
 * and the aspect ratio given to the constructor, then reused.
 */
package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings({"UnusedDeclaration", "JavaDoc"})
public final class ViewBracketsView extends View {
    private final Paint paint;
    private Rect frame;
    private Bitmap overlayBitmap;
    private float aspectRatio = 0.677f;
    private final int dimColor;
    private final int imageDimColor;
    private final int bracketColor;

    public ViewBracketsView(Context context, AttributeSet attrs, float ratio) {
        super(context, attrs);

        paint = new Paint();

        // ARGB colours: the dim colours are translucent black, so the preview stays visible around
        // the frame.
        dimColor = 0x99000000;
        imageDimColor = 0xB0000000;
        bracketColor = 0xFFCCCCCC;

        aspectRatio = ratio;
    }

    // Finds the largest rect with the aspect ratio that fits inside the canvas minus 40 pixels on
    // each side, then centres it. For a 1000x1920 canvas and ratio 0.677, the inner area is
    // 920x1840 and the height is 1358, so the frame is 40,281 to 960,1639.
    private Rect computeFrame(int width, int height) {
        width = width - 80;
        height = height - 80;
        int frameWidth;
        int frameHeight;
        int top;
        int right;
        int bottom;
        int left;


       frameHeight = (int) (width/aspectRatio);
        // If the width makes the frame too tall, the height becomes the limit and the width is
        // derived from it instead.
        if (frameHeight > height) {
           frameWidth = (int) (height * aspectRatio);
            frameHeight = height;
        } else {
            frameWidth = width;
        }


        // The added 40 shifts the centred rect back past the left and top margins.
        right = (width + frameWidth) / 2 + 40;
        top = (height - frameHeight) / 2 + 40;
        left = (width - frameWidth) / 2 + 40;
        bottom = (height + frameHeight) / 2 + 40;

        return new Rect(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Computed only once, so later changes in canvas size keep the first frame.
        if (frame == null) {
            frame = computeFrame(width, height);
        }

        paint.setColor(overlayBitmap != null ? imageDimColor : dimColor);

        // The full-width top and bottom bands plus the side bands between them cover the area
        // outside the frame without overlapping.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);


        paint.setColor(bracketColor);
        // Each arm is 55 pixels long. Some arms start 10 pixels past the corner, which is half the
        // stroke width, so they cover the corner where the two strokes meet.
        paint.setStrokeWidth(20);
        // Top left corner, horizontal arm
        canvas.drawLine(frame.left-10, frame.top, frame.left + 55, frame.top, paint);
        // Top left corner, vertical arm
        canvas.drawLine(frame.left, frame.top, frame.left, frame.top + 55, paint);
        // Top right corner, horizontal arm
        canvas.drawLine(frame.right - 55, frame.top, frame.right+10, frame.top, paint);
        // Top right corner, vertical arm
        canvas.drawLine(frame.right, frame.top, frame.right, frame.top + 55, paint);
        // Bottom right corner, vertical arm
        canvas.drawLine(frame.right, frame.bottom- 55, frame.right, frame.bottom+10, paint);
        // Bottom right corner, horizontal arm
        canvas.drawLine(frame.right - 55, frame.bottom, frame.right, frame.bottom, paint);
        // Bottom left corner, horizontal arm
        canvas.drawLine(frame.left-10, frame.bottom, frame.left + 55, frame.bottom, paint);
        // Bottom left corner, vertical arm
        canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom- 55, paint);
    }
}
