/*
 * Draws a progress ring: a full circle in one colour, then an arc or a pie whose sweep is progress
 * out of max, then an optional string centred on the ring. Every look setting is read once from
 * XML attributes in the constructor, with defaults when an attribute is absent. One Paint is
 * reused for every step of onDraw, so each step sets its own style, width and colour. setProgress
 * and setStr ask for a redraw; setMax only stores the value, which shows at the next redraw.
 */
package com.welvabex.spectrum2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc for progress over max, and the text given to setStr in its middle.
 */
public class RoundProgressBar extends View {
	private Paint paint = new Paint();
	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int textColor;
	private float textSize;
	private boolean textIsDisplayable;
	private int style;
	private int max;
	private int progress = 0;
	private String str = "";

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.BLUE);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 10);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.BLACK);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 30);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, 0);
		a.recycle();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring fits the smaller side and is anchored top-left: a 200 by 300 view gives centre
		// 100, and with the default width 10 the radius is 95, so the stroke's outer edge reaches
		// exactly 100.
		float centre = Math.min(getWidth(), getHeight()) / 2f;
		float radius = centre - roundWidth / 2;
		RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(centre, centre, radius, paint);

		// 0 = STROKE draws the arc on the ring, 1 = FILL a pie
		paint.setColor(roundProgressColor);
		paint.setStyle(style == 0 ? Paint.Style.STROKE : Paint.Style.FILL);
		// A max of zero or less draws no arc, so the division never runs with a zero divisor. The
		// sweep starts at -90 degrees, the top, and runs clockwise: progress 25 of max 100 gives
		// 90 degrees. useCenter is true only for the fill style, which closes the arc into a pie.
		if (max > 0)
			canvas.drawArc(oval, -90, 360f * progress / max, style != 0, paint);

		if (textIsDisplayable) {
			// The paint still carries the ring's stroke width and the arc's style, so both are
			// reset before the text.
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			// x takes off half the measured width to centre the string; the baseline sits half a
			// text size below the centre, which only roughly centres it vertically.
			canvas.drawText(str, centre - paint.measureText(str) / 2, centre + textSize / 2, paint);
		}
	}

	public void setMax(int max) {
		// Unlike the two setters below, this requests no redraw.
		this.max = max;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	public void setStr(String str) {
		this.str = str;
		postInvalidate();
	}
}
