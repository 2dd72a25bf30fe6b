package com.calveria.swt.diagrams;

import com.calveria.swt.SwtResources;
import com.calveria.swt.graphics.GC;

import java.util.List;

public interface DisplayingContext {

	/**
	 * Values returned by getDestinationKind.
	 */
	public static final int MAIN_VIEW = 0;
	public static final int OUTLINE_VIEW = 1;
	public static final int PRINTER = 2;
	public static final int BITMAP_FILE = 3;
	public static final int VECTOR_FILE = 4;

	public Diagram getDiagram();

	public float[] getVisibleAreaBounds();

	public float[] getTransformationMatrix();

	public SwtResources getResources();

	/**
	 * Return list of selected elements.
	 * Maybe not null, maybe empty.
	 */
	public List<Element> getSelectedElements();

	/**
	 * If no object has been selected, returns <b>null</b>. 
	 */
	public Element getPrimarySelection();

	public boolean isSelected(Element element);

	public int getDestinationKind();

	/**
	 * Return list of float/float with x and y values.
	 * e.g. {0,0,10,20} results in xGrid {0,5,10}, yGrid {0,10,20}.
	 */
	public float[] getGrid();

	/**
	 * If it is set to true, grid should be displayed.
	 * Snapping and other functionality should not be
	 * affected by this flag.
	 */
	public boolean isGridVisible();

	public GC getServiceGc();

	public <T> T getData(Class<T> key);
	
	public <T> void setData(Class<T> key, T value);
	
}
