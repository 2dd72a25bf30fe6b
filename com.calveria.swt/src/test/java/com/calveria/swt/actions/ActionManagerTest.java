/*
 * Tests ActionManager through an anonymous subclass that serves a mutable action list and a
 * recording executer. Menus are filled when they get a Show event, so the tests fire Show and read
 * back the items. Buttons track each action's visibility and boolean state when the tool bar is
 * refreshed.
 */
package com.calveria.swt.actions;

import static com.calveria.swt.TestDiagrams.display;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calveria.swt.TestDiagrams.RecordingExecuter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ActionManagerTest {

	Shell shell = new Shell(display());
	RecordingExecuter executer = new RecordingExecuter();
	List<Action> actions = new ArrayList<Action>();
	/**
	 * The stubs read visibility and state on each call, so changing these fields between refreshes
	 * changes what the manager sees.
	 */
	int visibility = Action.VISIBILITY_ACTIVE;
	boolean state = true;

	ActionManager manager = new ActionManager() {
		@Override
		public List<Action> getActions() {
			return actions;
		}

		@Override
		public ActionExecuter getActionExecuter() {
			return executer;
		}
	};

	@AfterEach
	void closeShell() {
		// Disposing the shell also disposes the menus and tool bar built on it.
		shell.dispose();
	}

	private Action action(String label, int style, int visibility) {
		return new Action.Stub(label, null, style) {
			@Override
			public int getVisibility() {
				return visibility;
			}
		};
	}

	private List<String> texts(Menu menu) {
		// Items are built on Show, so each call rereads the current action list; the menu bar test
		// relies on this after adding actions.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> texts = new ArrayList<String>();
		// A separator reads as "-", a disabled item gets " (grayed)", and a check item shows its
		// selection in brackets.
		for (MenuItem item : menu.getItems())
			texts.add((item.getStyle() & SWT.SEPARATOR) != 0 ? "-" : item.getText()
				+ (item.getEnabled() ? "" : " (grayed)") + ((item.getStyle() & SWT.CHECK) != 0 ? " [" + item.getSelection() + "]" : ""));
		return texts;
	}

	@Test
	void popupMenuListsActionsWithSeparatorsSubmenusChecksAndStates() {
		actions.add(action("Open", Action.STYLE_MENU_POPUP, Action.VISIBILITY_ACTIVE));
		actions.add(action("", Action.STYLE_MENU_POPUP | Action.STYLE_SEPARATOR, Action.VISIBILITY_ACTIVE));
		actions.add(action("Hidden", Action.STYLE_MENU_POPUP, Action.VISIBILITY_HIDDEN));
		actions.add(action("Grayed", Action.STYLE_MENU_POPUP, Action.VISIBILITY_GRAYED));
		actions.add(action("Bar only", Action.STYLE_MENU_BAR, Action.VISIBILITY_ACTIVE));
		actions.add(new Action.Stub("Locked", null, Action.STYLE_MENU_POPUP | Action.STYLE_BOOLEAN_STATE) {
			@Override
			public boolean getBooleanState() {
				return true;
			}
		});
		actions.add(new Action.Stub("More", null, Action.STYLE_MENU_POPUP | Action.STYLE_HIERARCHICAL) {
			@Override
			public List<Action> getActions() {
				return List.of(new Action.Stub("Inner"));
			}
		});
		Menu menu = new Menu(shell);
		manager.addMenuListener(menu, Action.STYLE_MENU_POPUP);
		// The hidden action is left out and the menu-bar-only action is filtered by style; the
		// rest keep their order.
		assertEquals(List.of("Open", "-", "Grayed (grayed)", "Locked [true]", "More"), texts(menu));
		// Item 4 is "More"; its submenu is filled from the action's own children.
		assertEquals(List.of("Inner"), texts(menu.getItem(4).getMenu()));

		// Selecting an item runs it through the executer, which records its label.
		menu.getItem(0).notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("Open"), executer.labels);
	}

	@Test
	void menuBarDropsLeadingSeparatorAndMarksEmptyMenus() {
		Menu bar = new Menu(shell, SWT.BAR);
		Menu tools = manager.createMenuInBar(shell, bar, "Tools");
		// A menu with no actions gets one disabled "(Empty)" placeholder.
		assertEquals(List.of("(Empty) (grayed)"), texts(tools));

		actions.add(action("", Action.STYLE_MENU_BAR | Action.STYLE_SEPARATOR, Action.VISIBILITY_ACTIVE));
		actions.add(action("Run", Action.STYLE_MENU_BAR, Action.VISIBILITY_ACTIVE));
		// A separator with nothing before it is dropped.
		assertEquals(List.of("Run"), texts(tools));
	}

	@Test
	void buttonsFollowTheActionsStateOnRefresh() {
		actions.add(new Action.Stub("Apply", null, Action.STYLE_BUTTON) {
			@Override
			public int getVisibility() {
				return visibility;
			}
		});
		actions.add(new Action.Stub("Wrap", null, Action.STYLE_BUTTON | Action.STYLE_BOOLEAN_STATE) {
			@Override
			public boolean getBooleanState() {
				return state;
			}
		});
		Composite toolBar = manager.createToolBar(shell);
		Button apply = (Button) toolBar.getChildren()[0];
		Button wrap = (Button) toolBar.getChildren()[1];
		// Both buttons start from the actions' current state: active and checked.
		assertTrue(apply.getEnabled() && wrap.getSelection());

		visibility = Action.VISIBILITY_GRAYED;
		state = false;
		// The static refreshComposite on the shell reaches the tool bar inside it.
		ActionManager.refreshComposite(shell);
		assertFalse(apply.getEnabled());
		assertFalse(wrap.getSelection());

		visibility = Action.VISIBILITY_ACTIVE;
		// refreshToolBar on the tool bar alone enables Apply again.
		manager.refreshToolBar(toolBar);
		assertTrue(apply.getEnabled());
	}
}
