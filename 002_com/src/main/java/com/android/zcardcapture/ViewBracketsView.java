/*
 * Draws a translucent dark mask over everything outside a centered, card-shaped frame, then light
 * corner brackets on that frame. On the first draw the frame is sized from the canvas and cached
 * in `frame`, and every later draw reuses it. The mask uses `resultColor` when `resultBitmap` is
 * non-null and `maskColor` otherwise.
 */
package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public final class ViewBracketsView  extends View {
	private static final String TAG = ViewBracketsView.class.getName();

	private final Paint paint;
	private final int maskColor ;
	private final int resultColor ;
	private final int frameColor ;
	private Bitmap resultBitmap;
	private static final int LINES_WIDTH = 20;
	private static final int LINES_LENGTH = 55;
	private static final int MARGIN_WIDTH = 40;
	private static final int MARGIN_HEIGHT = 40;
	/**
	 * Width divided by height of the frame: height is derived as width / 0.637, so the frame is
	 * taller than it is wide.
	 */
	private static final float EDGE_RATIO_W_H = 0.637f;

	/**
	 * Null until the first `onDraw`, which computes it once from the canvas size.
	 */
	private Rect frame;

	public ViewBracketsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		maskColor = 0x99000000;
		resultColor = 0xb0000000;
		frameColor = 0xffcccccc;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		if( frame == null )
			frame = calculatePreviewFrame(width,height);

		paint.setColor(resultBitmap != null ? resultColor : maskColor);
		// The top and bottom strips span the full width, while the side strips run only between
		// `frame.top` and `frame.bottom`, so no area of the translucent mask is painted twice and
		// darkened.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);

		paint.setColor(frameColor);
		paint.setStrokeWidth(LINES_WIDTH);
		// Each corner gets one horizontal and one vertical stroke, `LINES_LENGTH` long and 20 px
		// wide, centered on the frame edge. At each corner one stroke is lengthened by half the
		// width (10 px), so the two strokes meet without a notch.
		canvas.drawLine(frame.left - LINES_WIDTH/2, frame.top,  frame.left+LINES_LENGTH, frame.top,  paint);
		canvas.drawLine(frame.left, frame.top, frame.left, frame.top+LINES_LENGTH, paint);
		canvas.drawLine(frame.right-LINES_LENGTH, frame.top,  frame.right + LINES_WIDTH/2, frame.top,  paint);
		canvas.drawLine(frame.right, frame.top, frame.right, frame.top+LINES_LENGTH, paint);
		canvas.drawLine(frame.right, frame.bottom-LINES_LENGTH, frame.right, frame.bottom + LINES_WIDTH/2, paint);
		canvas.drawLine(frame.right-LINES_LENGTH, frame.bottom, frame.right, frame.bottom, paint);
		canvas.drawLine(frame.left - LINES_WIDTH/2, frame.bottom,  frame.left+LINES_LENGTH, frame.bottom,  paint);
		canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - LINES_LENGTH, paint);
	}

	// Centers the card frame inside the view, leaving the margins on every side.
	private Rect calculatePreviewFrame(int width,int height) {
		int heightPreview = height - MARGIN_HEIGHT*2;
		int widthPreview = width - MARGIN_WIDTH*2;
		int widthFrame = widthPreview;
		// Worked example for a 1080x1920 canvas: the preview area is 1000x1840 and the height is
		// (int)(1000/0.637) = 1569, which fits. The frame is then left 40, right 1040, top 175,
		// bottom 1744.
		int heightFrame = (int)(widthFrame/EDGE_RATIO_W_H);
		// When the width-limited frame is taller than the preview area, the height is fitted
		// instead and the width is shrunk by the ratio.
		if( heightFrame > heightPreview ){
			heightFrame = heightPreview;
			widthFrame = (int)(heightFrame*EDGE_RATIO_W_H);
		}

		// Each edge is offset by half the unused preview space plus the margin, which centers the
		// frame.
		int right = (widthPreview + widthFrame)/2 + MARGIN_WIDTH;
		int top = (heightPreview - heightFrame)/2 + MARGIN_HEIGHT ;
		int left = (widthPreview - widthFrame)/2 + MARGIN_WIDTH;
		int bottom = (heightPreview + heightFrame)/2 + MARGIN_HEIGHT;
		return new Rect(left,top,right,bottom);
	}



}
