package com.calveria.swt.geometry;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Helpers on flat float arrays: a point is {x, y}, a rectangle {x1, y1, x2, y2} with y growing
 * downwards. Directions, also used as rectangle point indexes, are 0 east, 1 south-east, 2 south,
 * 3 south-west, 4 west, 5 north-west, 6 north and 7 north-east.
 */
public class Geometry {

	private static final int[] X_DELTAS = { 1, 1, 0, -1, -1, -1, 0, 1 };
	private static final int[] Y_DELTAS = { 0, 1, 1, 1, 0, -1, -1, -1 };

	/** Horizontal unit step of the given direction: 1 east, -1 west, 0 otherwise. */
	public static int xDelta(int direction) {
		// direction must be 0 to 7, or the lookup throws ArrayIndexOutOfBoundsException.
		return X_DELTAS[direction];
	}

	/** Vertical unit step of the given direction: 1 south, -1 north, 0 otherwise. */
	public static int yDelta(int direction) {
		return Y_DELTAS[direction];
	}

	/** Copy every value of source into destination, and return destination. */
	public static float[] copyPoints(float[] source, float[] destination) {
		// destination must be at least as long as source.
		System.arraycopy(source, 0, destination, 0, source.length);
		return destination;
	}

	/** Return a copy of the given points. */
	public static float[] copyPoints(float[] source) {
		return source.clone();
	}

	/** Return a new array holding the point of the given index. */
	public static float[] getPoint(float[] points, int index) {
		// Point i lives at elements 2i and 2i + 1.
		return new float[] { points[2 * index], points[2 * index + 1] };
	}

	/** Return the point of the rectangle lying in the given direction from its centre. */
	public static float[] getRectanglePoint(float[] rectangle, int direction) {
		// Example: rectangle 0,0,10,20 gives (10, 20) for direction 1 (south-east) and (0, 10) for
		// direction 4 (west).
		return new float[] {
			(rectangle[0] + rectangle[2] + xDelta(direction) * (rectangle[2] - rectangle[0])) / 2,
			(rectangle[1] + rectangle[3] + yDelta(direction) * (rectangle[3] - rectangle[1])) / 2 };
	}

	/** Translate every point of the array. */
	public static void translatePointsBy(float[] points, float dx, float dy) {
		// A trailing odd element is left unchanged.
		for (int i = 0; i + 1 < points.length; i += 2) {
			points[i] += dx;
			points[i + 1] += dy;
		}
	}

	/**
	 * Move the side or corner of the given direction to (x, y), keeping the rectangle at least
	 * minWidth wide and minHeight high.
	 */
	public static void moveRectanglePointTo(float[] rectangle, float x, float y, int direction,
			float minWidth, float minHeight) {
		// Diagonal directions move one x side and one y side; 2 and 6 move only y. Example: east
		// side of 0,0,10,10 moved to x=2 with minWidth 5 stops at x2=5.
		if (xDelta(direction) > 0)
			rectangle[2] = Math.max(x, rectangle[0] + minWidth);
		else if (xDelta(direction) < 0)
			rectangle[0] = Math.min(x, rectangle[2] - minWidth);
		if (yDelta(direction) > 0)
			rectangle[3] = Math.max(y, rectangle[1] + minHeight);
		else if (yDelta(direction) < 0)
			rectangle[1] = Math.min(y, rectangle[3] - minHeight);
	}

	/** Grow the rectangle by dx on the left and right, and dy on the top and bottom. */
	public static void expandRectangle(float[] rectangle, float dx, float dy) {
		rectangle[0] -= dx;
		rectangle[1] -= dy;
		rectangle[2] += dx;
		rectangle[3] += dy;
	}

	/** Set the empty rectangle, which merging with anything replaces. */
	public static void setNullRectangle(float[] rectangle) {
		// Minimum above maximum, so merging a first point gives exactly that point, and contains
		// and intersects tests are false.
		rectangle[0] = Float.MAX_VALUE;
		rectangle[1] = Float.MAX_VALUE;
		rectangle[2] = -Float.MAX_VALUE;
		rectangle[3] = -Float.MAX_VALUE;
	}

	/** Set the rectangle that contains every point. */
	public static void setLargestRectangle(float[] rectangle) {
		rectangle[0] = -Float.MAX_VALUE;
		rectangle[1] = -Float.MAX_VALUE;
		rectangle[2] = Float.MAX_VALUE;
		rectangle[3] = Float.MAX_VALUE;
	}

	public static void rectangleMergeWithPoint(float[] rectangle, float x, float y) {
		rectangle[0] = Math.min(rectangle[0], x);
		rectangle[1] = Math.min(rectangle[1], y);
		rectangle[2] = Math.max(rectangle[2], x);
		rectangle[3] = Math.max(rectangle[3], y);
	}

	public static void rectangleMergeWithPoint(float[] rectangle, float[] point) {
		rectangleMergeWithPoint(rectangle, point[0], point[1]);
	}

	public static void rectangleMergeWithRectangle(float[] rectangle, float[] other) {
		rectangle[0] = Math.min(rectangle[0], other[0]);
		rectangle[1] = Math.min(rectangle[1], other[1]);
		rectangle[2] = Math.max(rectangle[2], other[2]);
		rectangle[3] = Math.max(rectangle[3], other[3]);
	}

	/** Borders included. */
	public static boolean rectangleContainsPoint(float[] rectangle, float x, float y) {
		return rectangle[0] <= x && x <= rectangle[2] && rectangle[1] <= y && y <= rectangle[3];
	}

	public static boolean rectangleContainsPoint(float[] rectangle, float[] point) {
		return rectangleContainsPoint(rectangle, point[0], point[1]);
	}

	public static boolean rectangleContainsRectangle(float[] rectangle, float[] other) {
		return rectangleContainsPoint(rectangle, other[0], other[1])
			&& rectangleContainsPoint(rectangle, other[2], other[3]);
	}

	public static boolean rectangleIntersectsRectangle(float[] rectangle, float[] other) {
		// Edges that only touch count as intersecting.
		return rectangle[0] <= other[2] && other[0] <= rectangle[2]
			&& rectangle[1] <= other[3] && other[1] <= rectangle[3];
	}

	/**
	 * Return the translation {dx, dy} that brings the rectangle inside within; a rectangle larger
	 * than within gets its top left corner aligned.
	 */
	public static float[] amountToTranslateWithin(float[] rectangle, float[] within) {
		return new float[] { amountToTranslateWithin(rectangle[0], rectangle[2], within[0], within[2]),
			amountToTranslateWithin(rectangle[1], rectangle[3], within[1], within[3]) };
	}

	private static float amountToTranslateWithin(float min, float max, float withinMin, float withinMax) {
		// Example: span 3..20 within 0..10 gives max(-10, -3) = -3, aligning the left edges; span
		// -2..20 gives +2.
		if (min < withinMin)
			return withinMin - min;
		if (max > withinMax)
			return Math.max(withinMax - max, withinMin - min);
		return 0;
	}

	/** Snap every point to the nearest grid line. */
	public static void gridPoints(float[] points, float gridX, float gridY) {
		for (int i = 0; i + 1 < points.length; i += 2) {
			// Grid sizes must be non-zero. Example: 17 with grid 10 gives 20.
			points[i] = Math.round(points[i] / gridX) * gridX;
			points[i + 1] = Math.round(points[i + 1] / gridY) * gridY;
		}
	}

	public static Rectangle toSWTRectangle(float[] rectangle) {
		int x = Math.round(rectangle[0]);
		int y = Math.round(rectangle[1]);
		// Corners are rounded separately, so width can differ from the rounded width. Example: x1
		// 0.4, x2 10.6 give x 0 and width 11.
		return new Rectangle(x, y, Math.round(rectangle[2]) - x, Math.round(rectangle[3]) - y);
	}
}
