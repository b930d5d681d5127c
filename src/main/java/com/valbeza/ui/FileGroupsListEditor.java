package com.valbeza.ui;

import com.valbeza.io.FileGroup;
import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;

public
class FileGroupsListEditor extends ListEditor
{
	ListEditor availableItems;
	
	public FileGroupsListEditor(ListEditor availableListEditor)
	{
		super();
		availableItems=availableListEditor;
	}

	protected
	synchronized
	void addItems()
	{
		// Index -1 means a new group is appended instead of one being replaced.
		editItem(-1);
	}
	
	protected
	synchronized
	void editItem(int index)
	{
		JFrame parent=
			UiLayoutUtilities.forceJFrameParent(this);
		EditSwinger editSwinger=
			new EditSwinger(index, parent);
		editSwinger.execute();
	}

	private class EditSwinger extends Swinger
	{
		private int index=0;
		private JFrame parent=null;
		private FileGroup group=null;
		private SubListDialog dialog=null;

		public EditSwinger(int index, JFrame parent)
		{
			super();
			this.index=index;
			this.parent=parent;
		}

		public
		void swingBefore()
		{
			if (index<0) {
				// Use some generic default values.
				group=new FileGroup("", "", new Vector());
			} else {
				// Use the current values.
				group=(FileGroup)items.get(index);
			}
			// The available entries come from the other editor, so the group can only choose from
			// its current items.
			dialog=new SubListDialog(
				parent,
				group.getName(),
				group.getDescription(),
				availableItems.getItems(),
				group.getElements());
		}

		public
		void workInBackground()
		{
			// The dialog is shown off the event thread; results are applied in swingAfter on the
			// Swing thread.
			dialog.show();
		}

		public
		void swingAfter()
		{
			if (dialog.isOk()) {

				String name=dialog.getName();
				group.setName(name);
				group.setDescription(dialog.getDescription());
				group.setElements(dialog.getSubList());

				if (index<0) {
					// A cancelled dialog changes nothing, including for a new group.
					items.add(group);
				} else {
					items.set(index, group);
				}

				// Update the display.
				list.setListData(items);
			}
		}
	}

	public
	synchronized
	boolean isEditingItemsEnabled()
	{
		return true;
	}

	public
	String toString()
	{
		Vector rb;

		// Change the list of file groups to a list of String.
		rb=new Vector();
		Iterator iterator;
		iterator=getItems().iterator();
		while (iterator.hasNext()) {
			FileGroup group=(FileGroup)iterator.next();
			// Each group is saved as its property-list string, and fromString reverses this.
			rb.add(group.getProperties().toString());
		}
		return StringConversions.fromVector(rb);
	}

	/**
	 * Replaces all current items, so an empty string leaves an empty list.
	 */
	public
	void fromString(String str)
	{
		Vector listProperties;

		// Create a new list containing a file group for each item.
		listProperties=new Vector();

		// Process the string as a list of items, each of which
		// is a property list, and add each file group to the list.
		Vector items=StringConversions.toVector(str);
		for (int i=0; i<items.size(); i++) {
			String itemStr=(String)items.get(i);
			PropertyList itemProperties=new PropertyList();
			itemProperties.fromString(itemStr);

			// Create a new item from the property list.
			FileGroup fileGroup=new FileGroup();
			fileGroup.setProperties(itemProperties);
			listProperties.add(fileGroup);
		}

		// Replace the items with the new ones.
		setItems(listProperties);
	}
}
