/*
 * Shows custom tooltip balloons. A hover listener records the hovered control and point, then
 * calls toolTipRequest, which a subclass overrides to decide what to show, usually by calling
 * showBalloon. Each balloon is a borderless child shell. One static field holds the visible
 * balloon across all handlers, so opening a new one closes the previous one, and a balloon closes
 * on the next mouse move, click or exit on its control.
 */
package com.calveria.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Helper to provide custom tooltips, displayed as balloons on mouse hover
 */
public class ToolTipHandler {

	/**
	 * Set on every hover; the instance showBalloon overloads read these fields, so they need an
	 * earlier hover.
	 */
	protected Control detectedControl = null;
	protected int detectedPosX, detectedPosY;

	public void listenControl(Control control) {
		control.setToolTipText("");// empty native tooltip, custom balloons are shown instead
		control.addListener(SWT.MouseHover, getToolTipListener());
	}

	public Listener getToolTipListener() {
		return new Listener() {
			public void handleEvent(Event ev) {
				switch (ev.type) {
				case SWT.MouseHover: {
					detectedControl = ((Control)ev.widget);
					detectedPosX = ev.x;
					detectedPosY = ev.y;
					toolTipRequest(detectedControl, detectedPosX, detectedPosY);
				}
				}
			}
		};
	}

	/**
	 * Called on every hover; the base version shows nothing and returns false.
	 */
	public boolean toolTipRequest(Control control, int posX, int posY) {
		// Default method should be overriden!
		return false;
	}

	/**
	 * Show a balloon with text
	 */
	public Shell showBalloon(String text) {
		// Places the balloon 24 pixels below the hover point, in the control's coordinates.
		return showBalloon(detectedControl, null, text, 
				detectedControl.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND),
				detectedControl.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND),
				detectedPosX, detectedPosY+24);
	}
	
	/**
	 * Show a balloon with an icon and a text
	 */
	public Shell showBalloon(Image image, String text, Color foreground, Color background, int posX, int posY) {
		return showBalloon(detectedControl, image, text, foreground, background, posX, posY);
	}

	static public Shell showBalloon(Control control, Image image, String text, int posX, int posY) {
		return showBalloon(control, image, text, 
				control.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND),
				control.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND),
				posX, posY);
	}
	
	static public Shell showBalloon(final Control control, Image image, String text, Color foreground, Color background, int x, int y) {
		// Runs before the new shell exists, so the single-balloon field never still points at a
		// shell that is left open.
		closeCurrentBalloon();
		
		Listener mouseListener = new Listener() {
			public void handleEvent(Event e) {
				closeCurrentBalloon();
				// The listener removes itself from all four events, so it fires once per balloon.
				control.removeListener(SWT.MouseMove, this);
				control.removeListener(SWT.MouseUp, this);
				control.removeListener(SWT.MouseDown, this);
				control.removeListener(SWT.MouseExit, this);
				control.setCapture(false);
			}
		};
		// Add mouse listeners on control, so that balloon will be closed automatically on next mouse move, click or exit
		control.addListener(SWT.MouseMove, mouseListener);
		control.addListener(SWT.MouseUp, mouseListener);
		control.addListener(SWT.MouseDown, mouseListener);
		control.addListener(SWT.MouseExit, mouseListener);
		
		Shell toolTipShell = new Shell(control.getShell(), SWT.NO_FOCUS | SWT.ON_TOP | SWT.TOOL);
		toolTipShell.setBackground(background);

		RowLayout layout = new RowLayout();

		layout.marginWidth = 2;
		toolTipShell.setLayout(layout);

		if (image != null) {
			Label l = new Label(toolTipShell, SWT.NONE);
			l.setForeground(foreground);
			l.setBackground(background);
			l.setImage(image);
		}

		if (text != null) {
			Label l = new Label(toolTipShell, SWT.NONE);
			l.setForeground(foreground);
			l.setBackground(background);
			l.setText(text);
		}

		Point size = toolTipShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// A top-level shell's bounds are in display coordinates, hence the conversion from the
		// control's coordinates.
		Point pt = control.toDisplay(x, y);
		toolTipShell.setBounds(pt.x, pt.y, size.x, size.y);
		// Capturing the mouse keeps move and up events going to the control while the pointer is
		// over the balloon, so the closing listener still fires.
		control.setCapture(true);
		toolTipShell.setVisible(true);
		
		currentToolTipShell = toolTipShell;
		return toolTipShell;
	}

	//Only one balloon displayed at the same time!
	private static void closeCurrentBalloon() {
		if (currentToolTipShell == null) { return; }
		if (!currentToolTipShell.isDisposed()) { currentToolTipShell.dispose(); }
		currentToolTipShell = null;
	}

	private static Shell currentToolTipShell = null;
}
