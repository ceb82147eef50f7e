/*
 * Holds a list of items without duplicates, plus the index of the selected one, as a Swing combo
 * box model. Every constructor goes through init, which copies the items and then selects either
 * the given item or the first one. When the model is editable, selecting an unknown item appends
 * it and fires an interval-added event before the contents-changed event.
 */
package fr.lordania.ui.swing.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * <p>
 * Create a combox box list model:
 * </p>
 *
 */
public class SelectorModel<T> extends AbstractListModel implements ComboBoxModel {

	List<T> selections;
	/**
	 * A value of -1 means nothing is selected, and getSelectedItem then returns null.
	 */
	int selection = -1;
	boolean editable = false;

	public SelectorModel() {
		init(null, null);
	}

	public SelectorModel(boolean editable) {
		this.editable = editable;
		init(null, null);
	}

	public SelectorModel(T[] items, T selected, boolean editable) {
		this.editable = editable;
		init(items == null ? null : Arrays.asList(items), selected);
	}

	public SelectorModel(T[] items) {
		init(items == null ? null : Arrays.asList(items), null);
	}

	public SelectorModel(T[] items, T select) {
		init(items == null ? null : Arrays.asList(items), select);
	}

	public SelectorModel(Iterable<T> items) {
		init(items, null);
	}

	public SelectorModel(Iterable<T> items, T select, boolean editable) {
		this.editable = editable;
		init(items, select);
	}

	protected void init(Iterable<T> items, T select) {
		selections = new ArrayList<T>();
		if (items != null) {
			for (T item : items) {
				// Skipping duplicates means indexOf always finds the only copy of an item.
				if (!selections.contains(item)) {
					selections.add(item);
				}
			}
		}
		if (select != null) {
			setSelectedItem(select);
		} else {
			if (selections.size() > 0) {
				selection = 0;
			}
		}
	}

	@Override
	public int getSize() {
		return selections.size();
	}

	@Override
	public T getElementAt(int index) {
		return selections.get(index);
	}

	@Override
	public void setSelectedItem(Object anItem) {
		// For example, with list [a, b], selecting c gives -1 when not editable. When editable, c
		// is appended at index 2.
		selection = selections.indexOf(anItem);
		if (editable && selection < 0) {
			selections.add((T) anItem);
			selection = selections.size() - 1;
			super.fireIntervalAdded(this, selection, selection);
		}
		fireContentsChanged(this, selection, selection);
	}

	@Override
	public Object getSelectedItem() {
		return selection < 0 ? null : selections.get(selection);
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Returns the live list, so changing it fires no events.
	 */
	public List<T> getSelections() {
		return selections;
	}
}
