package ru.prinoto.stickman;

import android.view.ContextMenu;
import android.view.MenuItem;

/**
 * A callback for non-Activity classes to use contextual menu.
 */
public interface IContextMenuCallback {

	/**
	 * Lets a non-Activity class fill the menu; the selected item comes back through
	 * onContextItemSelected.
	 */
	public void addMenuItems(ContextMenu context);
	
	public void onContextItemSelected(MenuItem item);
	
}
