/*
 * Builds and shows one demonstration window on the Swing event thread: main queues show, which
 * assembles two tables, a grid of editors, a button that runs a two-second background task through
 * SwingWaiter, and a text area holding the output of uname -a. show fills three areas of the
 * frame's BorderLayout and packs the frame before making it visible.
 */
package com.nortetix.examples;

import com.nortetix.exception.CanceledException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.swing.ColumnTableColumn;
import com.nortetix.swing.ColumnTableModel;
import com.nortetix.swing.JavaBeanTableModel;
import com.nortetix.swing.SwingWaiter;
import com.nortetix.swing.editors.BooleanEditor;
import com.nortetix.swing.editors.ColorEditor;
import com.nortetix.swing.editors.ComboBoxEditor;
import com.nortetix.swing.editors.DimensionEditor;
import com.nortetix.swing.editors.FontEditor;
import com.nortetix.swing.editors.IconEditor;
import com.nortetix.swing.editors.PasswordEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.jdesktop.swingworker.SwingWorker;

/**
 * One window that uses the Swing toolkit and utilities as another program would.
 */
public class SwingToolkitExample {
	/**
	 * A bean with a readable and writable name and a read-only radiusKm, handed to
	 * JavaBeanTableModel for the first table.
	 */
	public static class Planet {
		private String name;
		private double radiusKm;

		public Planet(String name, double radiusKm) {
			this.name = name;
			this.radiusKm = radiusKm;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public double getRadiusKm() {
			return radiusKm;
		}
	}

	public static void main(String[] args) {
		// show runs later on the event dispatch thread, where the components are built; any
		// exception it throws is wrapped in a RuntimeException and rethrown on that thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					show();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	private static void show() throws Exception {
		final JFrame frame = new JFrame("Swing toolkit example");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		DefaultListModel<Planet> planets = new DefaultListModel<Planet>();
		planets.addElement(new Planet("Mercury", 2439.7));
		planets.addElement(new Planet("Venus", 6051.8));
		planets.addElement(new Planet("Earth", 6371.0));
		JTable beanTable = new JTable(new JavaBeanTableModel(Planet.class, planets));

		final String[] words = {"alpha", "beta", "gamma"};
		// Both columns read the shared words array by row index, and the model's getRowCount
		// returns words.length, so rows 0 to 2 exist; for row 1 the columns give "beta" and 4.
		ColumnTableModel columnModel = new ColumnTableModel(new ColumnTableColumn<String>("Word", String.class) {
			public String getValue(ColumnTableModel model, int row, int column) {
				return words[row];
			}
		}, new ColumnTableColumn<Integer>("Letters", Integer.class) {
			public Integer getValue(ColumnTableModel model, int row, int column) {
				return words[row].length();
			}
		}) {
			public int getRowCount() {
				return words.length;
			}
		};
		JTable columnTable = new JTable();
		columnModel.install(columnTable);

		// Zero rows with two columns lets the grid grow one row for every two components added, so
		// addRow must add the label before its component for labels to fill the left column.
		JPanel editors = new JPanel(new GridLayout(0, 2, 5, 5));
		addRow(editors, "Boolean", new BooleanEditor().getCustomEditor());
		addRow(editors, "Color", new ColorEditor.Wrapper());
		addRow(editors, "Choice", new ComboBoxEditor(new JComboBox<String>(words)).getCustomEditor());
		addRow(editors, "Dimension", new DimensionEditor().getCustomEditor());
		addRow(editors, "Font", new FontEditor().getCustomEditor());
		addRow(editors, "Icon", new IconEditor().getCustomEditor());
		addRow(editors, "Password", new PasswordEditor().getCustomEditor());

		// One space rather than empty text, so the label keeps a line's height when the frame is
		// packed.
		final JLabel taskResult = new JLabel(" ");
		JButton runTask = new JButton("Run a slow task");
		runTask.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
					protected String doInBackground() throws Exception {
						Thread.sleep(2000);
						return "Task finished";
					}
				};
				// execute is called on the event thread and its result becomes the label text; a
				// cancel arrives as CanceledException, and a failure as ExecutionException, whose
				// cause is shown.
				try {
					taskResult.setText(new SwingWaiter<String>(worker, frame, "Working for two seconds...", "Please wait").execute());
				} catch (CanceledException ex) {
					taskResult.setText("Task cancelled");
				} catch (ExecutionException ex) {
					taskResult.setText("Task failed: " + ex.getCause());
				}
			}
		});
		addRow(editors, "SwingWaiter", runTask);
		// An empty label fills the left cell so the result label sits in the right column under
		// the button.
		addRow(editors, "", taskResult);

		JTextArea commandOutput = new JTextArea(3, 40);
		// Runs on the event thread while the window is being built; the returned bytes are decoded
		// as UTF-8, and the message of any exception replaces the text.
		try {
			commandOutput.setText("$ uname -a\n" + new String(ProcessUtils.doShellCommand(new String[] {"uname", "-a"}, null, null), "UTF-8"));
		} catch (Exception e) {
			commandOutput.setText(e.getMessage());
		}

		JPanel tables = new JPanel(new GridLayout(1, 2, 5, 5));
		tables.add(new JScrollPane(beanTable));
		tables.add(new JScrollPane(columnTable));
		frame.add(tables, BorderLayout.NORTH);
		frame.add(editors, BorderLayout.CENTER);
		frame.add(commandOutput, BorderLayout.SOUTH);
		// pack sizes the frame to its contents before setLocationRelativeTo(null) centres it on
		// the screen, and only then is it shown.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private static void addRow(JPanel panel, String label, Component editor) {
		panel.add(new JLabel(label));
		panel.add(editor);
	}
}
