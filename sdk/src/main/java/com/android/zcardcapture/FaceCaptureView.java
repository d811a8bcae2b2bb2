package com.android.zcardcapture;

import android.content.Context;
import android.content.res.Configuration;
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
    private static final String TAG = FaceCaptureView.class.toString();

    private Path clipPath;
    private Rect frame;
    private Rect lastFrame;
    private Paint ovalPaint;
    private Paint backgroundPaint;
    private Paint borderPaint;
    private Paint edgePaint;

    //Instruction Text Properties
    private String instructionText;
    private float instructionX;
    private float instructionY;
    private Paint instructionPaint;
    //Sub Instruction Text Properties
    private String subInstructionText;
    private float subInstructionX;
    private float subInstructionY;
    private Paint subInstructionPaint;

    /**
     * Instruction settings are read from the controller once, at construction. Later changes to
     * the controller are not seen by an existing view.
     */
    private void loadConfig() {
        clipPath = new Path();

        ovalPaint = new Paint();
        ovalPaint.setColor(Color.TRANSPARENT);
        ovalPaint.setStrokeWidth(1000.0f);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.TRANSPARENT);
        backgroundPaint.setStrokeWidth(1000.0f);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.RED);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(30.0f);

        edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        edgePaint.setColor(Color.TRANSPARENT);
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(30.0f);

        NorrilinAndroidMobileSDKController norrilinSDKController = NorrilinAndroidMobileSDKController.getInstance();
        //Instruction Config
        instructionX = norrilinSDKController.getInstructionMarginLeft();
        instructionY = norrilinSDKController.getInstructionMarginTop();
        instructionPaint = norrilinSDKController.getInstructionPaint();
        instructionText = norrilinSDKController.getInstructionText();

        //Sub Instruction Config
        subInstructionX = norrilinSDKController.getSubInstructionMarginLeft();
        subInstructionY = norrilinSDKController.getSubInstructionMarginTop();
        subInstructionPaint = norrilinSDKController.getSubInstructionPaint();
        subInstructionText = norrilinSDKController.getSubInstructionText();
    }

    /**
     * Constructor for a {@link FaceCaptureView} that calls the {@link #loadConfig()} method and
     * super(Context, AttributeSet).
     * @param context the {@link Context} of the camera.
     * @param attributeSet the {@link AttributeSet}
     */
    public FaceCaptureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        loadConfig();
    }

    /**
     * Helper method to check whether the screen layout size is large or bigger.
     * @param context the current {@link Context}
     * @return true if screen is large or bigger, false if not.
     */
    public static boolean isLargeScreen(Context context) {
        // Masking extracts the size class. Both LARGE and XLARGE pass.
        return (context.getResources().getConfiguration()
                .screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Set the frame that the card will be in.
     * @param frame the frame that will be used.
     */
    public void setFrame(Rect frame) {
        this.frame = frame;

    }

    /**
     * Draws the face oval, the dimmed surroundings and the instruction texts.
     * @param canvas the canvas that the instruction text will be drawn to.
     */
    @Override public void onDraw(Canvas canvas) {
        try {
            // The border is drawn only for a set, non-empty frame.
            if (frame != null && !frame.isEmpty()) {
                lastFrame = frame;
                canvas.drawRect(frame, borderPaint);
            }
            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();
            double rectWidthDouble;
            float offsetX;
            float offsetY;

            // The oval is 90% of the shorter side wide and 1.5 times that tall, or 1.2 times on
            // large screens. On a 1080x1920 canvas it is 972x1458 at offset (54, 231). In
            // landscape the height can exceed the canvas, which makes offsetY negative.
            float faceWidth = (float) (rectWidthDouble = (float) (Math.min(canvasWidth, canvasHeight) * 0.9));
            float faceHeight = (float) (rectWidthDouble * 1.5);
            if (isLargeScreen(getContext())) {
                faceHeight = (float) (rectWidthDouble * 1.2);
            }
            offsetX = (canvasWidth - faceWidth) / 2f;
            offsetY = (canvasHeight - faceHeight) / 2f;

            RectF faceFrame = new RectF(offsetX, offsetY, offsetX + faceWidth, offsetY + faceHeight);
            clipPath.reset();
            clipPath.addOval(faceFrame, Path.Direction.CW);
            // With INVERSE_EVEN_ODD the clip is everything outside the oval. The dimming below
            // therefore leaves the oval clear.
            clipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            canvas.drawOval(faceFrame,ovalPaint);
            // The clip stays in force for the rest of onDraw, so any text falling inside the oval
            // is not drawn.
            canvas.clipPath(clipPath);

            // This is ARGB black with alpha 0xA6 (166 of 255), about 65% opaque.
            canvas.drawColor(Color.parseColor("#A6000000"));


            if(instructionText!=null&&instructionPaint!=null){
                // Blank lines are skipped without advancing y. Each drawn line moves y down by its
                // glyph bounds height plus 5 px, not by the font line spacing.
                String[] instructions=instructionText.split("\\n");
                float currentY = instructionY;
                for(int i=0;i<instructions.length;i++){
                    if(instructions[i]==null||instructions[i].trim().equals(""))
                        continue;
                    canvas.drawText(instructions[i],instructionX,currentY,instructionPaint);
                    Rect rBounds = new Rect();
                    instructionPaint.getTextBounds(instructions[i],0,instructions[i].length(),rBounds);
                    currentY = currentY+rBounds.height()+5;
                }
            }


            // The sub-instruction appears only while a non-empty frame is set.
            if (frame != null && !frame.isEmpty() && subInstructionText != null && subInstructionPaint != null) {
                canvas.drawText(subInstructionText,subInstructionX,subInstructionY,subInstructionPaint);
            }
        } catch (Exception ex) {
            // drawing errors are ignored
        }
    }

    /**
     * Requests a redraw of the view.
     */
    public void redraw() {
        try{
                this.invalidate();
        }
        catch (Exception ex){

        }

    }
}
