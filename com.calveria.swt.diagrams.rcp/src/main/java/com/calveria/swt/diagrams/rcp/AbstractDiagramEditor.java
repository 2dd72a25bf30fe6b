package com.calveria.swt.diagrams.rcp;

import com.calveria.swt.actions.Action;
import com.calveria.swt.actions.ActionExecuter;
import com.calveria.swt.diagrams.Diagram;
import com.calveria.swt.diagrams.DiagramController;
import com.calveria.swt.diagrams.Element;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Common diagram editor infrastructure, like setting up : 
 * <br>- the diagram controller with the required 'common functions' toolbar
 * <br>- the required ui framework integration (selection provider, content outline...) 
 *
 */
public abstract class AbstractDiagramEditor extends EditorPart 
	implements IEditorPart, ISelectionProvider, ActionExecuter  {

	protected DiagramController diagramController;
	protected ISelection selection;
	/**
	 * Duplicates are not filtered: a listener added twice is notified twice, and each remove drops
	 * one occurrence.
	 */
	protected List<ISelectionChangedListener> selectionChangedListeners = new ArrayList<ISelectionChangedListener>();
	protected IContentOutlinePage contentOutlinePage;
	protected CoolBar coolBar = null;

	/*
	 * Public interface
	 */
	/**
	 * @return main {@link DiagramController} for the editor
	 */
	public DiagramController getDiagramController() {
		return diagramController;
	}

	/*
	 * IEditorPart, EditorPart, Editor integration
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class adapter) {
		// second editor content outline operates on the same diagram
		if (adapter == IContentOutlinePage.class)
			return getContentOutlinePage();
		// do what the superclass do forthis
		return super.getAdapter(adapter);
	}

	/**
	 * @see EditorPart#init(IEditorSite, IEditorInput)
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// The input must be non-null, and its name becomes the part title. Registering this editor
		// as the site's selection provider publishes diagram selections to the workbench.
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		site.setSelectionProvider(this);
	}

	/**
	 * Overrides must still assign the coolBar field, because createPartControl hands coolBar, not
	 * the returned composite, to the tool manager.
	 */
	protected Composite createToolbar(final Composite composite, int orientation) {
		coolBar = new CoolBar(composite, orientation);
		// Listen for resizes of the toolbar to relayout the whole composite
		coolBar.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// When the cool bar wraps or unwraps rows its size changes, and relaying out the
				// parent moves the canvas that is attached to it.
				composite.layout();
			}
		});
		return coolBar;
	}
	
	/**
	 * Creates the default contents of the editor part.
	 * @see EditorPart#createPartControl(Composite)
	 */
	@Override
	public void createPartControl(Composite composite) {
		// default form layout of only two components (tools coolbar and service buttons toolbars
		// omitted if needed) and canvas
		composite.setLayout(new FormLayout());
		// diagram toolbar as a child of the editor composite
		int orientation = SWT.HORIZONTAL;
		// Only HORIZONTAL and VERTICAL get a third attachment; any other value leaves the toolbar
		// pinned by its left and top edges alone.
		Composite toolbar = createToolbar(composite, orientation); //SWT.HORIZONTAL, SWT.VERTICAL			
		FormData toolbarData = new FormData();
		toolbarData.left = new FormAttachment(0);
		toolbarData.top = new FormAttachment(0);
		if (orientation == SWT.HORIZONTAL)
			toolbarData.right = new FormAttachment(100);					
		if (orientation == SWT.VERTICAL)
			toolbarData.bottom = new FormAttachment(100);			
		toolbar.setLayoutData(toolbarData);
		
		// a specific greedy composite as the diagram destination canvas
		Control canvas = new Canvas(composite, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND | SWT.H_SCROLL | SWT.V_SCROLL);
		FormData canvasData = new FormData();
		canvasData.right = new FormAttachment(100);
		if (orientation == SWT.HORIZONTAL) {
			canvasData.left = new FormAttachment(0);
			// The canvas top is attached to the toolbar's bottom edge, so the canvas fills
			// whatever space the toolbar leaves.
			canvasData.top = new FormAttachment(toolbar);			
		}
		if (orientation == SWT.VERTICAL) {
			canvasData.left = new FormAttachment(toolbar);
			canvasData.top = new FormAttachment(0);			
		}
		canvasData.bottom = new FormAttachment(100);
		canvas.setLayoutData(canvasData);

		// Feed diagram controller with diagram built by sub-class 
		Diagram diagram = createDiagram();
		// The editor canvas is the main view; the outline page builds a second controller on the
		// same diagram as the outline view.
		diagramController = createDiagramController(diagram, canvas, DiagramController.MAIN_VIEW);
		
		ArrayList<Action> zoomActions = new ArrayList<Action>();
		zoomActions.add(diagramController.getZoomInAction());
		zoomActions.add(diagramController.getZoomOutAction());
		zoomActions.add(diagramController.getFitToPageAction());
		zoomActions.add(diagramController.getAutoFitToPageAction());
		zoomActions.add(diagramController.getShowGridAction());
		zoomActions.add(diagramController.getSnapToGridAction());

		// fill toolbar with required services 
		diagramController.getToolManager().createZoomToolbar(coolBar, zoomActions, orientation);
		// Creates the toolbars actions for all generic diagram tools except zooming
		diagramController.getToolManager().createSelectionDependentToolbar(coolBar, orientation);
		
		// Add a ref to this editor as embedding editor and action executer for the controller
		diagramController.setEmbeddingEditor(this);
		diagramController.setActionExecuter(this);
		
		// Synchronize diagram selection with the whole editor selection service
		diagramController.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only "selection" changes are forwarded, converted through
				// providedSelectionForElement before listeners are notified.
				if (DiagramController.SELECTION_PROPERTY.equals(evt.getPropertyName()))
					setSelection(providedStructuredSelection());
			}			
		});
	}
	
	
	/*
	 * Save policies are solely defined from the concrete editor implementation
	 */
	@Override
	public boolean isDirty() {
		// Always clean, with no save or save-as; concrete editors override these four methods to
		// define saving.
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {		
	}
	
	/**
	 * diagramController is null until createPartControl has run, so focus before that fails.
	 */
	@Override
	public void setFocus() {
		// grab keyboard events
		diagramController.getControl().setFocus();
	}
	
	/* 
	 * ISelectionProvider implementation
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.add(listener);
	}
	
	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.remove(listener);
	}
	
	@Override
	public ISelection getSelection() {
		return selection;
	}
	
	@Override
	public void setSelection(ISelection selection) {
		// The field is stored before notifying so listeners calling getSelection see the new
		// value. Adding or removing listeners from inside a callback breaks the iteration.
		this.selection = selection;
		
		for (ISelectionChangedListener listener : selectionChangedListeners) {
			listener.selectionChanged(new SelectionChangedEvent(this, selection));
		}
	}

	/**
	 * @return current diagram selection as an IStructuredSelection 
	 */
	protected StructuredSelection providedStructuredSelection() {
		// One entry per selected element, in controller order. With no selection the result is an
		// empty StructuredSelection, never null.
		List<Object> models = new ArrayList<Object>();
		for (Element element : diagramController.getSelectedElements()) {
			models.add(providedSelectionForElement(element));
		}
		return new StructuredSelection(models);
	}
	
	/** 
	 * @param element, an element selected in the underlying diagram 
	 * @return element provided to the upper general selection service, and expectedly 
	 * received by other views synchronized with the present diagram editor.
	 * <br>Redefine this if the provided selection needs to be something other than the element model.
	 */
	protected Object providedSelectionForElement(Element element) {
		return element.getModel();
	}


	/*
	 * sub-components creation dependant methods to be overridden
	 */
	/**
	 * Build the main diagram that will be edited by the editor.
	 * @return diagram to feed into the diagram controller of the editor
	 */
	protected abstract Diagram createDiagram();

	/**
	 * Creates diagram controller component.
	 * Using this allows to customize to standard behaviour
	 * @param destinationKind, kind of drawing destination of the controller 
	 */
	protected DiagramController createDiagramController(Diagram diagram, Control control, int destinationKind) {
		// The outline page also calls this, so overrides must handle the main and outline views.
		return new DiagramController(diagram, destinationKind, 1.0F, control);
	}

	/**
	 * Overview view creation. Can be redefined differently. 
	 */
	protected IContentOutlinePage getContentOutlinePage() {
		// Created on first request and the same page is returned afterwards.
		if (contentOutlinePage == null) {
			// The content outline is just a miniature diagram; just create a
			// page that is an augmented control together with selection listener between it and this editor
			contentOutlinePage = new DiagramContentOutlinePage(this);
		}
		return contentOutlinePage;
	}
	
	/*
	 * Actions execution trough different policies, according to action execution model
	 */
	@Override
	public void executeAction(Action action) {
		// check the current action visibility
		if (action.getVisibility()!=Action.VISIBILITY_ACTIVE)
			return;
		
		// according to the execution model defined, execute the action or not
		switch(action.getExecutionModel()) {
		// EXEC_RAW runs directly and EXEC_TRANSACTION goes through executeTransactionalAction. Any
		// other value silently drops the action.
		case Action.EXEC_RAW:
			executeRawAction(action);
			break;
		case Action.EXEC_TRANSACTION:
			executeTransactionalAction(action);
			break;
		default :
			break;
		}
	}
	
	/**
	 * Runs the action directly, without any transaction.
	 */
	protected void executeRawAction(Action action) {
		// For actions with STYLE_EXTENDS_TO_SECONDARY_SELECTIONS, first run the compatible actions
		// on the secondary selections			 
		if (action.hasStyle(Action.STYLE_EXTENDS_TO_SECONDARY_SELECTIONS)) {
			// Compatible secondary-selection actions run before the target, each only if it is
			// active. The target's visibility is checked again after they have run.
			for (Action eachAction : diagramController.getToolManager().getCompatibleSecondarySelectionsActions(action)) {
				if (eachAction.getVisibility() == Action.VISIBILITY_ACTIVE)
					eachAction.run();
			}
		}				
		// Target action execution
		if (action.getVisibility() == Action.VISIBILITY_ACTIVE)
			action.run();		
	}
	
	/**
	 * Runs the action and then rebuilds and refreshes the diagram.
	 * Redefined by editors providing an actual editing domain.
	 */		
	protected void executeTransactionalAction(Action action) {
		// actually non transactional
		executeRawAction(action);		
		// Rebuild first so the selection is verified against the rebuilt elements before its
		// feedback is redrawn and the canvas repainted.
		diagramController.getDiagram().build();
		diagramController.verifyAndUpdateSelection();
		diagramController.updateSelectionFeedback();
		diagramController.invalidateRectangle(null);			
	}

}
