/*
 * Builds and runs an SWT dialog. It has a header with a bold title and a line made of a marker
 * image and a message, a four-column grid that each IField fills with its own widgets, and a row
 * of equal-width push buttons. open builds the shell, lets each field create its widgets and
 * registers the dialog as that field's listener, then refreshes and validates all fields. When
 * blocking, it then pumps events until the shell is disposed and returns the index of the pressed
 * button. Each field property change refreshes that field and re-runs validateAll, which shows the
 * most severe field message in the header and enables or disables the accept button.
 */
package com.calveria.swt.dialogs;

import com.calveria.swt.SwtResources;
import com.calveria.swt.validators.IMessageProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CustomDialog implements PropertyChangeListener {

	protected String shellTitle;

	protected String dialogTitle;

	protected String message;

	/**
	 * When true the shell is application-modal and open waits until it is disposed; when false
	 * open returns at once, still holding the cancel index.
	 */
	protected boolean blocking = true;

	/**
	 * One push button is created per entry, in this order; entry 0 becomes the shell's default
	 * button, and an entry's index is what open returns when it is pressed.
	 */
	protected String[] buttonLabels = new String[] { "OK", "Cancel" };

	/**
	 * Used by validateAll to pick a child of the button row, so it must be below the number of
	 * button labels.
	 */
	protected int acceptButton = 0;

	protected int cancelButton = 1;

	/**
	 * Kept in insertion order, which sets both the order of rows in the grid and which field is
	 * refreshed as main.
	 */
	protected List<IField> fields = new ArrayList<IField>();

	/**
	 * Set to cancelButton at each open, so closing the shell without pressing a button makes open
	 * return the cancel index.
	 */
	protected int result = 1;

	/**
	 * May be null; the dialog shell then has no parent and no image is inherited.
	 */
	protected Shell parentShell;

	protected Shell shell;

	protected Image shellImage;

	protected Label messageImage;

	protected Label messageText;

	protected Composite buttonGroup;

	/**
	 * Fetched in open and released by the shell's dispose listener, so marker images and fonts
	 * from it are used only while the shell exists.
	 */
	protected SwtResources swtResources;

	/**
	 * @param parentShell
	 *            Shell
	 * @param shellImage
	 *            Image can be null
	 * @param shellTitle
	 *            String
	 * @param dialogTitle
	 *            String
	 * @param message
	 *            String
	 * @param fields
	 *            IField[]
	 */
	public CustomDialog(final Shell parentShell, final Image shellImage,
			final String shellTitle, final String dialogTitle,
			final String message, final IField... fields) {
		super();
		this.parentShell = parentShell;
		this.shellImage = shellImage;
		this.shellTitle = shellTitle;
		this.dialogTitle = dialogTitle;
		this.message = message;
		addFields(fields);
	}

	public CustomDialog(final Shell parentShell, final String shellTitle,
			final String dialogTitle, final String message,
			final IField... fields) {
		this(parentShell, null, shellTitle, dialogTitle, message, fields);
	}

	/**
	 * Only fields present when open runs get widgets and this dialog as listener; a field passed
	 * twice is added twice.
	 */
	public void addFields(final IField... fields) {
		for (int i = 0; i < fields.length; i++) {
			this.fields.add(fields[i]);
		}
	}

	/**
	 * @return org.eclipse.swt.widgets.Shell
	 */
	public Shell getShell() {
		return shell;
	}

	/**
	 * The array is stored as given; its length becomes the button row's column count on the next
	 * open.
	 */
	public void setButtonLabels(final String... buttonLabels) {
		this.buttonLabels = buttonLabels;
	}

	public int open() {
		// Reset on every open so that closing the window without a button reports the cancel
		// index.
		result = cancelButton;
		shell = new Shell(parentShell, SWT.DIALOG_TRIM | SWT.RESIZE
				| (blocking ? SWT.APPLICATION_MODAL : SWT.NONE));
		if (shellImage != null)
			shell.setImage(shellImage);
		else {
			// With no own image, the parent's image is reused, or none when there is no parent.
			shell.setImage(parentShell != null ? parentShell.getImage() : null);
		}
		shell.setText(shellTitle);
		GridLayout shellLayout = new GridLayout(1, false);
		shellLayout.marginWidth = 0;
		shellLayout.marginHeight = 0;
		shell.setLayout(shellLayout);
		// Width is held to at least 520 pixels; the height floor of 10 leaves the real height to
		// pack.
		shell.setMinimumSize(520, 10);
		// Pairs with the getSharedInstance call just below, so each open takes and gives back one
		// reference.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				SwtResources.releaseSharedInstance(SwtResources.class);
			}
		});
		swtResources = SwtResources.getSharedInstance(SwtResources.class);
		Composite headerGroup = new Composite(shell, SWT.NONE);
		headerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout headerLayout = new GridLayout(1, false);
		headerLayout.marginWidth = 5;
		headerLayout.marginHeight = 5;
		headerGroup.setLayout(headerLayout);
		Color white = swtResources.getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		headerGroup.setBackground(white);
		Label titleZone = new Label(headerGroup, SWT.NONE);
		titleZone.setBackground(white);
		titleZone.setFont(swtResources.getFont(new FontData(swtResources
				.standardFontName(), swtResources.standardFontHeight(),
				SWT.BOLD)));
		titleZone.setText(dialogTitle);
		Composite messageGroup = new Composite(headerGroup, SWT.NONE);
		messageGroup.setBackground(white);
		messageGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		messageGroup.setLayout(new GridLayout(2, false));
		messageImage = new Label(messageGroup, SWT.NONE);
		messageImage.setBackground(white);
		GridData messageImageData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		messageImageData.widthHint = 20;
		messageImage.setLayoutData(messageImageData);
		messageText = new Label(messageGroup, SWT.NONE);
		messageText.setBackground(white);
		messageText.setText(message);
		messageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite fieldsGroup = new Composite(shell, SWT.NONE);
		GridData fieldsGroupLayout = new GridData();
		fieldsGroupLayout.horizontalAlignment = GridData.FILL;
		// The fields area fills the height only when at least one field asks for vertical space;
		// otherwise it sticks to the top.
		fieldsGroupLayout.verticalAlignment = grabVerticalSpace() ? GridData.FILL
				: SWT.TOP;
		fieldsGroupLayout.grabExcessHorizontalSpace = true;
		fieldsGroupLayout.grabExcessVerticalSpace = true;
		fieldsGroup.setLayoutData(fieldsGroupLayout);
		GridLayout layout = new GridLayout();
		// Four columns: createLabel uses two of them (label and marker), and field widgets span
		// the rest or all four.
		layout.numColumns = 4;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 0;
		fieldsGroup.setLayout(layout);
		for (IField field : fields) {
			field.createWidgets(fieldsGroup);
			field.addPropertyChangeListener(this);
		}
		buttonGroup = new Composite(shell, SWT.NONE);
		buttonGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END
				| GridData.GRAB_HORIZONTAL));
		// Equal-width columns, one per label, so all buttons share the width of the widest one.
		layout = new GridLayout(buttonLabels.length, true);
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		buttonGroup.setLayout(layout);
		for (int i = 0; i < buttonLabels.length; i++) {
			Button button = new Button(buttonGroup, SWT.PUSH);
			if (i == 0)
				shell.setDefaultButton(button);
			button.setText(buttonLabels[i]);
			GridData gridData = new GridData();
			gridData.horizontalAlignment = GridData.FILL;
			gridData.grabExcessHorizontalSpace = true;
			gridData.minimumWidth = 90;
			button.setLayoutData(gridData);
			// A final copy of the loop index for the listener; pressing the button stores it as
			// result and disposing the shell ends runEventLoop.
			final int buttonIndex = i;
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					result = buttonIndex;
					shell.dispose();
				}
			});
		}
		// mettre à jour les fields
		boolean first = true;
		// Only the first field is refreshed with isMain true; all later ones get false.
		for (IField field : fields) {
			field.refresh(first);
			first = false;
		}
		// Runs before pack so that the header text and the accept button state are already set
		// when the size is computed.
		validateAll();
		shell.pack();
		shell.open();
		// Without blocking, result is still the cancel index set at the top of open.
		if (blocking)
			runEventLoop();
		return result;
	}

	/**
	 * Pumps the current thread's Display until the shell is gone; a Throwable from a dispatched
	 * event is printed and the loop goes on.
	 */
	protected void runEventLoop() {
		Display display = Display.getCurrent();
		while ((shell != null) && (!shell.isDisposed()))
			try {
				if (!display.readAndDispatch())
					display.sleep();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		display.update();
	}

	/**
	 * True as soon as any field asks for vertical space; with no fields it is false.
	 */
	private boolean grabVerticalSpace() {
		for (IField field : fields)
			if (field.grabVerticalSpace())
				return true;
		return false;
	}

	/**
	 * Only events whose source is an IField are handled; the changed field is refreshed, then
	 * every field is validated again.
	 */
	public void propertyChange(PropertyChangeEvent ev) {
		if (ev.getSource() instanceof IField) {
			IField field = (IField) ev.getSource();
			field.refresh(false); // TODO ne pas refresher forcément tous les
			// fields mais seulement ceux qui sont dépendants de
			// ce field ? CONTROLLER
			validateAll();
		}
	}

	/**
	 * Keeps the first message with the strictly highest type; for example, types 1, 3, 3 give the
	 * first type-3 message. Null messages and type 0 are skipped, and if nothing remains, the
	 * dialog's own message is shown with marker 0.
	 */
	protected void validateAll() {
		int maxMessageType = 0;
		String errorMessage = null;
		for (IField field : fields) {
			IMessageProvider msg = field.validate();
			if ((msg != null) && (msg.getMessageType() > maxMessageType)) {
				maxMessageType = msg.getMessageType();
				errorMessage = msg.getMessage();
			}
		}
		if (errorMessage == null)
			setMarkerMessage(message, 0);
		else
			setMarkerMessage(errorMessage, maxMessageType);
		// The accept button is looked up by its position among the button row's children.
		Control button = buttonGroup.getChildren()[acceptButton];
		if (button != null) {
			// the accept button is only disabled for error-level messages
			button.setEnabled((errorMessage == null)
					|| (maxMessageType != 3));
		}
	}

	/**
	 * @param message
	 *            java.lang.String
	 * @param messageType
	 *            int
	 */
	protected void setMarkerMessage(final String message, final int messageType) {
		// The marker image is looked up by message type, and type 0 is used for the plain message.
		messageImage.setImage(swtResources.getMarkerImage(messageType));
		messageText.setText(message);
	}
}
