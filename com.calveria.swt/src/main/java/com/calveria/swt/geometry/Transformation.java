package com.calveria.swt.geometry;

/**
 * Affine transformations as the six elements of an SWT Transform, {m11, m12, m21, m22, dx, dy}:
 * x' = m11 * x + m21 * y + dx and y' = m12 * x + m22 * y + dy.
 */
public class Transformation {

	public static float[] newIdentityTransformation() {
		return new float[] { 1, 0, 0, 1, 0, 0 };
	}

	/**
	 * Return the transformation scaling by sx, sy that maps the point windowOrigin to the point
	 * mediumOrigin.
	 */
	public static float[] newTransformation(float sx, float sy, float[] windowOrigin, float[] mediumOrigin) {
		// Example: sx 2, windowOrigin (5, 0), mediumOrigin (0, 0) give dx -10, so x 5 maps to 0.
		return new float[] { sx, 0, 0, sy,
			mediumOrigin[0] - sx * windowOrigin[0], mediumOrigin[1] - sy * windowOrigin[1] };
	}

	public static boolean isTranslation(float[] m) {
		// Exact float comparison: a value computed as 0.9999 is not a translation.
		return m[0] == 1 && m[1] == 0 && m[2] == 0 && m[3] == 1;
	}

	public static boolean isIdentity(float[] m) {
		return isTranslation(m) && m[4] == 0 && m[5] == 0;
	}

	public static boolean areEqual(float[] m1, float[] m2) {
		for (int i = 0; i < 6; i++)
			if (m1[i] != m2[i])
				return false;
		return true;
	}

	public static float[] getInverseTransformation(float[] m) {
		// A zero determinant gives infinite or NaN elements rather than an exception.
		float det = m[0] * m[3] - m[1] * m[2];
		return new float[] { m[3] / det, -m[1] / det, -m[2] / det, m[0] / det,
			(m[2] * m[5] - m[3] * m[4]) / det, (m[1] * m[4] - m[0] * m[5]) / det };
	}

	/** Return the transformation applying b, then a. */
	public static float[] getComposedTransformation(float[] a, float[] b) {
		// Order matters: a applied after b is not b applied after a in general.
		return new float[] {
			a[0] * b[0] + a[2] * b[1], a[1] * b[0] + a[3] * b[1],
			a[0] * b[2] + a[2] * b[3], a[1] * b[2] + a[3] * b[3],
			a[0] * b[4] + a[2] * b[5] + a[4], a[1] * b[4] + a[3] * b[5] + a[5] };
	}

	public static float transformX(float[] m, float x, float y) {
		return m[0] * x + m[2] * y + m[4];
	}

	public static float transformY(float[] m, float x, float y) {
		return m[1] * x + m[3] * y + m[5];
	}

	/** Transform a vector: the translation is left out. */
	public static float vectorTransformX(float[] m, float x, float y) {
		return m[0] * x + m[2] * y;
	}

	public static float vectorTransformY(float[] m, float x, float y) {
		return m[1] * x + m[3] * y;
	}

	public static float vectorInverseTransformX(float[] m, float x, float y) {
		return (m[3] * x - m[2] * y) / (m[0] * m[3] - m[1] * m[2]);
	}

	public static float vectorInverseTransformY(float[] m, float x, float y) {
		return (m[0] * y - m[1] * x) / (m[0] * m[3] - m[1] * m[2]);
	}

	/** Inverse transform, in place, every x, y pair of the array. */
	public static void inverseTransform(float[] m, float[] points) {
		for (int i = 0; i + 1 < points.length; i += 2) {
			// The translation is removed first, then the linear part is inverted.
			float x = points[i] - m[4];
			float y = points[i + 1] - m[5];
			points[i] = vectorInverseTransformX(m, x, y);
			points[i + 1] = vectorInverseTransformY(m, x, y);
		}
	}
}
