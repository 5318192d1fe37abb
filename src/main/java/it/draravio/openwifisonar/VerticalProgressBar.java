package it.draravio.openwifisonar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal ProgressBar turned on its side: it is laid out and drawn with width and height
 * swapped and rotated a quarter turn, so the progress fills from the bottom up.
 */
public class VerticalProgressBar extends ProgressBar {

	/**
	 * Only this two-argument constructor exists, so the bar can be built from a layout file but
	 * not from code alone.
	 */
	public VerticalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure with the specs swapped, then swap the result back, so the parent lays out an
		// upright bar.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Pass the sizes on swapped so the parent class sizes its drawable as a horizontal bar.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After the -90 turn a drawn x lands at screen y = -x. Shifting left by the height puts x
		// = 0 on the bottom edge, so progress grows upward.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}
}
