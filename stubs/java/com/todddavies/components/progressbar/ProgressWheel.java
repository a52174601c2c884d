// Stand-in for todddavies' ProgressWheel view: a ring whose arc shows the progress, in degrees
// (0 to 360).
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress = 0;

	/**
	 * The library's own attributes in attrs (colours, bar width, text) are ignored here.
	 */
	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float barWidth = 4 * getResources().getDisplayMetrics().density;
		// The library's default colours.
		rimPaint.setColor(0xAADDDDDD);
		barPaint.setColor(0xAA000000);
		for (Paint paint : new Paint[] { rimPaint, barPaint }) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(barWidth);
		}
	}

	public void setProgress(int degrees) {
		progress = degrees;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = barPaint.getStrokeWidth() / 2;
		bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset,
				getHeight() - getPaddingBottom() - inset);
		canvas.drawOval(bounds, rimPaint);
		canvas.drawArc(bounds, -90, progress, false, barPaint);
	}
}
