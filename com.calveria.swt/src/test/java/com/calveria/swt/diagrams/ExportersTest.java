/*
 * Exports a diagram whose resources class is TestResources to PNG and SVG in a temporary folder,
 * then reads the files back. The second pie draws an image and keeps the resources it was given.
 * Each test can then check that the shared resources were disposed once the export finished.
 */
package com.calveria.swt.diagrams;

import static com.calveria.swt.TestDiagrams.display;
import static com.calveria.swt.TestDiagrams.pies;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calveria.swt.SwtResources;
import com.calveria.swt.SwtResourcesTest.TestResources;
import com.calveria.swt.TestDiagrams.TestDiagram;
import com.calveria.swt.TestDiagrams.TestPie;
import com.calveria.swt.graphics.GC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class ExportersTest {

	/**
	 * JUnit creates and deletes this folder for each test.
	 */
	@TempDir
	Path folder;

	/** Resources taken by the export, seen by the element that draws an image. */
	SwtResources used;

	TestDiagram diagram() {
		display();
		// The first pie spans 10, 20 to 210, 120; with the second at 150, 100 to 310, 220, the
		// bounds are 10, 20 to 310, 220.
		TestDiagram diagram = new TestDiagram(new float[][] { { 10, 20, 210, 120 } }) {
			@Override
			public Class<? extends SwtResources> getSwtResourcesClass() {
				return TestResources.class;
			}
		};
		diagram.getElements().add(new TestPie("icon", new float[] { 150, 100, 310, 220 }) {
			@Override
			public void display(GC gc, DisplayingContext context) {
				super.display(gc, context);
				used = context.getResources();
				// Drawing an image makes the SVG export write an image file next to the SVG.
				gc.drawImage(used.getImage("full/etool16/zoomplus.gif"), 160, 110);
			}
		});
		return diagram;
	}

	@Test
	void exportsTheWholeDiagramToAnImageAtAScale() {
		String file = folder.resolve("diagram.png").toString();
		Exporters.exportToImage(diagram(), file, 2, SWT.IMAGE_PNG);
		ImageData data = new ImageLoader().load(file)[0];
		// The bounds (10, 20, 310, 220), one line width larger for the outlines at 310 and 220.
		assertEquals(602, data.width);
		// At scale 2 the size is (300 + 1) × 2 = 602 wide and (200 + 1) × 2 = 402 high.
		assertEquals(402, data.height);
		assertEquals(new RGB(255, 255, 255), data.palette.getRGB(data.getPixel(590, 10)));
		assertNotEquals(new RGB(255, 255, 255), data.palette.getRGB(data.getPixel(100, 100)), "in a pie");
		// The outline at x 310 lands on column (310 - 10) × 2 = 600, and the one at y 220 on row
		// (220 - 20) × 2 = 400.
		assertEquals(new RGB(0, 0, 0), data.palette.getRGB(data.getPixel(600, 300)), "the outline at the last column");
		assertEquals(new RGB(0, 0, 0), data.palette.getRGB(data.getPixel(500, 400)), "the outline at the last row");
		assertTrue(used.missingImage.isDisposed(), "the shared resources are released");
	}

	@Test
	void exportsTheWholeDiagramToSvg() throws Exception {
		File file = folder.resolve("pies.svg").toFile();
		Exporters.exportToSVG(diagram(), file.getPath(), 100, "Pies & more", "Two <pies>");
		String svg = Files.readString(file.toPath(), StandardCharsets.UTF_8);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turning off external DTD loading lets the parser read the SVG without fetching the DTD.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
		assertEquals("svg", root.getTagName());
		// The view box starts at the bounds' origin and adds the one-unit margin: 301 by 201.
		assertEquals("10.000000 20.000000 301.000000 201.000000", root.getAttribute("viewBox"));
		// 301 units at the given 100 make a width of 3.01 inches.
		assertEquals("3.010000in", root.getAttribute("width"));
		// The title and description are written escaped, and the parser reads them back as the
		// original text.
		assertEquals("Pies & more", root.getElementsByTagName("title").item(0).getTextContent());
		assertEquals("Two <pies>", root.getElementsByTagName("desc").item(0).getTextContent());
		assertTrue(svg.contains("<path fill='#ff0000' stroke='none' d='M"), "a slice");
		assertTrue(svg.contains(">one\u00a0&#x3c;1&#x3e;</text>"), "a legend text");
		// Images go into a folder named after the SVG file with "_files" added, and are referenced
		// by a relative path.
		assertTrue(svg.contains("xlink:href='pies_files/image1.png'"));
		assertTrue(new File(folder.toFile(), "pies_files/image1.png").isFile());
		assertTrue(used.missingImage.isDisposed(), "the shared resources are released");
	}
}
