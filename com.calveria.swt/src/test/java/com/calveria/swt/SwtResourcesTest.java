/*
 * Tests SwtResources in two ways. Shared instances are kept one per class and counted by
 * reference, and the last release disposes them. A plain instance caches its images, colours,
 * fonts and cursors, falls back to its missing image, and saves and restores a GC transform.
 */
package com.calveria.swt;

import static com.calveria.swt.TestDiagrams.display;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calveria.swt.graphics.SWTGC;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Transform;
import org.junit.jupiter.api.Test;

public class SwtResourcesTest {

	/** Resources of their own, so that no other test holds a reference to them. */
	public static class TestResources extends SwtResources {
		public TestResources(Device device) {
			super(device);
		}
	}

	/**
	 * TestResources is used so that no other test's references change the count here.
	 */
	@Test
	void sharedPerClassWithReferenceCounting() {
		display();
		// Asking twice for the same class gives the same object, so the count is two and two
		// releases are needed.
		TestResources first = SwtResources.getSharedInstance(TestResources.class);
		assertSame(first, SwtResources.getSharedInstance(TestResources.class));
		// The first release drops the count to one, so the instance and its images stay alive.
		SwtResources.releaseSharedInstance(TestResources.class);
		assertFalse(first.missingImage.isDisposed());
		SwtResources.releaseSharedInstance(TestResources.class);
		assertTrue(first.missingImage.isDisposed(), "the last release disposes");

		// Once the instance is disposed, the next request builds a fresh one; the release below
		// balances it again.
		TestResources second = SwtResources.getSharedInstance(TestResources.class);
		assertNotSame(first, second);
		SwtResources.releaseSharedInstance(TestResources.class);
	}

	@Test
	void cachesResourcesFallsBackToTheMissingImageAndRestoresTransformations() {
		SwtResources resources = new TestResources(display());
		// An unknown path or program extension yields the missing image rather than null.
		assertSame(resources.missingImage, resources.getImage("no/such.gif"));
		assertSame(resources.missingImage, resources.getProgramIcon(".no-such-extension"));
		Image zoomIn = resources.getImage("full/etool16/zoomplus.gif");
		assertNotSame(resources.missingImage, zoomIn);
		assertSame(zoomIn, resources.getImage("full/etool16/zoomplus.gif"));
		// Marker type 3 maps to the error overlay image, taken from the same image cache; type 0
		// maps to no image.
		assertSame(resources.getImage("fieldassist/error_ovr.gif"), resources.getMarkerImage(3));
		assertNull(resources.getMarkerImage(0));
		// Equal RGB and FontData values return the very same cached object, not merely an equal
		// one.
		assertSame(resources.getColor(new RGB(1, 2, 3)), resources.getColor(new RGB(1, 2, 3)));
		FontData fontData = new FontData(resources.standardFontName(), 12, SWT.BOLD);
		assertSame(resources.getFont(fontData), resources.getFont(new FontData(resources.standardFontName(), 12, SWT.BOLD)));
		assertSame(resources.getSystemCursor(SWT.CURSOR_HAND), resources.getSystemCursor(SWT.CURSOR_HAND));

		Image image = new Image(display(), 10, 10);
		SWTGC gc = new SWTGC(image);
		Transform transform = new Transform(display(), 1, 0, 0, 1, 5, 6);
		gc.setTransform(transform);
		// saveTransformation records the translation 5, 6 set on gc; after gc is reset,
		// restoreTransformation puts it back, as the six elements read below show.
		resources.saveTransformation(gc);
		gc.setTransform(null);
		resources.restoreTransformation(gc);
		float[] elements = new float[6];
		gc.getTransform(transform);
		transform.getElements(elements);
		assertArrayEquals(new float[] { 1, 0, 0, 1, 5, 6 }, elements);
		transform.dispose();
		gc.dispose();
		image.dispose();
		// Disposing the resources disposes the images it cached, as zoomIn shows.
		resources.dispose();
		assertTrue(zoomIn.isDisposed());
	}
}
