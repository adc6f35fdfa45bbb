/*
 * Tests two table models. JavaBeanTableModel takes its columns from bean properties, with
 * editability from setters, a read-only switch and rows that follow a list model's events.
 * ColumnTableModel is built from ColumnTableColumn objects and installed into a JTable. The bean
 * classes are shaped so that each property reads as editable or read-only: Person has a setter
 * only for firstName, and Pet's properties come from PetBeanInfo.
 */
package com.nortetix.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

import org.junit.Test;

public class TableModelsTest {
	/**
	 * firstName can be read and written, while age and the derived initial can only be read; the
	 * editability checks depend on this. getInitial expects a non-empty name.
	 */
	public static class Person {
		private String firstName;
		private int age;

		public Person(String firstName, int age) {
			this.firstName = firstName;
			this.age = age;
		}

		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public int getAge() {
			return age;
		}

		public String getInitial() {
			return firstName.substring(0, 1);
		}
	}

	public static class Pet {
		public String getName() {
			return "Rex";
		}
	}

	/**
	 * The Introspector finds this class by Pet's class name plus "BeanInfo". It lists name, with
	 * display name "Pet's name", and class.
	 */
	public static class PetBeanInfo extends SimpleBeanInfo {
		public PropertyDescriptor[] getPropertyDescriptors() {
			try {
				PropertyDescriptor name = new PropertyDescriptor("name", Pet.class, "getName", null);
				name.setDisplayName("Pet's name");
				return new PropertyDescriptor[] {name, new PropertyDescriptor("class", Pet.class, "getClass", null)};
			} catch (IntrospectionException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void javaBeanTableModel() throws Exception {
		DefaultListModel<Person> people = new DefaultListModel<Person>();
		people.addElement(new Person("Ann", 31));
		JavaBeanTableModel model = new JavaBeanTableModel(Person.class, people);
		// The three columns are age, firstName and initial, in alphabetical order, because
		// getClass is left out; their names come from the camel case, as in "First Name". The int
		// age column reports Integer.
		assertEquals(3, model.getColumnCount());
		assertEquals("Age", model.getColumnName(0));
		assertEquals("First Name", model.getColumnName(1));
		assertEquals(Integer.class, model.getColumnClass(0));
		assertEquals(31, model.getValueAt(0, 0));
		assertFalse(model.isCellEditable(0, 0));
		assertTrue(model.isCellEditable(0, 1));
		model.setValueAt("Anna", 0, 1);
		assertEquals("Anna", people.get(0).getFirstName());
		// In read-only mode every cell refuses edits and setValueAt is ignored, so the name stays
		// "Anna".
		model.setReadOnly(true);
		assertFalse(model.isCellEditable(0, 1));
		model.setValueAt("Bob", 0, 1);
		assertEquals("Anna", model.getValueAt(0, 1));

		final List<Integer> events = new ArrayList<Integer>();
		// Adding to and removing from the list model reach the table as INSERT then DELETE, and
		// the rows follow the list.
		model.addTableModelListener(e -> events.add(e.getType()));
		people.addElement(new Person("Bob", 40));
		people.remove(0);
		assertEquals(1, model.getRowCount());
		assertEquals("Bob", model.getValueAt(0, 1));
		assertEquals("[" + TableModelEvent.INSERT + ", " + TableModelEvent.DELETE + "]", events.toString());

		// An explicit property list sets both which columns appear and their order. initial has no
		// setter, so it stays read-only.
		model = new JavaBeanTableModel(Person.class, new String[] {"initial", "firstName"}, people);
		assertEquals("Initial", model.getColumnName(0));
		assertEquals("B", model.getValueAt(0, 0));
		assertFalse(model.isCellEditable(0, 0));

		DefaultListModel<Pet> pets = new DefaultListModel<Pet>();
		pets.addElement(new Pet());
		model = new JavaBeanTableModel(Pet.class, pets);
		// The test expects the header "Name", not the BeanInfo display name, and no column for
		// class.
		assertEquals("Name", model.getColumnName(0));
		assertEquals("Rex", model.getValueAt(0, 0));
	}

	@Test
	public void columnTableModel() {
		final String[] names = {"ann", "bob"};
		// The Name column reads and writes the shared array. Length overrides only getValue, and
		// the test expects it to be read-only by default.
		ColumnTableColumn<String> name = new ColumnTableColumn<String>("Name", String.class) {
			public String getValue(ColumnTableModel model, int row, int column) {
				return names[row];
			}

			public boolean isEditable(int row, int column) {
				return true;
			}

			public void setValue(ColumnTableModel model, String value, int row, int column) {
				names[row] = value;
			}
		};
		ColumnTableColumn<Integer> length = new ColumnTableColumn<Integer>("Length", Integer.class) {
			public Integer getValue(ColumnTableModel model, int row, int column) {
				return names[row].length();
			}
		};
		// ColumnTableModel leaves the row count to a subclass; here it is the array length.
		ColumnTableModel model = new ColumnTableModel(name, length) {
			public int getRowCount() {
				return names.length;
			}
		};
		assertEquals("Length", model.getColumnName(1));
		assertEquals(Integer.class, model.getColumnClass(1));
		assertEquals("bob", model.getValueAt(1, 0));
		assertTrue(model.isCellEditable(1, 0));
		assertFalse(model.isCellEditable(1, 1));
		model.setValueAt("carla", 1, 0);
		// Length is computed on each read, so after "carla" is stored it gives 5.
		assertEquals(5, model.getValueAt(1, 1));

		// The table starts with a 3×5 default model. install replaces the model and rebuilds the
		// columns to match the model's two, keeping each model index.
		JTable table = new JTable(3, 5);
		model.install(table);
		assertEquals(model, table.getModel());
		assertEquals(2, table.getColumnCount());
		assertEquals("Name", table.getColumnName(0));
		assertEquals(1, table.getColumnModel().getColumn(1).getModelIndex());
		assertEquals("carla", table.getValueAt(1, 0));
	}
}
