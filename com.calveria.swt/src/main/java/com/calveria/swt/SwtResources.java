/*
 * Per-device cache of SWT colors, fonts, images and cursors. Each is created on its first request
 * and all are released together by dispose. The get methods look in a map or table keyed by the
 * request and build and store a resource only on a miss, so callers share one object and must not
 * dispose it themselves. getSharedInstance and releaseSharedInstance keep one reference-counted
 * instance per subclass, built on the current display and disposed when its count falls back to
 * zero. saveTransformation and restoreTransformation keep a stack of six-element matrices and must
 * be called in matching pairs.
 */
package com.calveria.swt;

import com.calveria.swt.graphics.GC;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class SwtResources {

	public SwtResources(Device device) {
		this.device = device;
		// System colors belong to the device and are never put in colorDict, so dispose leaves
		// them alone.
		paperColor = getSystemColor(SWT.COLOR_WHITE);
		drawColor = getSystemColor(SWT.COLOR_BLACK);
		handleColor = getSystemColor(SWT.COLOR_LIST_SELECTION);

		standardFont = device.getSystemFont();
		// Found through the same class-hierarchy search as other images; stays null if missing.gif
		// cannot be found or decoded, and then the image getters return null on failure.
		missingImage = loadImage("missing.gif");
		transform = new Transform(device);
		savedTransform = new Transform(device);
  }
  
	/**
	 * Disposes only what this object created; the system colors and standardFont belong to the
	 * device and are skipped. Every resource handed out earlier becomes unusable afterwards.
	 */
	public void dispose() {
		for (Color color : colorDict.values()) {
			color.dispose();
		}

		for (Font font : fontDict.values()) {
			font.dispose();
		}
		
		transform.dispose();
		savedTransform.dispose();
		
		if (missingImage != null) 
			missingImage.dispose();
		
		for (Image image : imageDict.values()) {
			image.dispose();
		}
		
		for (Cursor cursor : systemCursorTable) {
			if (cursor != null) cursor.dispose();
		}
	}
	
	public final Device device;

	// List of saved Transformation
	public final Transform transform;
	public final Transform savedTransform;
	/**
	 * Each entry is a float[6] in Transform element order; saveTransformation pushes and
	 * restoreTransformation pops the newest one.
	 */
	private List<float[]> savedTransforms = new ArrayList<float[]>();
	//---------------------------------------------------------------------------------------
	// SWT common drawing resources (fonts, colors, images)
	//---------------------------------------------------------------------------------------

	/* Pre-allocated colors */

	public final Color paperColor; // paper background color
	public final Color drawColor; // main "ink" color (icons, base color, etc)
	public final Color handleColor; // color used by "selection handles"
	
	public Color getSystemColor(int id) {
		return device.getSystemColor(id);
	}

	/**
	 * RGB equality decides the cache hit, so two RGB objects with the same components share one
	 * Color.
	 */
	public Color getColor(RGB rgb) {
		Color color = colorDict.get(rgb);
		if (color == null) {
			color = new Color(device, rgb);
			colorDict.put(rgb, color);
		}
		return color;
	}

	protected final Map<RGB, Color> colorDict = new HashMap<RGB, Color>();

	/* Fonts */

	public final Font standardFont;

	public String standardFontName() {
		return standardFont.getFontData()[0].getName();
	}

	public int standardFontHeight() {
		return standardFont.getFontData()[0].getHeight();
	}

	public Font getFont(FontData fontData) {
		Font font = fontDict.get(fontData);
		if (font == null) {
			font = new Font(device, fontData);
			fontDict.put(fontData, font);
		}
		return font;
	}
	
	/**
	 * Filled only by getFont, keyed by FontData, so equal FontData values reuse one Font.
	 */
	protected final Map<Object, Font> fontDict = new HashMap<Object, Font>();

	/* Images */

	public final Image missingImage;

	/**
	 * @param extension
	 *            : file extension (e.g. ".txt"), containing a dot
	 */
	public Image getProgramIcon(String extension) {
		// Icons are cached under the extension string in imageDict, the same map getImage uses for
		// image names.
		Image image = imageDict.get(extension);
		if (image == null) {
			Program program = Program.findProgram(extension);
			if (program == null) {
				return missingImage;
			}
			
			ImageData imageData = program.getImageData();
			if (imageData == null) {
				// The program has no icon: missingImage, not cached either.
				return missingImage;
			}
			image = new Image(device, imageData);
			imageDict.put(extension, image);
		}
		return image;
	}
	
	public Image getImage(String imageName) {
		Image image = imageDict.get(imageName);
		if (image == null) {
			// Failed loads are not cached, so each call for an unknown name retries loadImage and
			// returns missingImage again.
			image = loadImage(imageName);
			if (image != null) {
				imageDict.put(imageName, image);
			} else {
				return missingImage;
			}
		}
		return image;
	}
	
	// message types: 0 none, 1 information, 2 warning, 3 error
	public Image getMarkerImage(int messageType) {
		// Any value outside 1 to 3, including 0, yields null, so callers must handle the case of
		// no marker.
		switch (messageType) {
		case 0:
			return null;
		case 1:
			return getImage("fieldassist/info_ovr.gif");
		case 2:
			return getImage("fieldassist/warn_ovr.gif");
		case 3:
			return getImage("fieldassist/error_ovr.gif");
		}
		return null;
	}

	protected final Map<String, Image> imageDict = new HashMap<String, Image>();

	protected Image loadImage(String imageName) {
		InputStream stream = null;
		Class<?> clazz = this.getClass();
		// Searches from the runtime class up through its superclasses, so a subclass in another
		// package can supply images beside itself and still fall back to those beside
		// SwtResources; the relative path resolves against each class's package.
		do {
			stream = clazz.getResourceAsStream(getImagePath(imageName));
			if (stream != null) { break; }
			clazz = clazz.getSuperclass();
		} while (clazz != null);

		if (stream == null)
			return null;

		Image image = null;
		try {
			// Any decoding exception is swallowed and reported as null, which callers treat as a
			// missing image.
			image = new Image(device, stream);
		} catch (Exception e) {
			image = null;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {}
		}

		return image;
	}

	protected String getImagePath(String imageName) {
		return "images/" + imageName;
	}

	/* Cursors */

	protected final Cursor[] systemCursorTable = new Cursor[SWT.CURSOR_HAND + 1];

	/**
	 * The table is indexed directly by the SWT cursor constant, so cursorId must lie between 0 and
	 * SWT.CURSOR_HAND.
	 */
	public Cursor getSystemCursor(int cursorId) {
		Cursor cursor = systemCursorTable[cursorId];
		if (cursor == null) {
			cursor = new Cursor(device, cursorId);
			systemCursorTable[cursorId] = cursor;
		}
		return cursor;
	}

	//---------------------------------------------------------------------------------------
	// singleton business
	//---------------------------------------------------------------------------------------
	
	private static class Entry {
        public SwtResources instance;
        public int referenceCount = 0;
	}
		
	private static Map<Class<? extends SwtResources>, Entry> sharedInstances = new HashMap<Class<? extends SwtResources>, Entry>();
	
	private static boolean DEBUG_SHARING = false;
	
	/**
	 * Must run on the UI thread, since Display.getCurrent() is null elsewhere; clazz needs a
	 * public constructor taking a Device.
	 */
	public static synchronized <R extends SwtResources> R getSharedInstance(Class<R> clazz) {
		Entry entry = sharedInstances.get(clazz);
		if (entry == null) {
			entry = new Entry();
			sharedInstances.put(clazz, entry);
		}
		
		// A new instance is built whenever the count is zero, even after a full release, so a
		// class can be created, disposed and created again. A failed construction returns null and
		// counts no reference.
		if (entry.referenceCount == 0) {
			try {
				entry.instance = clazz.getConstructor(Device.class).newInstance(Display.getCurrent());
				if (DEBUG_SHARING) System.out.println(entry.instance.getClass() + " creation");

			} catch (Exception e1) {
				return null;
			}
		}
		entry.referenceCount++;
		if (DEBUG_SHARING) System.out.println(clazz + " reference count: " + entry.referenceCount);
		
		return clazz.cast(entry.instance);	
	}

	/**
	 * Each call must match an earlier successful getSharedInstance for the same class; the last
	 * release disposes the instance and clears the entry's reference.
	 */
	public static synchronized void releaseSharedInstance(Class<? extends SwtResources> clazz) {
		Entry entry = sharedInstances.get(clazz);
		
		entry.referenceCount--;
		if (DEBUG_SHARING) System.out.println(clazz + " reference count: " + entry.referenceCount);
		
		if (entry.referenceCount == 0) {
			if (DEBUG_SHARING) System.out.println(entry.instance.getClass() + " dispose");
			entry.instance.dispose();
			entry.instance = null;
		}
	}

	public void saveTransformation(GC gc) {
		// The shared transform object is only scratch space; its contents mean nothing between
		// calls.
		gc.getTransform(transform);
		
		float[] tr = new float[6];
		transform.getElements(tr);
		savedTransforms.add(tr);
	}
	
	public void restoreTransformation(GC gc) {
		// Pops the newest save, so it needs a matching earlier saveTransformation; removing from
		// an empty list throws.
		float[] tr = savedTransforms.remove(savedTransforms.size()-1);
		transform.setElements(tr[0], tr[1], tr[2], tr[3], tr[4], tr[5]);
		gc.setTransform(transform);
	}
}
