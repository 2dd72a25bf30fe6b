/*
 * A chart element that lays a legend along the right edge of its rectangle and fills the remaining
 * space with a pie whose slice angles are proportional to values. The texts set the legend rows,
 * and the colors are shared by the legend and the slices.
 */
package com.calveria.swt.charts;

import com.calveria.swt.diagrams.DisplayingContext;
import com.calveria.swt.geometry.Geometry;
import com.calveria.swt.graphics.DrawingKit;
import com.calveria.swt.graphics.GC;

import org.eclipse.swt.graphics.Color;

public class PieChartElement extends AbstractChartElement {

	protected double[] values;
	protected String[] texts;
	protected Color[] colors;
	
	public double[] getValues() {
		return values;
	}
	public String[] getTexts() {
		return texts;
	}
	public Color[] getColors() {
		return colors;
	}
	public void setValues(double... values) {
		this.values = values;
	}
	public void setTexts(String... texts) {
		this.texts = texts;
	}
	public void setColors(Color... colors) {
		this.colors = colors;
	}

	public void display(GC gc, DisplayingContext context) {
		float pieThickness = 30;
		float boxWidth = 15;
		float margin = 10;
		float legendLineSkip = 20;
		float[] r = new float[4];
		// Measured at x 0 only to get the legend's width, which then decides both where the legend
		// goes and how much the pie is narrowed.
		ChartsKit.getColorLegendRectangle(gc, texts, new float[] { 0, (rectangle[1] + rectangle[3]) / 2 }, boxWidth, legendLineSkip, r);
		float legendWidth = r[2] - r[0] + margin;

		DrawingKit.drawRectangle(gc, rectangle, true);
		float[] pieRectangle = Geometry.copyPoints(rectangle);
		// A rectangle {0, 0, 400, 300} with an 80-wide legend gives legendWidth 90 and a pie area
		// {0, 0, 310, 270} before the margin; the 30 taken off the bottom leaves room for the side
		// wall.
		pieRectangle[2] -= legendWidth;
		pieRectangle[3] -= pieThickness;
		Geometry.expandRectangle(pieRectangle, -margin, -margin);

		ChartsKit.displayColorLegend(gc, texts, colors, new float[] { rectangle[2] - legendWidth, (rectangle[1] + rectangle[3]) / 2 }, boxWidth, legendLineSkip);
		// Set after the frame and the legend, so only the pie is drawn with it.
		gc.setAlpha(128);
		ChartsKit.displayPieChart(gc, getAngles(), colors, pieRectangle, pieThickness);
	}

	public float[] getAngles() {
		double total = 0;
		for (int i = 0; i < values.length; i++) {
			total += values[i]; 
		}
		float[] angles = new float[values.length];
		for (int i = 0; i < values.length; i++) {
			// Each value's share of 360: values {1, 1, 2} give {90, 90, 180}, while a zero total
			// gives NaN or infinite angles.
			angles[i] = (float) (values[i] / total * 360); 
		}
		return angles;
	}
	
}
