/*
 * Draws a capture overlay on top of a camera preview. It outlines the rectangle passed to setFrame
 * in red and computes a centred oval from the canvas size. It draws instruction text, then dims
 * everything outside the oval. The paints, instruction text and margins are read once when the
 * view is built, and nothing appears until setFrame has supplied a frame.
 */
package com.android.zcardcapture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

public final class FaceCaptureView extends View {
    private Path clipPath = new Path();

    private Paint ovalPaint, borderPaint, eraserPaint;
    private Rect frame;


    private Bitmap overlayBitmap = null;

    private void initPaints() {
        ovalPaint = new Paint();
        ovalPaint.setColor(Color.TRANSPARENT);
        ovalPaint.setStrokeWidth(1000);

        eraserPaint = new Paint();
        eraserPaint.setColor(Color.TRANSPARENT);
        eraserPaint.setStrokeWidth(1000);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.RED);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(20);

        // These values are copied when the view is constructed, so later changes to the
        // controller's margins or text are not seen by this view.
        instructionMarginLeft = NorrilinAndroidMobileSDKController.getInstance().getInstructionMarginLeft();
        instructionMarginTop = NorrilinAndroidMobileSDKController.getInstance().getInstructionMarginTop();
        instructionPaint = NorrilinAndroidMobileSDKController.getInstance().getInstructionPaint();
        instructionText = NorrilinAndroidMobileSDKController.getInstance().getInstructionText();
    }

    private String instructionText;
    private Paint instructionPaint;
    private float instructionMarginLeft;
    private float instructionMarginTop;
    public FaceCaptureView(Context context, AttributeSet attr) {
        super(context, attr);
        initPaints();

    }

    public void setFrame(Rect frameRect){
        frame = frameRect;
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // onDraw can run before setFrame, so a null frame leaves the view blank.
            if (frame == null) {
                return;
            }
            canvas.drawRect(frame,borderPaint);
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            // For a 1080x1920 canvas, minLength is 972 and maxLength is 1458 (1166.4 on large
            // screens), which gives x = 54 and y = 231 on the normal path.
            float minLength = (float)(Math.min(width, height) * 0.9);
            float maxLength = (float)(minLength * 1.5);
            if(isLargeScreen(this.getContext())){
                maxLength = (float)(minLength * 1.2);
            }
            float x = (width - minLength)/2;
            float y = (height - maxLength)/2;

            RectF rect = new RectF(x, y, x + minLength, y + maxLength);

            clipPath.reset();
            clipPath.addOval(rect, Path.Direction.CW);
            // The inverse fill makes the clip region everything outside the oval, so the later
            // drawColor dims only the surroundings and leaves the oval clear.
            clipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

            canvas.drawOval(rect, ovalPaint);
            // The text and the border are drawn before the clip, so any part of them lying outside
            // the oval is then covered by the dimming layer.
            if (instructionText != null && instructionPaint != null) {
                canvas.drawText(instructionText, instructionMarginLeft, instructionMarginTop,
                        instructionPaint);
            }
            canvas.clipPath(clipPath);
            canvas.drawColor(Color.parseColor("#A6000000"));
        }catch(Exception exc){
            exc.printStackTrace();
        }
    }

    /**
     * invalidate only schedules onDraw; any exception is printed rather than passed to the caller.
     */
    public void redraw() {
        try {
            invalidate();
        }catch(Exception exc){
            exc.printStackTrace();
        }
    }

    /**
     * Returns true for the large and xlarge size classes, which get the shorter 1.2 oval ratio.
     */
    public static boolean isLargeScreen(Context context) {
        int sizeBit = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (sizeBit >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }
}
