/*
 * Contract for anything that draws itself and reports its bounding rectangle.
 */
package com.calveria.swt.diagrams;

import com.calveria.swt.graphics.GC;

public interface Displayable {

	void display(GC gc, DisplayingContext context);

	void getBounds(float[] boundsRectangle, DisplayingContext context);

}
