/*
 * Static drawing helpers for charts: a pie with an optional darker side wall, a color legend, the
 * legend's bounds, and a darkened color. The pie takes slice sizes in degrees, and the legend
 * takes parallel text and color arrays; both reuse colors by index modulo the color count.
 * getColorLegendRectangle repeats displayColorLegend's layout arithmetic, so the two must change
 * together.
 */
package com.calveria.swt.charts;

import com.calveria.swt.geometry.Geometry;
import com.calveria.swt.graphics.DrawingKit;
import com.calveria.swt.graphics.GC;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Path;

public class ChartsKit {

	public static void displayPieChart(
		GC gc,
		float[] angles,
		Color[] colors,
		float[] rectangle,
		float pieThickness
	) {
		// Slices start at 90 degrees, the top of the ellipse, and run clockwise, because each end
		// angle is the start minus the slice size.
		float startAngle = 90;
		float cx = (rectangle[0] + rectangle[2]) / 2;
		float cy = (rectangle[1] + rectangle[3]) / 2;
		float rx = (rectangle[2] - rectangle[0]) / 2;
		float ry = (rectangle[3] - rectangle[1]) / 2;
		double toRad = Math.PI / 180;
		if (pieThickness > 0) {
			float a1 = startAngle;
			for (int i = 0; i < angles.length; i++) {
				Color topColor = colors[i % colors.length];
				Color borderColor = newDarkerColor(topColor);
				gc.setBackground(borderColor);
				float a2 = a1 - angles[i];
				// clip the slice to the lower half, where its side border is visible
				boolean ok = true;
				float am1 = a1;
				float am2 = a2;
				// Only the part between 0 and -180 degrees is kept: a slice from 90 to -30 is
				// walled from 0 to -30, while one from 90 to 30 is skipped.
				if (a1 >= 0) {
					if (a2 <= 0) {
						am1 = 0;
					} else {
						ok = false;
					}
				}
				// A slice from -150 to -240 is cut at -180; one from -200 to -270 lies wholly
				// above the centre again and is skipped.
				if (a2 <= -180) {
					if (a1 >= -180) {
						am2 = -180;
					} else {
						ok = false;
					}
				}
				if (ok) {
					//--- back border
					float cos1 = (float)Math.cos(am1 * toRad);
					float sin1 = (float)Math.sin(am1 * toRad);
					float cos2 = (float)Math.cos(am2 * toRad);
					float sin2 = (float)Math.sin(am2 * toRad);
					Path path = new Path(gc.getDevice());
					path.moveTo(cx + rx * cos1, cy - ry * sin1);
					path.addArc(cx - rx, cy - ry, 2 * rx, 2 * ry, am1, am2 - am1);
					// The wall is traced as the top arc, a drop by pieThickness, and then the same
					// arc shifted down and traced back the other way.
					path.lineTo(cx + rx * cos2, cy - ry * sin2 + pieThickness);
					path.addArc(cx - rx, cy - ry + pieThickness, 2 * rx, 2 * ry, am2, am1 - am2);
					path.close();
					gc.fillPath(path);
					path.dispose();
				}
				// Disposed for every slice, including skipped ones, because newDarkerColor
				// allocates a new color each time.
				borderColor.dispose();
				a1 = a2;
			}
		}
		// Top faces are drawn after all walls so that they cover the walls' upper edges.
		float a1 = startAngle;
		for (int i = 0; i < angles.length; i++) {
			Color topColor = colors[i % colors.length];
			gc.setBackground(topColor);
			float a2 = a1 - angles[i];
			//--- front slice
			float cos1 = (float)Math.cos(a1 * toRad);
			float sin1 = (float)Math.sin(a1 * toRad);
			Path path = new Path(gc.getDevice());
			path.moveTo(cx, cy);
			path.lineTo(cx + rx * cos1, cy - ry * sin1);
			path.addArc(cx - rx, cy - ry, 2 * rx, 2 * ry, a1, a2 - a1);
			path.close();
			gc.fillPath(path);
			path.dispose();
			a1 = a2;
		}
	}

	public static void displayColorLegend(
		GC gc,
		String[] texts,
		Color[] colors,
		float[] point,
		float boxWidth,
		float lineSkip
	) {
		float x = point[0];
		// Rows are centred on point[1]: with 3 texts, lineSkip 20 and point[1] 100, the rows sit
		// at y 70, 90 and 110.
		float y = point[1] - texts.length * lineSkip / 2;
		for (int i = 0; i < texts.length; i++) {
			Color savedBg = gc.getBackground();
			gc.setBackground(colors[i % colors.length]);
			DrawingKit.drawRectangle(gc, x, y - boxWidth / 2, x + boxWidth, y + boxWidth / 2, false);
			gc.setBackground(savedBg);
			DrawingKit.drawStringAligned(gc, texts[i], x + boxWidth + 5, y, 4);
			y += lineSkip;
		}
	}

	public static void getColorLegendRectangle(
		GC gc,
		String[] texts,
		float[] point,
		float boxWidth,
		float lineSkip,
		float[] resultRect
	) {
		float x = point[0];
		float y = point[1] - texts.length * lineSkip / 2;
		float[] tmpRect = new float[4];
		Geometry.setNullRectangle(resultRect);
		for (int i = 0; i < texts.length; i++) {
			Geometry.rectangleMergeWithPoint(resultRect, x, y - boxWidth / 2);
			Geometry.rectangleMergeWithPoint(resultRect, x + boxWidth, y + boxWidth / 2);
			DrawingKit.getStringAlignedRectangle(gc, texts[i], x + boxWidth + 5, y, 4, tmpRect);
			Geometry.rectangleMergeWithRectangle(resultRect, tmpRect);
			y += lineSkip;
		}
	}

	public static Color newDarkerColor(Color color) {
		// Each channel drops by 25, floored at 0, so (30, 10, 200) becomes (5, 0, 175); the caller
		// owns the result and must dispose it.
		int c = -25;
		return new Color(color.getDevice(), Math.max(c + color.getRed(), 0), Math.max(c + color.getGreen(), 0), Math.max(c + color.getBlue(), 0));
	}
	
}
