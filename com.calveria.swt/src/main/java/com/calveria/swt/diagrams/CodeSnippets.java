/*
 * Deprecated wrappers that forward exports to Exporters, plus variants that first ask the user for
 * a target file in a save dialog.
 */
package com.calveria.swt.diagrams;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;

@Deprecated
public class CodeSnippets {

	public static void exportToImage(Diagram diagram, String fileName, float scale, int format) {
		Exporters.exportToImage(diagram, fileName, scale, format);
	}

	public static void exportToSVG(Diagram diagram, String fileName, float unitsPerInch, String title, String description) {
		Exporters.exportToSVG(diagram, fileName, unitsPerInch, title, description);
	}

	public static void exportToSVGDialog(Diagram diagram, String fileName, float unitsPerInch, String title, String description) {
		// Display.getCurrent() is used, so this must run on the SWT UI thread; the dialog opens
		// with fileName filled in.
		FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
		fileDialog.setFileName(fileName);
		fileName = fileDialog.open();
		// open returns null when the dialog is cancelled, and then nothing is exported.
		if (fileName != null)
			Exporters.exportToSVG(diagram, fileName, unitsPerInch, title, description);
	}

	public static void exportToImageDialog(Diagram diagram, String fileName, float scale, int format) {
		FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
		fileDialog.setFileName(fileName);
		fileName = fileDialog.open();
		if (fileName != null)
			Exporters.exportToImage(diagram, fileName, scale, format);
	}

}
