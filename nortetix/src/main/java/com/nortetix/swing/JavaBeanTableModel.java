/*
 * Swing table model that shows the beans in a ListModel as rows, with one column per bean
 * property. Each column's getter, setter and type are looked up once in init, and cells are read
 * and written through reflection. Changes to the list reach the table through a weakly held
 * listener, so the list does not keep this model reachable. readOnly turns off all editing.
 */
package com.nortetix.swing;

import com.nortetix.beans.BeanUtils;
import com.nortetix.shared.StringUtils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JavaBeanTableModel extends AbstractTableModel {
	private String[] propertyNames;
	private Class[] propertyTypes;
	private String[] columnHeaders;
	private Method[] getters;
	private Method[] setters;
	private ListModel data;
	private int columnCount;
	// Strong reference that keeps the weakly registered listener alive as long as this model
	private ListDataListener dataListener;
	// When true, isCellEditable reports false and setValueAt does nothing.
	boolean readOnly;

	public JavaBeanTableModel(Class beanClass, String[] propertyNames, ListModel data) throws IntrospectionException {
		if (beanClass == null || propertyNames == null || data == null) {
			throw new IllegalArgumentException("You cannot pass a null as a parameter.");
		}
		// The array is kept as passed, and its order sets the column order.
		this.propertyNames = propertyNames;
		init(beanClass, data);
	}

	public JavaBeanTableModel(Class beanClass, ListModel data) throws IntrospectionException {
		if (beanClass == null || data == null) {
			throw new IllegalArgumentException("You cannot pass a null as a parameter.");
		}
		PropertyDescriptor[] properties = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
		// This array leaves no room for the descriptor named "class", which the loop skips. For
		// descriptors class, name and age, it gives two columns, name then age, in descriptor
		// order.
		propertyNames = new String[properties.length - 1];
		int nameIndex = 0;
		for (int i = 0; i < properties.length; i++) {
			if (!"class".equals(properties[i].getName())) //$NON-NLS-1$
			{
				propertyNames[nameIndex] = properties[i].getName();
				nameIndex++;
			}
		}
		init(beanClass, data);
	}

	private void init(Class beanClass, ListModel data) throws IntrospectionException {
		// Make column headers
		columnHeaders = new String[propertyNames.length];
		for (int i = 0; i < propertyNames.length; i++) {
			String propertyName = propertyNames[i];
			columnHeaders[i] = StringUtils.beautifyAttributeName(propertyName);
		}
		columnCount = propertyNames.length;

		// Initialize our getters and setters
		getters = new Method[columnCount];
		setters = new Method[columnCount];
		propertyTypes = new Class[columnCount];

		for (int n = 0; n < columnCount; n++) {
			String eachPropertyName = propertyNames[n];
			// A property without a read or write method leaves a null getter or setter here, and
			// the methods below treat that null as an empty or non-editable column.
			PropertyDescriptor descriptor = BeanUtils.getPropertyNamed(beanClass, eachPropertyName);
			propertyTypes[n] = descriptor.getPropertyType();
			getters[n] = descriptor.getReadMethod();
			setters[n] = descriptor.getWriteMethod();
		}

		// Populate our list
		this.data = data;
		// The list holds only the weak wrapper, so the dataListener field is what keeps the real
		// listener alive. List intervals map one to one onto row indexes, and a contents change
		// refreshes the whole table.
		data.addListDataListener(new WeakListDataListener(dataListener = new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				fireTableRowsInserted(e.getIndex0(), e.getIndex1());
			}

			public void intervalRemoved(ListDataEvent e) {
				fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
			}

			public void contentsChanged(ListDataEvent e) {
				fireTableDataChanged();
			}
		}, data));
	}

	public int getRowCount() {
		return data.getSize();
	}

	public int getColumnCount() {
		return columnCount;
	}

	public Object getValueForRow(int rowIndex) {
		return data.getElementAt(rowIndex);
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		Object whichObject = data.getElementAt(rowIndex);
		Method getter = getters[columnIndex];
		try {
			// A column without a getter shows null in every row.
			return getter == null ? null : getter.invoke(whichObject);
		}
		catch (Exception e) {
			// A getter that failed once is dropped, so later reads of this column return null
			// instead of throwing again.
			getters[columnIndex] = null;
			throw new RuntimeException("Unable to invoke " + getter + " on " + whichObject, e);
		}
	}

	public String getColumnName(int column) {
		if (columnHeaders != null) {
			return columnHeaders[column];
		}
		return propertyNames[column];
	}

	public Class getColumnClass(int columnIndex) {
		Class type = propertyTypes[columnIndex];
		// Primitive property types are replaced with their wrapper classes, because reflection
		// returns boxed values; for example, an int property reports Integer.class.
		if (type.isPrimitive()) {
			if (type == boolean.class) {
				type = Boolean.class;
			} else if (type == byte.class) {
				type = Byte.class;
			} else if (type == char.class) {
				type = Character.class;
			} else if (type == short.class) {
				type = Short.class;
			} else if (type == int.class) {
				type = Integer.class;
			} else if (type == float.class) {
				type = Float.class;
			} else if (type == double.class) {
				type = Double.class;
			} else if (type == long.class) {
				type = Long.class;
			}
		}
		return type;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (readOnly) {
			return false;
		}
		// A cell is editable only when its property has a write method.
		return setters[columnIndex] != null;
	}

	public void setColumnHeaders(String[] columnHeaders) {
		// The number of headers must match the column count, because getColumnName indexes this
		// array directly.
		if (columnHeaders.length != this.columnCount) {
			throw new IllegalStateException("columnHeaders array has " + columnHeaders.length + " elements; expected " + columnCount);
		}
		this.columnHeaders = columnHeaders;
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (readOnly) {
			return;
		}
		Object whichObject = data.getElementAt(rowIndex);
		Method setter = setters[columnIndex];
		try {
			// No table event is fired here, so a view shows the new value only if the list model
			// reports the change or the table repaints.
			setter.invoke(whichObject, new Object[]{aValue});
		}
		catch (Exception e) {
			throw new RuntimeException("Unable to invoke " + setter + " on " + whichObject + " with value " + aValue, e);
		}
	}

	public ListModel getData() {
		return data;
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		super.removeTableModelListener(l);
	}

	// Forwards list events to a listener that it holds only weakly. Once that listener has been
	// collected, the next event removes this wrapper from the list model and is not delivered.
	private static final class WeakListDataListener implements ListDataListener {
		final WeakReference<ListDataListener> ref;
		final ListModel data;

		public WeakListDataListener(ListDataListener listDataListener, ListModel data) {
			ref = new WeakReference<ListDataListener>(listDataListener);
			this.data = data;
		}

		public void intervalAdded(ListDataEvent e) {
			ListDataListener l = getListenerOrNull();
			if (l != null) {
				l.intervalAdded(e);
			}
		}

		public void intervalRemoved(ListDataEvent e) {
			ListDataListener l = getListenerOrNull();
			if (l != null) {
				l.intervalRemoved(e);
			}
		}

		public void contentsChanged(ListDataEvent e) {
			ListDataListener l = getListenerOrNull();
			if (l != null) {
				l.contentsChanged(e);
			}
		}

		/**
		 * A null result means the target is gone, and by the time null is returned this wrapper
		 * has already unregistered itself.
		 */
		public ListDataListener getListenerOrNull() {
			ListDataListener listener = ref.get();
			if (listener == null) {
				removeListener();
			}
			return listener;
		}

		private void removeListener() {
			data.removeListDataListener(this);
		}
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	// No table event is fired, so the new setting affects only the next edit check or write.
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
