/*
 * Draws a scan image that spins continuously, with a fixed button image centred on top. A Runnable
 * on the view's own Handler adds 5 degrees every 50 ms and calls invalidate, and onDraw rotates
 * the scan bitmap by the current angle. The constructor decodes both bitmaps, picks the drawing
 * size from config.reslevel and starts the loop. onDetachedFromWindow recycles the bitmaps and
 * stops the loop.
 */
package com.welvabex.spectrum2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class scanview extends View {
	private Matrix mMatrix = new Matrix();

	private Bitmap mScan = null;
	private Bitmap mBtn = null;

	private Handler mHandler = new Handler();

	/**
	 * degree stays within 0..355. lay is the side length whose half gives the rotation centre, and
	 * btn is the button's side length.
	 */
	private int degree = 0;
	private int lay = 710;
	private int btn = 400;

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			degree += 5;
			// Wrapping at 360 takes 72 steps per turn, about 3.6 seconds at 50 ms each.
			if (degree == 360) {
				degree = 0;
			}

			invalidate();// 只在主线程重画

			// Re-posts itself, so the loop runs until the callback is removed.
			mHandler.postDelayed(runnable, 50);
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		if (mScan != null && !mScan.isRecycled()) {
			mScan.recycle();
			mScan = null;
		}
		if (mBtn != null && !mBtn.isRecycled()) {
			mBtn.recycle();
			mBtn = null;
		}
		System.gc();
		// Removing the callback keeps the loop from invalidating a view whose bitmaps are already
		// gone.
		mHandler.removeCallbacks(runnable);
		super.onDetachedFromWindow();
	}

	public scanview(Context context, AttributeSet attrs) {
		super(context, attrs);

		mScan = BitmapFactory.decodeResource(getResources(), R.drawable.scan);
		mBtn = BitmapFactory.decodeResource(getResources(), R.drawable.scanbtn);

		System.out.printf("reslevel=%d\n", config.reslevel);
		// Level 2 uses 1065/600, level 1 uses 710/400, and any other value uses 460/200.
		if (config.reslevel == 2) {
			lay = 1065;
			btn = 600;
		} else if (config.reslevel == 1) {
			lay = 710;
			btn = 400;
		} else {
			lay = 460;
			btn = 200;
		}

		mHandler.postDelayed(runnable, 50);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// At level 1 the image spins about (355, 355), and the button is drawn at offset (710 -
		// 400) / 2 = 155 on both axes.
		mMatrix.setRotate(degree, lay / 2, lay / 2);
		canvas.drawBitmap(mScan, mMatrix, null);
		canvas.drawBitmap(mBtn, (lay - btn) / 2, (lay - btn) / 2, null);
	}
}
