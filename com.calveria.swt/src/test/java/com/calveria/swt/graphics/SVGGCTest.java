package com.calveria.swt.graphics;

import static com.calveria.swt.TestDiagrams.display;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.graphics.Transform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SVGGCTest {

	/** Draw a line under current, with a clip set under clip; return the document. */
	private String clippedLine(float[] clip, float[] current) {
		StringWriter out = new StringWriter();
		SVGGC gc = new SVGGC(out);
		gc.begin(new float[] { 0, 0, 100, 100 }, 72, "UTF-8");
		Transform transform = new Transform(display(), clip);
		gc.setTransform(transform);
		gc.setClipping(0, 0, 50, 50);
		transform.setElements(current[0], current[1], current[2], current[3], current[4], current[5]);
		gc.setTransform(transform);
		transform.dispose();
		gc.drawLine(0, 0, 10, 10);
		gc.end();
		gc.dispose();
		return out.toString();
	}

	@Test
	void relativeTransformUndoesTheClipScaleAfterTheCurrentOne() {
		// clip: x' = 2x; current: x' = 2x + 10; relative: x' = x + 5 (not x + 10).
		String svg = clippedLine(new float[] { 2, 0, 0, 2, 0, 0 }, new float[] { 2, 0, 0, 2, 10, 0 });
		assertTrue(svg.contains("<g transform='matrix(2.000000,0.000000,0.000000,2.000000,0.000000,0.000000)'>\n"
			+ "    <clipPath id='c0'>\n"
			+ "      <rect x='0' y='0' width='50' height='50' fill='none'"), svg);
		assertTrue(svg.contains("<g clip-path='url(#c0)'>\n"
			+ "      <g transform='translate(5.000000,0.000000)'>\n"
			+ "        <line"), svg);
		assertTrue(svg.endsWith("      </g>\n    </g>\n  </g>\n</svg>\n"), svg);
	}

	@Test
	void closesGroupsEscapesTextNamesColoursAndDashes() {
		StringWriter out = new StringWriter();
		SVGGC gc = new SVGGC(out);
		gc.begin(new float[] { 0, 0, 100, 100 }, 72, "UTF-8");
		gc.putTitle("a<b & \u0001");
		gc.setForeground(display().getSystemColor(SWT.COLOR_BLACK));
		gc.setBackground(display().getSystemColor(SWT.COLOR_WHITE));
		gc.setLineDash(new int[] { 4, 6 });
		gc.drawLine(0, 0, 10, 10);
		gc.fillRectangle(0, 0, 5, 5);
		gc.setTransform(null);
		Color color = new Color(display(), 10, 0, 255);
		gc.setForeground(color);
		gc.setLineDash(null);
		gc.drawOval(10, 10, 20, 20);
		Image image = new Image(display(), 4, 4);
		gc.drawImage(image, 0, 0);
		TextLayout layout = new TextLayout(display());
		layout.setText("plain");
		gc.drawText(layout, 0, 40);
		layout.setStyle(new TextStyle(display().getSystemFont(), null, null), 0, 2);
		gc.drawText(layout, 0, 60);
		layout.dispose();
		gc.end();
		gc.dispose();
		image.dispose();
		color.dispose();

		String svg = out.toString();
		assertTrue(svg.contains("<title>a&#x3c;b &#x26; &#x1;</title>"), svg);
		assertTrue(svg.contains("stroke='black' stroke-width='0' stroke-dasharray='4,6' x1='0'"), svg);
		assertTrue(svg.contains("fill='white' stroke='none'"), svg);
		assertTrue(svg.contains("fill='none' stroke='#0a00ff' stroke-width='0'/>"), svg);
		assertFalse(svg.contains("<image"), "no image without a generated file");
		assertTrue(svg.contains("fill='#0a00ff'") && svg.contains(">plain</text>"), "a layout with no style range in the current colour");
		assertEquals(svg.split("<g ").length, svg.split("</g>").length, "every group is closed");
		assertTrue(svg.endsWith("  </g>\n</svg>\n"));
	}

	@Test
	void imagesAreDrawnUnderTheCurrentTransform(@TempDir Path folder) {
		StringWriter out = new StringWriter();
		SVGGC gc = new SVGGC(out);
		gc.setGeneratedFile(folder.resolve("doc.svg").toFile());
		gc.begin(new float[] { 0, 0, 100, 100 }, 72, "UTF-8");
		Transform transform = new Transform(display(), 1, 0, 0, 1, 30, 0);
		gc.setTransform(transform);
		transform.dispose();
		Image image = new Image(display(), 4, 4);
		gc.drawImage(image, 0, 0);
		gc.end();
		gc.dispose();
		image.dispose();
		assertTrue(out.toString().contains("<g transform='translate(30.000000,0.000000)'>\n    <image x='0' y='0' width='4' height='4' "
			+ "xlink:href='doc_files/image1.png' />\n  </g>"), out.toString());
	}
}
