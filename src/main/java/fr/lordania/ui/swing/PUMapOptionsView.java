/*
 * Shows a map of options as a two-column table of keys and values inside a panel, where values can
 * be edited in place. MapOptionsModel lists the PUMapOptions entries by their position in the key
 * set. MapOptionTable picks a renderer and editor for each cell and caches them, along with
 * combo-box models, in maps keyed by column and then row. setMapOptions builds a fresh model and
 * empties those caches before installing it, so items built for one map are not reused for rows of
 * another. Boolean values get a check-box editor; other values get an editable combo box filled
 * with the option's default values.
 */
package fr.lordania.ui.swing;

import fr.lordania.ui.PUMapOptions;
import fr.lordania.ui.swing.tools.SelectorModel;
import fr.lordania.ui.swing.tools.TableColumnAdjuster;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Swing view for a {@link PUMapOptions} map.
 * Displays a list of Option name and option value for these in a table.
 */
public class PUMapOptionsView extends JPanel {
	final static Logger logger = LoggerFactory.getLogger(PUMapOptionsView.class);
	
	/**
	 * The casts in setMapOptions depend on this field always holding a MapOptionTable.
	 */
	private JTable table = new MapOptionTable();
	private MapOptionsModel model;
	
	
	public PUMapOptionsView() {
		super();
		if (model != null)
			table.setModel(model);
		setLayout(new BorderLayout(0, 0));
		
        table.setRowSelectionAllowed(false);
		table.setColumnSelectionAllowed(false);
		// Auto-resize is turned off so the table does not override the widths set by the column
		// adjuster below.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Column widths fit both the header and the cell content, and they only ever grow.
        TableColumnAdjuster tca = new TableColumnAdjuster(table);
        tca.setColumnHeaderIncluded(true);
        tca.setColumnDataIncluded(true);
        tca.setOnlyAdjustLarger(true);
        tca.setDynamicAdjustment(true);
        tca.adjustColumns();
		
		add(table);
	}

	public PUMapOptionsView(PUMapOptions options) {
		this();
		setMapOptions(options);
	}

	/**
	 * Unlike setMapOptions, this keeps the cached renderers, editors and combo models.
	 */
	protected void setMapOptionsModel(MapOptionsModel model) {
		this.model = model;
		this.table.setModel(model);
	}

	public void setMapOptions(PUMapOptions options) {
		// The caches must be emptied before the new model is installed, because rows of the new
		// map may hold values of other types or have other defaults.
		this.model = new MapOptionsModel(options);
		((MapOptionTable) this.table).cellRenderers.clear();
		((MapOptionTable) this.table).cellEditors.clear();
		((MapOptionTable) this.table).cellModels.clear();
		this.table.setModel(this.model);
	}
	
	public MapOptionsModel getModel() {
		return this.model;
	}

	/**
	 * a swing table model to edit option names and values in a Map.
	 * Column "name" is a Map entry key, thus can't be edited.
	 * Column "value" is the Map entry value associated to the key in column "name".
	 */
	public static class MapOptionsModel extends AbstractTableModel implements TableModel  {
		
		static String[] COLUMNS = { "name", "value" };
		
		final PUMapOptions options;

		/**
		 * The constructor is private, so setMapOptions is the outer class's way to wrap a map.
		 */
		private MapOptionsModel(PUMapOptions options) {
			super();
			this.options = options;
		}

		@Override
		public int getRowCount() {
			return options.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex > 1)
				// only two columns
				return null;
			if (rowIndex >= options.size())
				return null;
			else {
				// A row index is a position in the key set's iteration order, and the key set is
				// copied on every call. For example, with keys {a, b}, row 1 in column 0 gives
				// "b". Rows stay stable only while that order stays the same.
				ArrayList<String> keys = new ArrayList<>(options.keySet());
				String key = keys.get(rowIndex);
				Object res = (columnIndex == 0) ? key : options.get(key); // return option key or value depending on columnIndex
				return res;
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// only allow edit "value" column
			return (columnIndex == 1); 
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == 1) // keep key untouched
			{
				// The row's key is looked up through column 0, the same way the table displays it.
				String key = (String) getValueAt(rowIndex, 0);
				Object oldValue = options.get(key);
				// The old value is passed to PUMapOptions.convertNewValue together with the edited
				// one, and the result replaces the entry under the same key.
				options.put(key, PUMapOptions.convertNewValue(aValue, oldValue));
			}
			super.fireTableCellUpdated(rowIndex, columnIndex);
		}
	}

	public PUMapOptions getMapOptions() {
		return model.options;
	}

	protected static class MapOptionTable extends JTable {
		// an internal implementation structure to store cell undelying data in a JTable.
		// Map<Integer colIndex, Map<Integer rowIndex, element> >
		Map<Integer, Map<Integer, TableCellRenderer>> cellRenderers = new HashMap<>();
		Map<Integer, Map<Integer, TableCellEditor>> cellEditors = new HashMap<>();
		Map<Integer, Map<Integer, ComboBoxModel>> cellModels = new HashMap<>();

		/**
		 * The lookup order is: this cell's cached renderer, then the column's renderer, then a
		 * renderer chosen by value type for column 1 or by column class otherwise. Whatever is
		 * found is cached for the row, so it stays fixed until setMapOptions clears the caches.
		 */
		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
			TableCellRenderer renderer = null;
			Map<Integer, TableCellRenderer> colsRenderers = null;
			// The null checks let this method still work if it is called while JTable's
			// constructor runs, when the subclass fields are not yet initialized.
			if (cellRenderers != null) {
				colsRenderers = cellRenderers.get(column);
				if (colsRenderers == null) {
					colsRenderers = new HashMap<>();
					cellRenderers.put(column, colsRenderers);
				}
				renderer = colsRenderers.get(row);
			}
			if (renderer != null)
				return renderer;

			TableColumn tableColumn = getColumnModel().getColumn(column);
			renderer = tableColumn.getCellRenderer();
			if (renderer == null) { // no rederer specified via column
				if (column == 1) // value column
					renderer = newCellValueRenderer(row);
				else // defaut renderer (for option names)
					renderer = getDefaultRenderer(getColumnClass(column));
			}
			if (colsRenderers != null)
				colsRenderers.put(row, renderer);
			return renderer;
		}
		/**
		 * The renderer is chosen from the value's runtime class, or Object when the value is null.
		 * For an Integer, JTable looks up the nearest registered superclass, which is Number.
		 */
		protected TableCellRenderer newCellValueRenderer(int row) {
			int column = 1;
			Object value = getValueAt(row, column);
			logger.debug("Create new DefaultRenderer for column {}, row {}, value={}, value[0]={}", column, row, value, getValueAt(row, 0));
			return getDefaultRenderer((value == null) ? Object.class : value.getClass());
		}

		/**
		 * This uses the same lookup and caching as getCellRenderer, except that a cached editor is
		 * returned from inside the null check.
		 */
		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			TableCellEditor editor = null;
			Map<Integer, TableCellEditor> colsEditors = null;
			if (cellEditors != null) {
				colsEditors = cellEditors.get(column);
				if (colsEditors == null) {
					colsEditors = new HashMap<>();
					cellEditors.put(column, colsEditors);
				}
				editor = colsEditors.get(row);
				if (editor != null)
					return editor;
			}
			
			TableColumn tableColumn = getColumnModel().getColumn(column);
			editor = tableColumn.getCellEditor();
			if (editor == null) { // no rederer specified via column
				if (column == 1) // value column
					editor = newCellValueEditor(row);
				else // defaut renderer (for option names)
					editor = getDefaultEditor(getColumnClass(column));
			}
			if (colsEditors != null)
				colsEditors.put(row, editor);
			return editor;
		}
		protected TableCellEditor newCellValueEditor(int row) {
			int column = 1;
			Object value = getValueAt(row, column);
			// A Boolean gets JTable's default Boolean editor, which is a check box.
			if (value instanceof Boolean) { // select TableCellEditor to display JCheckBox
				logger.debug("Create new CheckBoxCellEditor for column {}, row {}, value={} (class:{}), value[0]={}", column, row, getValueAt(row, column), ((value==null) ? null : value.getClass()), getValueAt(row, 0));
				return getDefaultEditor(Boolean.class);
			}
			else { // select TableCellEditor to edit JComboBox
				logger.debug("Create new ComboBoxCellEditor for column {}, row {}, value={} (class:{}), value[0]={}", column, row, getValueAt(row, column), ((value==null) ? null : value.getClass()), getValueAt(row, 0));
				ComboBoxModel comboModel = getComboModel(row, column);
				// The combo box is editable, so a typed value that is not in the defaults can
				// still be committed.
				JComboBox cb = new JComboBox(comboModel);
				cb.setEditable(true);
				return new DefaultCellEditor(cb);
			}
		}
		/**
		 * Builds or reuses a per-cell combo model, made from the option's default values for the
		 * row key and the cell's current value.
		 */
		protected ComboBoxModel getComboModel(int row, int column) {
			ComboBoxModel comboModel = null;
			Map<Integer, ComboBoxModel> colsModels = null;
			if (cellModels != null) {
				colsModels = cellModels.get(column);
				if (colsModels == null) {
					colsModels = new HashMap<>();
					cellModels.put(column, colsModels);
				}
				comboModel = colsModels.get(row);
			}
			if (comboModel == null) {
				Object value = getValueAt(row, column);
				String rowKey = getValueAt(row, 0).toString();
				// This cast requires the table's model to be a MapOptionsModel, which both setters
				// ensure.
				Object[] rowDefVals = ((MapOptionsModel) super.getModel()).options.getDefaultValues(rowKey);
				logger.debug("Create new SelectorModel for column {}, row {}, value={} (class:{}), rowKey={}, defVals={}",
						column, row, getValueAt(row, column), (value == null ? null : value.getClass()), getValueAt(row, 0), join("|", rowDefVals));
				comboModel = new SelectorModel(rowDefVals, value, true);
				if (colsModels != null)
					colsModels.put(row, comboModel);
			}
			else
				logger.debug("Reuse SelectorModel for column {}, row {}, value={}, value[0]={}, values={}",
						column, row, getValueAt(row, column), getValueAt(row, 0), join("|", ((SelectorModel) comboModel).getSelections()));
			return comboModel;
		}

	}

	/**
	 * A separator goes only between elements: ["a","b","c"] with "|" gives "a|b|c", and an empty
	 * list gives "". Null elements appear as "null".
	 */
	public static String join(String sep, Iterable<?> list) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for(Object elem : list) {
			if (first)
				first = false;
			else
				sb.append(sep);
			sb.append(elem);
		}
		return sb.toString();
	}

	public static String join(String sep, Object[] list) {
		// A null array gives an empty string, so logging works for options that have no default
		// values.
		if (list == null)
			return "";
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for(Object elem : list) {
			if (first)
				first = false;
			else
				sb.append(sep);
			sb.append(elem);
		}
		return sb.toString();
	}
}
