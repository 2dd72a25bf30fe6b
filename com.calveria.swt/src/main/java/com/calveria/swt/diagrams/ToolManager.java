/*
 * Builds and refreshes the diagram editor's cool bar items: a tool bar of button actions that
 * follows the current selection, and a zoom tool bar with an optional combo. Actions come from the
 * primary selected Element, or from the diagram when nothing is selected, and the inherited
 * createToolItem turns them into tool items. refreshSelectionDependentToolBars has no effect until
 * createSelectionDependentToolbar has run. The zoom combo turns preset picks, Enter and focus loss
 * into zoom changes on the DiagramController, or runs an extra action chosen from its list, and
 * updateZoomToolbar writes the controller's zoom back into the combo.
 */
package com.calveria.swt.diagrams;

import com.calveria.swt.actions.Action;
import com.calveria.swt.actions.ActionExecuter;
import com.calveria.swt.actions.ActionManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.CoolItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ToolManager extends ActionManager
{
	/**
	 * Supplies the selection, diagram, action executer and zoom; every method except the
	 * constructor dereferences it, so it must not be null.
	 */
	protected DiagramController diagramController;
	
	/**
	 * Stays null until createSelectionDependentToolbar runs; the refresh method checks the tool
	 * bar for this.
	 */
	protected CoolItem selectedElementCoolItem;
	protected ToolBar selectedElementToolBar;
	protected ToolBar zoomToolBar;
	/**
	 * Set only when a zoom combo is created; updateZoomToolbar skips it while it is null or
	 * disposed.
	 */
	protected Combo zoomCombo;
	
	public ToolManager(DiagramController diagramController)
	{
		super();
		
		this.diagramController = diagramController;
	}
	
	public List<Action> getActions()
	{
		Element primarySelection = diagramController.getPrimarySelection();
		
		return primarySelection != null? primarySelection.getActions(diagramController)
				: diagramController.getDiagram().getActions(diagramController);
	}

	public ActionExecuter getActionExecuter() 
	{
		return diagramController.getActionExecuter();
	}
	
	public List<Action> getCompatibleSecondarySelectionsActions(Action referenceAction)
	{
		List<Action> actions = new ArrayList<Action>();
		
		for (Element selectedElement : diagramController.getSelectedElements())
		{
			// The primary selection is skipped by reference, so only the other selected elements
			// add actions.
			if(selectedElement != diagramController.getPrimarySelection())
			{
				for(Action action : selectedElement.getActions(diagramController))
				{
					if(isCompatible(action, referenceAction))
						actions.add(action);
				}
			}
		}
		
		return actions;
	}
	
	protected boolean isCompatible(Action action, Action referenceAction)
	{
		// Actions match when their labels are equal, for example two elements that each offer an
		// action labelled Delete; the first action's label must not be null, since equals is
		// called on it.
		return action.getLabel().equals(referenceAction.getLabel());
	}
	
	/**
	 * Creates the selection dependent toolbar
	 * @param coolBar (CoolBar)
	 * @param horizontalAlignment (horizontalAlignment)
	 */
	public void createSelectionDependentToolbar(CoolBar coolBar, int horizontalAlignment)
	{
		selectedElementToolBar = new ToolBar(coolBar, SWT.FLAT | horizontalAlignment);
		
		createSelectionDependentToolbarItems();
		
		// Packing first makes getSize include the new items, and that size becomes the cool item's
		// preferred size.
		selectedElementToolBar.pack();
		Point size = selectedElementToolBar.getSize();
		
		selectedElementCoolItem = new CoolItem(coolBar, SWT.NONE);
		selectedElementCoolItem.setControl(selectedElementToolBar);
		
		Point preferredSize = selectedElementCoolItem.computeSize(size.x, size.y);
		
		selectedElementCoolItem.setPreferredSize(preferredSize);
	}
	
	protected void refreshSelectionDependentToolBar()
	{
		if(selectedElementToolBar != null)
		{
			// Redraw stays off while all items are disposed and rebuilt from the current
			// getActions, so the bar is repainted once, after pack.
			selectedElementToolBar.setRedraw(false);
	
			ToolItem[] toolItems = selectedElementToolBar.getItems();
			
			for (int i = 0; i < toolItems.length; i++)
			{
				ToolItem toolItem = toolItems[i];
				toolItem.dispose();
			}
			
			createSelectionDependentToolbarItems();
	
			selectedElementToolBar.pack();
			selectedElementToolBar.setRedraw(true);
			selectedElementToolBar.update();
		}
	}
	
	protected void createSelectionDependentToolbarItems()
	{	
		for(Action action : getActions())
		{
			if(action.hasStyle(Action.STYLE_BUTTON))
				createToolItem(action, selectedElementToolBar);
		}
	}
	
	public void refreshSelectionDependentToolBars()
	{
		refreshSelectionDependentToolBar();
	}

	public void createZoomToolbar(CoolBar coolBar, List<Action> actions, int horizontalAlignment)
	{
		List<Action> filteredActions = new ArrayList<Action>();
		List<Action> zoomComboActions = new ArrayList<Action>();
		
		// An action with both styles goes into both lists, and an action with neither style is
		// dropped.
		for (Action action : actions)
		{
			if (action.hasStyle(Action.STYLE_BUTTON))
				filteredActions.add(action);

			if (action.hasStyle(Action.STYLE_MENU))
				zoomComboActions.add(action);
		}
		
		createZoomToolbar(coolBar, filteredActions, zoomComboActions, horizontalAlignment);
	}
	
	public void createZoomToolbar(CoolBar coolBar, List<Action> actions, List<Action> zoomComboActions, int horizontalAlignment)
	{
		// This overload always creates the combo.
		createZoomToolbar(coolBar, actions, zoomComboActions, true, horizontalAlignment);
	}
	
	public void createZoomToolbar(CoolBar coolBar, List<Action> actions, List<Action> zoomComboActions, boolean createZoomCombo, int horizontalAlignment)
	{
		zoomToolBar = new ToolBar(coolBar, SWT.FLAT | horizontalAlignment);
		
		// Only button-style actions become tool items, even when a caller passes an unfiltered
		// list.
		for (Action action : actions)
		{
			if(action.hasStyle(Action.STYLE_BUTTON))
				createToolItem(action, zoomToolBar);
		}
		
		if(createZoomCombo)
			createZoomingCombo(zoomToolBar, zoomComboActions);
		
		zoomToolBar.pack();
		
		Point size = zoomToolBar.getSize();
		
		CoolItem toolCoolItem = new CoolItem(coolBar, SWT.NONE);
		
		toolCoolItem.setControl(zoomToolBar);
		toolCoolItem.setPreferredSize(toolCoolItem.computeSize(size.x, size.y));
	}
	

	/**
	 * Combo items 0 to 9 are these factors, formatted by zoomToString. The selection listener uses
	 * the array length to tell presets apart from the actions added after them.
	 */
	protected float[] presetZooms = new float[]{ 8, 4, 2, 1.5f, 1.25f, 1, 0.5f, 0.25f, 0.125f, 0.0833f };
	
	protected void createZoomingCombo(ToolBar zoomToolBar, List<Action> actions)
	{
		// The combo sits inside a separator item whose width is set to the packed combo width, so
		// the tool bar leaves room for it.
		final ToolItem zoomSep = new ToolItem(zoomToolBar, SWT.SEPARATOR);
		
		zoomCombo = new Combo(zoomToolBar, SWT.FLAT);
		
		for(int i = 0; i < presetZooms.length; ++i)
			zoomCombo.add(diagramController.zoomToString(presetZooms[i]));
		
		final List<Action> comboActions = new ArrayList<Action>();
		
		for(Action action : actions)
		{
			if(action.hasStyle(Action.STYLE_MENU))
			{
				comboActions.add(action);
				zoomCombo.add(action.getLabel());
			}
		}		
		
		// Index 5 is the factor 1 in the default table.
		zoomCombo.select(5);
		zoomCombo.pack();
	
		zoomSep.setWidth(zoomCombo.getSize().x);
		zoomSep.setControl(zoomCombo);
		
		zoomCombo.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent ev)
			{
				int index = zoomCombo.getSelectionIndex();
						
				if(index >= 0 && index < presetZooms.length)
				{
					String newZoomString = zoomCombo.getItem(index);
					
					diagramController.modifyZoom(newZoomString);
				}
				else
				{
					// Items after the preset zooms are the combo actions
					index -= presetZooms.length;
					
					if(index >= 0 && index <= comboActions.size())
					{
						System.out.println(comboActions.get(index));
						getActionExecuter().executeAction(comboActions.get(index));
					}
				}
			}
		});
		
		zoomCombo.addKeyListener(new KeyListener()
		{
			public void keyPressed(KeyEvent e)
			{
				// Enter passes the typed text to modifyZoom.
				if(e.character == '\r')
					diagramController.modifyZoom(zoomCombo.getText());
			}

			public void keyReleased(KeyEvent e) {}
		});
		
		zoomCombo.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {}

			public void focusLost(FocusEvent e)
			{
				// Leaving the combo also applies its text, so a typed value takes effect even
				// without Enter.
				diagramController.modifyZoom(zoomCombo.getText());
			}
		});
	}
	
	public void updateZoomToolbar()
	{
		// refreshToolBar is inherited from ActionManager and runs on the zoom tool bar only while
		// that tool bar still exists.
		if(zoomToolBar != null && !zoomToolBar.isDisposed())
			refreshToolBar(zoomToolBar);
		
		if(zoomCombo != null && !zoomCombo.isDisposed())
		{
			// The combo text is overwritten with the controller's zoom, formatted like the preset
			// items, only when the two strings differ.
			String newZoomString = diagramController.zoomToString(diagramController.getZoom());
			
			if(!newZoomString.equals(zoomCombo.getText()))
				zoomCombo.setText(newZoomString);
		}
	}
}
