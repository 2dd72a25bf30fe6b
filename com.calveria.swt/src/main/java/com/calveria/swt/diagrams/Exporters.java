package com.calveria.swt.diagrams;

import com.calveria.swt.graphics.GC;
import com.calveria.swt.graphics.SVGGC;
import com.calveria.swt.graphics.SWTGC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * Export of a whole diagram, drawn through a {@link DiagramController} without a control, to an
 * image file or to an SVG file.
 */
public class Exporters {

	/**
	 * Write the diagram bounds, times scale, into an image file of the given SWT format
	 * (SWT.IMAGE_PNG, ...).
	 */
	public static void exportToImage(Diagram diagram, String fileName, float scale, int format) {
		// The controller has the export scale and no control, so it draws only into the gc that
		// display is given.
		DiagramController controller = new DiagramController(diagram, DisplayingContext.BITMAP_FILE, scale, null);
		try {
			float[] bounds = getExportedBounds(diagram, controller);
			// The window origin is the bounds' top-left corner and the medium origin is 0,0, so
			// the diagram's top-left corner lands on pixel 0,0 of the image.
			controller.setScaleWindowAndMediumOrigin(scale, bounds, new float[] { 0, 0 });
			// Sizes are rounded up and are at least 1 pixel, because an SWT image needs a positive
			// size. For example, bounds 0 to 100.5 at scale 2 give 201 pixels.
			int width = Math.max(1, (int) Math.ceil((bounds[2] - bounds[0]) * scale));
			int height = Math.max(1, (int) Math.ceil((bounds[3] - bounds[1]) * scale));
			Image image = new Image(Display.getCurrent(), width, height);
			try {
				GC gc = new SWTGC(image);
				display(controller, gc);
				// The gc is disposed before the pixels are read, so everything drawn is in the
				// image data.
				gc.dispose();
				ImageLoader loader = new ImageLoader();
				loader.data = new ImageData[] { image.getImageData() };
				loader.save(fileName, format);
			} finally {
				// The image is disposed even when drawing or saving throws.
				image.dispose();
			}
		} finally {
			controller.dispose();
		}
	}

	/**
	 * Write the diagram to an SVG file whose view box is the diagram bounds, and whose size is
	 * those bounds divided by unitsPerInch; images are saved beside the file.
	 */
	public static void exportToSVG(Diagram diagram, String fileName, float unitsPerInch, String title, String description) {
		DiagramController controller = new DiagramController(diagram, DisplayingContext.VECTOR_FILE, 1, null);
		// Try-with-resources closes the writer on every path. The file is created or truncated
		// before anything is drawn.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8)) {
			SVGGC gc = new SVGGC(writer);
			try {
				// The gc needs the output file's location to save images beside it.
				gc.setGeneratedFile(new File(fileName));
				gc.begin(getExportedBounds(diagram, controller), unitsPerInch, "UTF-8");
				gc.putTitle(title);
				gc.putDesc(description);
				display(controller, gc);
				gc.end();
			} finally {
				gc.dispose();
			}
		} catch (IOException e) {
			// SWT.error throws, so an I/O failure reaches the caller as an SWT exception.
			SWT.error(SWT.ERROR_IO, e);
		} finally {
			controller.dispose();
		}
	}

	/**
	 * The elements' bounds, one line width larger on the right and at the bottom: an outline drawn
	 * at x2 or y2 covers the line width beyond them.
	 */
	private static float[] getExportedBounds(Diagram diagram, DiagramController controller) {
		float[] bounds = diagram.getElementsBounds(controller);
		bounds[2] += 1;
		bounds[3] += 1;
		return bounds;
	}

	private static void display(DiagramController controller, GC gc) {
		Diagram diagram = controller.getDiagram();
		// The transform is set before the gc is initialized, and the background is drawn before
		// the elements so they paint over it.
		controller.initializeGcTransform(gc);
		diagram.initializeGc(gc, controller);
		diagram.displayBackground(gc, controller);
		diagram.displayElements(gc, controller);
	}
}
