/*
 * Builds and shows a small Ecore model as pie charts. createModel makes a package whose classes
 * are chained by references and operations. build turns each EClass of the diagram's model into a
 * ClassPie placed in a two-column grid, and each pie offers actions that add an attribute or
 * rename its class through a dialog. The slot rectangles live in a map that outlives rebuilds, so
 * build can run again after each model change and every class keeps its place. The editor given to
 * the constructor must supply an EPackage as its input's model and receives the rename dialog's
 * edits.
 */
package com.calveria.swt.example;

import com.calveria.swt.actions.Action;
import com.calveria.swt.actions.ActionExecuter;
import com.calveria.swt.charts.PieChartElement;
import com.calveria.swt.diagrams.CodeSnippets;
import com.calveria.swt.diagrams.Diagram;
import com.calveria.swt.diagrams.Displayable;
import com.calveria.swt.diagrams.EditingContext;
import com.calveria.swt.diagrams.displayable.FeedbackRectangle;
import com.calveria.swt.diagrams.rcp.AbstractDiagramEditor;
import com.calveria.swt.diagrams.rcp.DiagramEditorInput;
import com.calveria.swt.dialogs.CompositeField;
import com.calveria.swt.dialogs.FieldGroupControllerDialog;
import com.calveria.swt.dialogs.IField;
import com.calveria.swt.dialogs.TextField;
import com.calveria.swt.dialogs.controllers.FieldGroupController;
import com.calveria.swt.validators.RegexValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * A diagram of an Ecore package: one pie per class, with a slice for its attributes, one for its
 * references and one for its operations.
 */
public class EcoreDiagram extends Diagram {

	/**
	 * Shared item provider factory; PropertySection uses it to supply property sources for the
	 * selected Ecore objects.
	 */
	public static final AdapterFactory ADAPTER_FACTORY = new EcoreItemProviderAdapterFactory();

	/** A package of the given classes, each with an attribute, in a resource of the resource set. */
	public static EPackage createModel(ResourceSet resourceSet, String name, String... classNames) {
		EcoreFactory factory = EcoreFactory.eINSTANCE;
		EPackage ePackage = factory.createEPackage();
		ePackage.setName(name);
		ePackage.setNsURI("http://example.calveria.com/" + name);
		// previous links each class to the next one: for A, B, C, A gets reference bs to B and
		// operation countBs, B gets cs and countCs, and C, being last, gets neither, while every
		// class gets attribute1.
		EClass previous = null;
		for (String className : classNames) {
			EClass eClass = factory.createEClass();
			eClass.setName(className);
			addAttribute(eClass);
			if (previous != null) {
				EReference reference = factory.createEReference();
				reference.setName(className.toLowerCase() + "s");
				reference.setEType(eClass);
				// An upper bound of -1 means unbounded, so the reference is many-valued.
				reference.setUpperBound(-1);
				previous.getEStructuralFeatures().add(reference);
				EOperation operation = factory.createEOperation();
				operation.setName("count" + className + "s");
				operation.setEType(EcorePackage.Literals.EINT);
				previous.getEOperations().add(operation);
			}
			ePackage.getEClassifiers().add(eClass);
			previous = eClass;
		}
		// The package is held by a resource with a memory: URI that is added to the resource set,
		// so the set reaches it.
		Resource resource = new ResourceImpl(URI.createURI("memory:/" + name + ".ecore"));
		resource.getContents().add(ePackage);
		resourceSet.getResources().add(resource);
		return ePackage;
	}

	static void addAttribute(EClass eClass) {
		EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
		// The name counts from the attributes already present: a class with one attribute gets
		// attribute2, so repeated calls give distinct names unless attributes were removed or
		// renamed.
		attribute.setName("attribute" + (eClass.getEAttributes().size() + 1));
		attribute.setEType(EcorePackage.Literals.ESTRING);
		eClass.getEStructuralFeatures().add(attribute);
	}

	/** Rectangles of the pies, kept across rebuilds: moving a pie changes its rectangle. */
	protected final Map<EClass, float[]> rectangles = new HashMap<EClass, float[]>();

	/** Executer of the dialogs' edits, the editor's. */
	protected final ActionExecuter actionExecuter;

	/** The diagram of the package of the editor's input, whose edits the editor executes. */
	public EcoreDiagram(AbstractDiagramEditor editor) {
		super(((DiagramEditorInput<?>) editor.getEditorInput()).getModel());
		actionExecuter = editor;
		build();
	}

	@Override
	public void build() {
		// Pies are always made anew, and positions survive only through the rectangles map.
		elements.clear();
		for (EClassifier classifier : ((EPackage) model).getEClassifiers()) {
			if (classifier instanceof EClass) {
				EClass eClass = (EClass) classifier;
				// i is read before computeIfAbsent, so a class not yet in the map takes the next
				// slot. Even i goes to the left column and odd i to the right, two per row: i = 0
				// gives 20,20,340,220, i = 1 gives 360,20,680,220 and i = 2 gives 20,240,340,440.
				// Entries are never removed, so a new class lands after every class already seen.
				int i = rectangles.size();
				float[] rectangle = rectangles.computeIfAbsent(eClass,
					c -> new float[] { 20 + 340 * (i % 2), 20 + 220 * (i / 2), 340 + 340 * (i % 2), 220 + 220 * (i / 2) });
				elements.add(new ClassPie(eClass, rectangle));
			}
		}
	}

	@Override
	public List<Action> getActions(EditingContext context) {
		List<Action> actions = new ArrayList<Action>();
		// The name is read once and captured by both export actions, so file names and titles use
		// the name current when the actions were built.
		String name = ((EPackage) model).getName();
		// Both export actions open a dialog and, like Rename, report EXEC_RAW as their execution
		// model.
		actions.add(new Action.Stub("Export as SVG...", null, Action.STYLE_MENU_POPUP | Action.STYLE_BUTTON) {
			@Override
			public void run() {
				CodeSnippets.exportToSVGDialog(EcoreDiagram.this, name + ".svg", 96, name, "Classes of the " + name + " package");
			}

			@Override
			public int getExecutionModel() {
				return EXEC_RAW;
			}
		});
		actions.add(new Action.Stub("Export as PNG...", null, Action.STYLE_MENU_POPUP | Action.STYLE_BUTTON) {
			@Override
			public void run() {
				CodeSnippets.exportToImageDialog(EcoreDiagram.this, name + ".png", 1, SWT.IMAGE_PNG);
			}

			@Override
			public int getExecutionModel() {
				return EXEC_RAW;
			}
		});
		return actions;
	}

	/** The pie of a class. */
	public class ClassPie extends PieChartElement {

		protected final EClass eClass;

		/**
		 * Values, texts and colors are all given in the order attributes, references, operations,
		 * and only the first text carries the class name. Display.getCurrent() is null off the UI
		 * thread, so pies must be built on it.
		 */
		ClassPie(EClass eClass, float[] rectangle) {
			this.eClass = eClass;
			setRectangle(rectangle);
			int attributes = eClass.getEAttributes().size();
			int references = eClass.getEReferences().size();
			int operations = eClass.getEOperations().size();
			setValues(attributes, references, operations);
			setTexts(eClass.getName() + ": " + attributes + " attributes", references + " references", operations + " operations");
			Display display = Display.getCurrent();
			setColors(display.getSystemColor(SWT.COLOR_DARK_GREEN), display.getSystemColor(SWT.COLOR_BLUE),
				display.getSystemColor(SWT.COLOR_DARK_YELLOW));
		}

		@Override
		public Object getModel() {
			return eClass;
		}

		@Override
		public void getSelectionFeedback(int reason, List<Displayable> result, EditingContext context) {
			// Only hover-enter adds the dashed outline over the pie's rectangle; every reason
			// still reaches the inherited feedback.
			if (reason == EditingContext.TYPE_HOVER_ENTER) {
				FeedbackRectangle hover = new FeedbackRectangle();
				hover.setRectangle(rectangle);
				hover.color = context.getResources().handleColor;
				hover.lineDash = new int[] { 2, 2 };
				result.add(hover);
			}
			super.getSelectionFeedback(reason, result, context);
		}

		@Override
		public boolean toolTipRequest(float[] point, EditingContext context) {
			// The balloon joins the slice texts, e.g. Class A: 1 attributes, 1 references, 1
			// operations.
			context.showBalloon("Class " + String.join(", ", texts));
			return true;
		}

		@Override
		public List<Action> getActions(EditingContext context) {
			List<Action> actions = new ArrayList<Action>();
			actions.add(new Action.Stub("Add Attribute", null,
				Action.STYLE_MENU_POPUP | Action.STYLE_BUTTON | Action.STYLE_EXTENDS_TO_SECONDARY_SELECTIONS) {
				@Override
				public void run() {
					// Changes the model directly and keeps the default execution model;
					// WorkbenchCheck expects this, run through the transactional editor's
					// executeAction, to become an undoable operation followed by a rebuild.
					addAttribute(eClass);
				}
			});
			actions.add(new Action.Stub(Action.STYLE_SEPARATOR | Action.STYLE_MENU_POPUP));
			actions.add(new Action.Stub("Rename...", null,
				Action.STYLE_MENU_POPUP | Action.STYLE_BUTTON | Action.STYLE_DOUBLE_CLICK) {
				@Override
				public void run() {
					FieldGroupControllerDialog dialog = new FieldGroupControllerDialog(
						context.getControl().getShell(), "Rename", "Rename the class", "Enter the new name of the class.",
						new NameController());
					// The dialog hands its edits to the editor's executer and works on this pie's
					// class.
					dialog.setActionExecuter(actionExecuter);
					dialog.setSubject(eClass);
					dialog.open();
				}

				@Override
				public int getExecutionModel() {
					return EXEC_RAW;
				}
			});
			return actions;
		}
	}

	/** Edits the name of a class; each valid edit sets it. */
	public static class NameController extends FieldGroupController<EClass> {

		/**
		 * A valid name starts with a letter or underscore followed by letters, digits or
		 * underscores: Order_2 passes, 2Order does not.
		 */
		protected final RegexValidator validator = new RegexValidator("[A-Za-z_][A-Za-z0-9_]*", "Not a valid class name", 3);

		protected TextField nameField;

		@Override
		public CompositeField createFields() {
			nameField = new TextField("Name", null, validator);
			return new CompositeField("Class", nameField);
		}

		@Override
		public void refreshFields() {
			// nameField is set in createFields, which must have run before this.
			nameField.setValue(subject.getName());
		}

		@Override
		public boolean updateModel(IField field) {
			// Fields other than the name field are not handled and give false; the name field
			// gives true even when its value is invalid, and then the class keeps its old name.
			if (field != nameField)
				return false;
			if (validator.isValid(nameField.getValue()))
				subject.setName(nameField.getValue());
			return true;
		}
	}
}
