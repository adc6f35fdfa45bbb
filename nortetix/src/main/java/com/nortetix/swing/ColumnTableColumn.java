package com.nortetix.swing;

import javax.swing.table.TableColumn;

/**
 * One column of a ColumnTableModel: its label, its value class and how its cells are read and
 * written.
 */
public abstract class ColumnTableColumn<T> {
	private final String label;
	private final Class<T> valueClass;

	public ColumnTableColumn(String label, Class<T> valueClass) {
		this.label = label;
		this.valueClass = valueClass;
	}

	public String getLabel() {
		return label;
	}

	public Class<T> getValueClass() {
		return valueClass;
	}

	public abstract T getValue(ColumnTableModel model, int row, int column);

	/** Cells are read-only unless a column says otherwise. */
	public boolean isEditable(int row, int column) {
		return false;
	}

	public void setValue(ColumnTableModel model, T value, int row, int column) {
		throw new UnsupportedOperationException("Column " + label + " is not editable");
	}

	/** A table column on the given model index, headed by the label. */
	public TableColumn createTableColumn(int modelIndex) {
		TableColumn column = new TableColumn(modelIndex);
		column.setHeaderValue(label);
		return column;
	}
}
