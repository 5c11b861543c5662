package fzjsf;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * A JTable on its own table model, filled cell by cell as text.
 */
public class SortTable extends JTable {
	private final DefaultTableModel model = new DefaultTableModel();

	public SortTable() {
		setModel(model);
	}

	public void AppendColumns(String[] names) {
		for (String name : names) {
			model.addColumn(name);
		}
	}

	/**
	 * Adds each offset to the preferred width of the column at the same index.
	 */
	public void offsetColumnWidths(int[] offsets) {
		for (int i = 0; i < offsets.length; i++) {
			TableColumn column = getColumnModel().getColumn(i);
			column.setPreferredWidth(column.getPreferredWidth() + offsets[i]);
		}
	}

	/**
	 * Appends an empty row and returns its index.
	 */
	public int AddNew() {
		model.addRow(new Object[0]);
		return model.getRowCount() - 1;
	}

	public void SetString(int row, int col, String text) {
		model.setValueAt(text, row, col);
	}

	public String GetString(int row, int col) {
		return (String) model.getValueAt(row, col);
	}

	/**
	 * Selects the row and scrolls it into view.
	 */
	public void selectRow(int row) {
		setRowSelectionInterval(row, row);
		scrollRectToVisible(getCellRect(row, 0, true));
	}
}
