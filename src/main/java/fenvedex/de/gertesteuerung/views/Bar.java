/*
 * Holds one bar for BarChartView: its value, fill paint, a Rect that the chart fills with pixel
 * bounds, and markings, each a short value paired with its own paint.
 */
package fenvedex.de.gertesteuerung.views;

import android.graphics.Paint;
import android.graphics.Rect;

import fenvedex.de.tools.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Bar {
	private int value;
	private Rect rect;
	private Paint paint;
	private List<Pair<Short, Paint>> markings = new ArrayList<>();

	public Bar(int value, int color) {
		rect = new Rect();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.value = value;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
	}

	public void addMarking(short value, int color) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		markings.add(new Pair<>(value, p));
	}

	/**
	 * Removes every marking with this value, not just the first; removing through the iterator
	 * keeps the loop valid.
	 */
	public void removeMarking(short value) {
		Iterator<Pair<Short, Paint>> it = markings.iterator();
		while (it.hasNext()) {
			if (Short.valueOf(value).equals(it.next().getFirst())) it.remove();
		}
	}

	public List<Pair<Short, Paint>> getMarkings() {
		return markings;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public Rect getRect() {
		return rect;
	}

	public Paint getPaint() {
		return paint;
	}
}
