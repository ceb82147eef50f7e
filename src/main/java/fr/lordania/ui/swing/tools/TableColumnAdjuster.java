/*
 * Sizes each resizable column of a JTable to its widest rendered header or cell, plus SPACING.
 * adjustColumns does the measuring, and the flags set through the setters choose which parts count
 * and whether a column may shrink. With dynamic adjustment on, the adjuster listens to the table's
 * "model" property and to the current model, so a data change or a model swap starts a new pass.
 */
package fr.lordania.ui.swing.tools;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Sets the width of each column of a table to the widest of its header and cells. With dynamic
 * adjustment, it follows the changes of the table's model, and a model set later.
 */
public class TableColumnAdjuster implements PropertyChangeListener, TableModelListener {
	/** added to the widest width */
	static final int SPACING = 6;

	private final JTable table;
	private boolean columnHeaderIncluded = true;
	private boolean columnDataIncluded = true;
	private boolean onlyAdjustLarger = true;
	private boolean dynamicAdjustment = false;

	public TableColumnAdjuster(JTable table) {
		this.table = table;
	}

	public void adjustColumns() {
		for (int column = 0; column < table.getColumnModel().getColumnCount(); column++) {
			TableColumn tableColumn = table.getColumnModel().getColumn(column);
			// Columns that cannot be resized keep their width and are not measured.
			if (!tableColumn.getResizable()) continue;
			int width = 0;
			if (columnHeaderIncluded) {
				TableCellRenderer renderer = tableColumn.getHeaderRenderer();
				// With no header renderer and no table header, the header counts as width 0.
				if (renderer == null && table.getTableHeader() != null) renderer = table.getTableHeader().getDefaultRenderer();
				if (renderer != null) width = renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(),
						false, false, -1, column).getPreferredSize().width;
			}
			if (columnDataIncluded) {
				for (int row = 0; row < table.getRowCount(); row++) {
					Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
					// Each cell's width includes the intercell spacing. For example, a header of
					// 50 and a widest cell of 70 with spacing 1 give 71, and then 77 after
					// SPACING. With onlyAdjustLarger and a preferred width of 90, the column stays
					// at 90.
					width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width);
				}
			}
			width += SPACING;
			if (onlyAdjustLarger) width = Math.max(width, tableColumn.getPreferredWidth());
			tableColumn.setPreferredWidth(width);
			tableColumn.setWidth(width);
		}
		table.revalidate();
	}

	public void setColumnHeaderIncluded(boolean columnHeaderIncluded) {
		this.columnHeaderIncluded = columnHeaderIncluded;
	}

	public void setColumnDataIncluded(boolean columnDataIncluded) {
		this.columnDataIncluded = columnDataIncluded;
	}

	public void setOnlyAdjustLarger(boolean onlyAdjustLarger) {
		this.onlyAdjustLarger = onlyAdjustLarger;
	}

	public void setDynamicAdjustment(boolean dynamicAdjustment) {
		// Returning early keeps a repeated call with the same value from registering the listeners
		// twice.
		if (this.dynamicAdjustment == dynamicAdjustment) return;
		this.dynamicAdjustment = dynamicAdjustment;
		if (dynamicAdjustment) {
			table.addPropertyChangeListener("model", this);
			// Only the current model gets the listener. A model set later is picked up through
			// propertyChange.
			table.getModel().addTableModelListener(this);
		} else {
			table.removePropertyChangeListener("model", this);
			table.getModel().removeTableModelListener(this);
		}
	}

	/** the table's model was replaced */
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		((TableModel) e.getOldValue()).removeTableModelListener(this);
		((TableModel) e.getNewValue()).addTableModelListener(this);
		// The listener is moved to the new model before the pass, so later edits to it also adjust
		// the columns.
		adjustColumns();
	}

	/**
	 * Every model event, even a single-cell update, schedules a full pass over all rows and
	 * columns.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		// after the table has taken the change into its columns
		SwingUtilities.invokeLater(this::adjustColumns);
	}
}
