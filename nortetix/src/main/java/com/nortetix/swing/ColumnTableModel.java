/*
 * Swing table model whose columns are ColumnTableColumn objects kept in a list in the order they
 * were added. The column count, names, classes, cell values and editability each come from the
 * column at the given index, and subclasses supply only the row count. install sets this model on
 * a JTable and rebuilds the table's columns from the list.
 */
package com.nortetix.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class ColumnTableModel extends AbstractTableModel {
	private final List<ColumnTableColumn<?>> columns = new ArrayList<ColumnTableColumn<?>>();

	protected ColumnTableModel(ColumnTableColumn... columns) {
		for (ColumnTableColumn eachColumn : columns) {
			addColumn(eachColumn);
		}
	}

	public void addColumn(ColumnTableColumn<?> column) {
		columns.add(column);
	}

	@Override
	public abstract int getRowCount();

	@Override
	public int getColumnCount() {
		return columns.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return columns.get(columnIndex).getValue(this, rowIndex, columnIndex);
	}

	@Override
	public String getColumnName(int column) {
		return columns.get(column).getLabel();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columns.get(columnIndex).getValueClass();
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columns.get(columnIndex).isEditable(rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		ColumnTableColumn column = columns.get(columnIndex);
		column.setValue(this, aValue, rowIndex, columnIndex);
		// After a column stores a value, the whole row is reported as updated, so views repaint
		// every cell in that row.
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	public void install(JTable target) {
		target.setModel(this);
		TableModel tableModel = target.getModel();
		// The model was just set to this, so the old columns are cleared here, leaving only the
		// columns added below.
		if (null != tableModel) {
			// Remove all existing columns
			TableColumnModel columnModel = target.getColumnModel();
			while (columnModel.getColumnCount() > 0) {
				columnModel.removeColumn(columnModel.getColumn(0));
			}
		}

		int index = 0;
		for (ColumnTableColumn<?> eachColumn : columns) {
			// Each column is given its position in the list (0, 1, 2, ...) as it is added, so view
			// column i starts out showing list column i.
			target.addColumn(eachColumn.createTableColumn(index++));
		}
	}
}
