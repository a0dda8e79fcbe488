/*
 * Draws Bar objects as a vertical bar chart with markings, a zero line, a y-axis and labelled
 * ticks. updateBars runs on setBars and on size changes; it sets the scale, writes each bar's
 * pixel Rect and collects tick values. onDraw only reads these results.
 */
package fenvedex.de.gertesteuerung.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.tools.Pair;

import java.util.HashSet;
import java.util.Set;

public class BarChartView extends View {
	private Bar[] bars = new Bar[0];

	private float width = 0;
	private float height = 0;
	private float pixelsPerScale;
	private float positiveScaleHeight;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	float spaceNextbar = 0;

	private int scaleMin, scaleMax, scalePadding, scaleRoundTo;
	private boolean autoScale;
	private Set<Float> scalePoints = new HashSet<>();
	private Rect bounds = new Rect();

	public BarChartView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		TypedArray a = context.getTheme().obtainStyledAttributes(
				attributeSet, R.styleable.BarChartView, 0, 0);

		try {
			scaleMin = a.getInteger(R.styleable.BarChartView_scaleMin, 0);
			scaleMax = a.getInt(R.styleable.BarChartView_scaleMax, 0);
			scalePadding = a.getInt(R.styleable.BarChartView_scalePadding, 0);
			scaleRoundTo = a.getInt(R.styleable.BarChartView_scaleRoundTo, 0);
			autoScale = a.getBoolean(R.styleable.BarChartView_autoScale, false);
		} finally {
			a.recycle();
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
		paint.setTextSize(30);
	}

	/**
	 * Snaps v to a multiple of scaleRoundTo, then clamps it to the scale range; with step 5 and
	 * range 0 to 20, 12.4 becomes 10 and 23 becomes 20.
	 */
	private float round(float v) {
		float rounded = scaleRoundTo * Math.round(v / scaleRoundTo);
		if (rounded > scaleMax) return scaleMax;
		if (rounded < scaleMin) return scaleMin;
		return rounded;
	}

	/**
	 * y grows downward from half the padding at scaleMax; with scaleMax 10, 5 pixels per unit and
	 * scalePadding 20, value 4 maps to (10-4)*5+10 = 40.
	 */
	private float toPixelCoordinates(float v) {
		return (positiveScaleHeight - v) * pixelsPerScale + scalePadding / 2;
	}

	private void addScalePoint(float value) {
		value = round(value);
		if (value > scaleMin && value < scaleMin + scaleRoundTo) return;
		if (value < scaleMax && value > scaleMax - scaleRoundTo) return;
		scalePoints.add(value);
	}

	private void updateBars() {
		if (autoScale) {
			// Both ends start at 0, so the automatic range always includes zero.
			scaleMin = scaleMax = 0;
			for (Bar b : bars) {
				scaleMin = Math.min(scaleMin, b.getValue());
				scaleMax = Math.max(scaleMax, b.getValue());
				for (Pair<Short, Paint> p : b.getMarkings()) {
					scaleMin = Math.min(scaleMin, p.getFirst());
					scaleMax = Math.max(scaleMax, p.getFirst());
				}
			}
		}

		// Each bar gets an equal slot in tenths: a 3-tenth gap, then a 4-tenth bar; width 520,
		// scalePadding 20 and 5 bars give 100-pixel slots and 40-pixel bars.
		float barDist = (width - scalePadding) / bars.length;
		float tenth = barDist / 10;
		float barWidth = 4 * tenth;
		float padding = tenth * 3;
		spaceNextbar = barWidth + padding;
		float scaleSize = Math.abs(scaleMin) + Math.abs(scaleMax);
		pixelsPerScale = (height - scalePadding) / (scaleSize);
		positiveScaleHeight = scaleMax <= 0 ? 0 : scaleMax;

		for (int i = 0; i < bars.length; i++) {
			float x = i * barDist + scalePadding + padding;
			float barHeight = Math.abs(bars[i].getValue()) * pixelsPerScale;
			// A positive bar runs down from its value to zero; a negative bar runs down from the
			// zero line by its magnitude.
			float y = 1 + toPixelCoordinates(Math.max(0, bars[i].getValue()));
			bars[i].getRect().set((int) x, (int) y, (int) (x + barWidth), (int) (y + barHeight));
		}

		scalePoints.clear();
		scalePoints.add(0f);
		scalePoints.add((float) scaleMax);
		scalePoints.add((float) scaleMin);
		for (Bar b : bars) {
			addScalePoint(b.getValue());
			for (Pair<Short, Paint> p : b.getMarkings()) {
				addScalePoint(p.getFirst());
			}
		}
		invalidate();
		requestLayout();
	}

	public void setBars(Bar[] bars) {
		this.bars = bars;
		updateBars();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int barIter = 0;
		for (Bar b : bars) {
			Rect r = b.getRect();
			canvas.drawRect(r, b.getPaint());
			barIter++;
			int markingIter = 0;
			for (Pair<Short, Paint> marking : b.getMarkings()) {

				markingIter++;
				float y = toPixelCoordinates(marking.getFirst());
				// The fifth marking extends 30 pixels past each side instead of 10; on the first
				// of several bars it also reaches spaceNextbar further right.
				if (markingIter == 5) {
					if (bars.length > 1 && barIter == 1) {
						canvas.drawRect(r.left - 30, y - 6, (r.right + spaceNextbar) + 30, y + 6, marking.getSecond());
					} else {
						canvas.drawRect(r.left - 30, y - 6, r.right + 30, y + 6, marking.getSecond());
					}

				} else {
					canvas.drawRect(r.left - 10, y - 6, r.right + 10, y + 6, marking.getSecond());
				}

			}
		}



		// main line
		canvas.drawLine(scalePadding, toPixelCoordinates(0), width, toPixelCoordinates(0), paint);

		// y-axis
		canvas.drawLine(scalePadding, scalePadding / 2, scalePadding,
				height - scalePadding / 2, paint);

		for (float p : scalePoints) {
			float y = toPixelCoordinates(p);
			String str = "" + p;
			canvas.drawLine(scalePadding - 5, y, scalePadding, y, paint);
			paint.getTextBounds(str, 0, str.length(), bounds);
			// The label is right-aligned 7 pixels left of the axis and lowered by half its ascent
			// so it centres on the tick.
			canvas.drawText(str, scalePadding - 7 - bounds.right, y - bounds.top / 2, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Every rectangle depends on the content size, so updateBars reruns here.
		float xpad = getPaddingLeft() + getPaddingRight();
		float ypad = getPaddingTop() + getPaddingBottom();
		width = w - xpad;
		height = h - ypad;
		updateBars();
	}
}
