package fr.lordania.ui.swing;

import fr.lordania.token.Tokenizer;
import fr.lordania.token.TokensFilter;
import fr.lordania.ui.PUMapOptions;
import fr.lordania.ui.PURunner;
import fr.lordania.ui.ProcessUnit;
import fr.lordania.ui.ProcessUnitList;

import java.io.File;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * swing table model for a {@link fr.lordania.ui.ProcessUnitList}, one {@link fr.lordania.ui.ProcessUnit} per row
 */
public class ProcessTableModel extends AbstractTableModel implements TableModel, ProcessUnitList.ListStatusListener {
	final Logger logger = LoggerFactory.getLogger(ProcessTableModel.class);

	private static final long serialVersionUID = 4090222555963346698L;
	protected final ProcessUnitList processUnits;
	
	public ProcessTableModel() {
		this.processUnits = new ProcessUnitList();
	}

	public ProcessTableModel(ProcessUnitList processUnits) {
		this.processUnits = processUnits;
	}

	/**
	 * These two arrays must stay aligned with each other and with the case numbers in both
	 * getValueAt and setValueAt. Index 7 (status) is also used by fireStatus.
	 */
	protected String[] columnNames = { "process", "Input file", "reader", "reader options", "Output file", "writer", "writer options", "status" };
	protected Class<?>[] columnClasses = { Boolean.class, File.class, String.class, PUMapOptions.class, File.class, String.class, PUMapOptions.class, ProcessUnit.State.class };

	/**
	 * get data processed to display in the specified column
	 * @param pu
	 * @param columnIndex
	 * @return
	 */
	public Object getValueAt(ProcessUnit pu, int columnIndex) {
		switch (columnIndex) {
			case 0: return pu.toProcess;
			case 1: return pu.inputFile;
			case 2: return pu.readerName;
			case 3: return pu.readerOptions;
			case 4: return pu.outputFile;
			case 5: return pu.writerName;
			case 6: return pu.writerOptions;
			case 7: return pu.status;
		}
		return null;
	}

	/**
	 * set data to be processed when modified in the specified column
	 * @param pu
	 * @param columnIndex
	 */
	public void setValueAt(Object aValue, ProcessUnit pu, int columnIndex) {
		switch (columnIndex) {
			// Each cast throws if the value has the wrong type. Columns 3 and 6 (options) are not
			// set here.
			case 0: pu.toProcess = (Boolean) aValue; break;
			case 1: pu.inputFile = (File) aValue; break;
			case 2: pu.readerName = (String) aValue; break;
			case 4: pu.outputFile = (File) aValue; break;
			case 5: pu.writerName = (String) aValue; break;
			// The status is parsed from its name. An unknown name makes valueOf throw, and a null
			// value throws before that.
			case 7: pu.status = ProcessUnit.State.valueOf(aValue.toString());
		}
	}

	@Override
	public int getRowCount() {
		return processUnits.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	public Class<?> getColumnClass(int columnIndex) {
		return columnClasses[columnIndex];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only toProcess is editable, so the table itself can change only column 0. The other
		// setters are reached through setValueAt(Object, ProcessUnit, int).
		return (columnIndex == 0); // only can edit toProcess column
	}

	/**
	 * get data processed to display in [rowIndex, columnIndex] cell
	 * @param rowIndex, column
	 * @return
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ProcessUnit pu = processUnits.get(rowIndex);
		return getValueAt(pu, columnIndex);
	}

	/**
	 * get ProcessUnit object at specified row
	 * @param rowIndex
	 * @return the process unit
	 */
	public ProcessUnit getProcessUnitAtRow(int rowIndex) {
		return processUnits.get(rowIndex);
	}

	/**
	 * set proceeded data for cell [rowIndex, colunmIndex]
	 * @param aValue
	 * @param rowIndex
	 * @param columnIndex
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Writes to read-only cells are logged and dropped rather than thrown.
		if (! isCellEditable(rowIndex, columnIndex)) {
			logger.warn("Can't set value for cell [{},{}] ({})", rowIndex, columnIndex, aValue);
			return;
		}
		ProcessUnit pu = processUnits.get(rowIndex);
		setValueAt(aValue, pu, columnIndex);
	}

	/**
	 * add a new ProcessUnit to the list. Update model and fire event
	 * @param pu
	 */
	public void addProcessUnit(ProcessUnit pu) {
		// The size is taken before adding, so it is the new row's index. With 3 units, the event
		// names row 3.
		int newRow = processUnits.size();
		processUnits.add(pu);
		this.fireTableRowsInserted(newRow, newRow);
	}

	/**
	 * remove a row. Update model and fire event
	 * @param row
	 */
	public void removeRow(int row) {
		// Out-of-range rows are ignored with no event.
		if (row < 0 || row >= processUnits.size())
			return;
		processUnits.remove(row);
		this.fireTableRowsDeleted(row, row);
	}
	
	/**
	 * remove rows. Update model and fire event
	 * @param rows is sorted in place by this method 
	 */
	public void removeRows(int[] rows) {
		if (rows == null || rows.length == 0)
			return;
		// Removing from the highest index down keeps lower indexes valid. With {1,3}, removing 1
		// first would shift row 3 to 2. A repeated index removes two different rows.
		Arrays.sort(rows); // make sure we remove them in reverse sorted order
		for (int i = rows.length - 1; i >= 0 ; i--)
			removeRow(rows[i]);
	}


	/**
	 * run values set in processUnits list
	 * @param runner
	 * @param filter
	 * @param progress progress handler
	 */
	public void run(PURunner runner, TokensFilter filter, Tokenizer tokenizer, ProcessUnitList.Progress progress) {
		// This model is passed as the status listener, so progress comes back through fireStatus
		// and fireUpdate.
		processUnits.run(runner, filter, tokenizer, this, progress);
	}


	@Override
	public void fireStatus(int index, ProcessUnit.State status) {
		super.fireTableCellUpdated(index, 7);
	}

	@Override
	public void fireUpdate(int i) {
		super.fireTableRowsUpdated(i,i);
	}

}
