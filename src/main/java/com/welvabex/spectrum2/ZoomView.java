/*
 * Draws a round colour-and-brightness control into an offscreen bitmap and turns touches into
 * changes to the current light in config.lights. A touch-down picks a gesture by its distance from
 * the centre. The centre toggles brightness between 0 and 200, the ring samples a pixel colour,
 * and the outer knob is dragged along a 270-degree dial. MOVE_STATE keeps that gesture until the
 * finger lifts.
 */
package com.welvabex.spectrum2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ZoomView extends View {
	private int STATE_NONE = 0;
	private int STATE_BTN = 1;
	private int STATE_COLOR = 2;
	private int STATE_BR = 3;
	private int MOVE_STATE = STATE_NONE;
	private Canvas canvas;
	private Bitmap resBitmap = null;
	private Bitmap layBitmap = null;
	private Bitmap swbtn = null;
	private Bitmap bg = null;
	private Bitmap point = null;
	private int rotX = config.ly_Radius, rotY = config.ly_Radius;
	private int brX = 0, brY = 0, btnX = 0, btnY = 0;
	private Rect srcRect;
	private Point dstPoint;
	private Paint paint = new Paint();
	/**
	 * moveTimes++>10 compares the old value, so starting from 8 the first drag update comes on the
	 * fourth move, then on every twelfth move after each reset to 0.
	 */
	private int moveTimes = 8;
	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		btnX = config.ly_Radius - config.Btn_Radius;
		btnY = config.ly_Radius - config.Btn_Radius;
		Bitmap tmp = BitmapFactory.decodeResource(getResources(),R.drawable.colorbg);
		bg = Bitmap.createScaledBitmap(tmp, config.ly_Radius*2, config.ly_Radius*2, false);
		tmp = BitmapFactory.decodeResource(getResources(),R.drawable.point);
		point = Bitmap.createScaledBitmap(tmp, config.Br_Radius*2, config.Br_Radius*2, false);
		tmp = BitmapFactory.decodeResource(getResources(), R.drawable.swbtn);
		swbtn = Bitmap.createScaledBitmap(tmp, config.Btn_Radius*2, config.Btn_Radius*2, false);

		srcRect = new Rect(0,0,config.RADIUS*2,config.RADIUS*2);
		dstPoint = new Point(0,0);
		resBitmap = Bitmap.createBitmap(config.ly_Radius*2, config.ly_Radius*2,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(resBitmap);
		drawLayout();

	}
	@Override
 	protected void onDetachedFromWindow()
 	{
 		if(point != null && !point.isRecycled()) {
 			point.recycle();
 			point = null;
 		}
 		if(resBitmap != null && !resBitmap.isRecycled()) {
 			resBitmap.recycle();
 			resBitmap = null;
 		}
 		System.gc();
 		super.onDetachedFromWindow();
 	}

	/**
	 * Uses the truncated distance from the centre: 0 up to Btn_Radius inclusive, 1 while strictly
	 * below clrdisc_Radius, otherwise 2. For example, an offset of (30, 40) gives a distance of
	 * 50.
	 */
	private int GetRange(int x, int y) {
		int sidelen;

		sidelen = (int) Math.sqrt(Math.pow(Math.abs(x - rotX), 2)
				+ Math.pow(Math.abs(y - rotY), 2));

		if (sidelen<=config.Btn_Radius) return 0;
		else if ((sidelen>config.Btn_Radius) && (sidelen<config.clrdisc_Radius)) return 1;
		else return 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		int range = GetRange(x, y);
		if (action == MotionEvent.ACTION_DOWN) {
			if (range == 0) {
				MOVE_STATE  = STATE_BTN;

				paint.setColor(config.lights.get(config.curBulb).Color);
				canvas.drawCircle(config.ly_Radius, config.ly_Radius, config.Btn_Radius, paint);
			}
			else if (range == 1) {
				MOVE_STATE  = STATE_COLOR;
				getViewBitmap(this);//get screen bmp
				// Samples the snapshot just taken; later samples during the same drag reuse this
				// snapshot instead of taking a new one.
				config.lights.get(config.curBulb).Color = layBitmap.getPixel(x, y);
				SetLight();
			}
			else
			{
				// Outside the ring, only a touch strictly inside the knob's square starts a drag;
				// SetLight runs either way.
				if ((x>brX)&&(x<brX+config.Br_Radius*2)&&(y>brY)&&(y<brY+config.Br_Radius*2))
				{
					MOVE_STATE = STATE_BR;
				}
				SetLight();
			}
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (MOVE_STATE == STATE_COLOR) {
				// Leaving the ring skips this move without redrawing but keeps STATE_COLOR, so
				// coming back to the ring resumes the drag.
				if (range != 1) return false;
				config.lights.get(config.curBulb).x = x;
				config.lights.get(config.curBulb).y = y;
				srcRect.offsetTo(x-config.RADIUS,y-config.RADIUS);
				dstPoint.set(x-config.RADIUS,config.RADIUS+y);

				if (moveTimes++>10) {
				 	moveTimes = 0;
				 	config.lights.get(config.curBulb).Color = layBitmap.getPixel(x, y);
					SetLight();
				}
				drawLayout();
			} else if (MOVE_STATE==STATE_BR) {
				float angle;
				int sidelen;
				int newx, newy;

				sidelen = (int) Math.sqrt(Math.pow(Math.abs(x - rotX), 2)
						+ Math.pow(Math.abs(y - rotY), 2));
				angle = (float)(180*Math.asin((float)Math.abs(y-rotY)/sidelen)/Math.PI);
				newy = (int) (config.br_Radius*Math.sin(angle*Math.PI/180));
				newx = (int) (config.br_Radius*Math.cos(angle*Math.PI/180));
				// Screen y grows downward, so y>rotY means below the centre, where only angles up
				// to 45 degrees count; this leaves a 90-degree gap at the bottom. The four cases
				// map the touch onto a dial that runs clockwise from 0 at lower left, through 135
				// at the top, to 270 at lower right.
				if (x>rotX) {
					if (y>rotY) {
						if (angle>45) return false;
						brX = config.br_Radius+newx;
						brY = config.br_Radius+newy;
						angle = 225+angle;
					}
					else {
						brX = config.br_Radius+newx;
						brY = config.br_Radius-newy;
						angle = 225-angle;
					}
				}
				else {
					if (y>rotY) {
						if (angle>45) return false;
						brX = config.br_Radius-newx;
						brY = config.br_Radius+newy;
						angle = 45-angle;
					}
					else {
						brX = config.br_Radius-newx;
						brY = config.br_Radius-newy;
						angle = 45+angle;
					}
				}
				// The cast binds to angle alone, then integer arithmetic scales 0..270 to 0..200;
				// the top of the dial, 135, gives 100.
				config.lights.get(config.curBulb).br = (int)angle*200/270;
				drawLayout();
				if (moveTimes++>10) {
					moveTimes = 0;
					SetLight();
				}
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (MOVE_STATE == STATE_BTN) {
				// Toggles off (br 0, dark grey centre) or on at 200, and SetAngle moves the knob
				// to match.
				if (config.lights.get(config.curBulb).br==0) {
					config.lights.get(config.curBulb).br = 200;
					paint.setColor(config.lights.get(config.curBulb).Color);
				}
				else  {
					config.lights.get(config.curBulb).br = 0;
					paint.setColor(0xff222222);
				}

				SetAngle(config.lights.get(config.curBulb).br);
				canvas.drawCircle(config.ly_Radius, config.ly_Radius, config.Btn_Radius, paint);
				config.SendMsg(null,config.BLE_BTN_SWITCH, (byte)0);
			}
			else if (MOVE_STATE == STATE_BR) {
				SetLight();
			}
			else if (MOVE_STATE == STATE_COLOR) {
				drawLayout();
				SetLight();
			}

			MOVE_STATE = STATE_NONE;
		}
		invalidate();
		return true;
	}

	private void drawLayout() {
		// The disc is drawn after the centre fill and the switch icon, so it covers them wherever
		// its own pixels are opaque.
		paint.setColor(Color.rgb(240, 244, 247));
		canvas.drawPaint(paint);
		if (config.lights.get(config.curBulb).br!=0)
			paint.setColor(config.lights.get(config.curBulb).Color);
		else
			paint.setColor(0xff222222);
		canvas.drawCircle(config.ly_Radius, config.ly_Radius, config.Btn_Radius, paint);
		canvas.drawBitmap(swbtn,config.ly_Radius-config.Btn_Radius,config.ly_Radius-config.Btn_Radius,  null);
		canvas.drawBitmap(bg, 0, 0,  null);
		canvas.drawBitmap(point, brX, brY,  null);
	}

	/**
	 * Copies the view's drawing into layBitmap through the drawing cache, forcing caching on with
	 * a transparent background and restoring both settings after the copy. Returns null, with
	 * layBitmap unchanged, when no cache is built.
	 */
	private Bitmap getViewBitmap(View v) {
		v.clearFocus();
		v.setPressed(false);

		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);

		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		if (cacheBitmap == null) {
			return null;
		}
		layBitmap = Bitmap.createBitmap(cacheBitmap);

		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);

		return layBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawLayout();
		canvas.drawBitmap(resBitmap,  0, 0, null);
	}

	/**
	 * Inverse of the drag mapping: progress 0..200 becomes 0..270 dial degrees, then an angle from
	 * the horizontal plus a quadrant. For example, 100 gives 135, region 3 and angle 90, so the
	 * knob's corner is (br_Radius, 0), the top of the dial.
	 */
	public void SetAngle(int progress) {
		float angle;
		int reg = 0;
		int newx,newy;
		angle = 270*progress/200;
		if (angle<45) {
			angle = 45-angle;
			reg = 1;
		}
		else if (angle<135) {
			angle = angle-45;
			reg = 2;
		}
		else if (angle<225) {
			angle = 90-(angle-135);
			reg = 3;
		}
		else {
			angle = angle-225;
			reg = 4;
		}
		newy = (int) (config.br_Radius*Math.sin(angle*Math.PI/180));
		newx = (int) (config.br_Radius*Math.cos(angle*Math.PI/180));
		if (reg==1) {
			brX = config.br_Radius-newx;
			brY = config.br_Radius+newy;
		}
		else if (reg==2) {
			brX = config.br_Radius-newx;
			brY = config.br_Radius-newy;
		}
		else if (reg==3) {
			brX = config.br_Radius+newx;
			brY = config.br_Radius-newy;
		}
		else if (reg==4) {
			brX = config.br_Radius+newx;
			brY = config.br_Radius+newy;
		}

		drawLayout();
	}

    /**
     * Every colour and brightness change made on the disc is passed on as BLE_BTN_BR.
     */
    private void SetLight()
    {
    	config.SendMsg(null,config.BLE_BTN_BR, null);
    }
}
