/*
 * Tests FontPicker by finding its three JLists in the component tree and driving them directly,
 * then checking getSelectedFont, the answers from showDialog and the includeFont filter hook. The
 * fonts installed vary from machine to machine, so most tests take whatever family is listed
 * first. The filter test relies on the logical families Monospaced and Serif being present.
 */
package com.nortetix.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.Test;

public class FontPickerTest {
	/** The family, style and size lists, in that order. */
	private static List<JList> lists(Container container) {
		// Searches depth-first in component order. The family, style and size order depends on how
		// FontPicker adds its lists.
		List<JList> result = new ArrayList<JList>();
		for (Component each : container.getComponents()) {
			if (each instanceof JList) result.add((JList) each);
			else if (each instanceof Container) result.addAll(lists((Container) each));
		}
		return result;
	}

	@Test
	public void startingFontIsSelected() {
		FontPicker picker = new FontPicker();
		String family = (String) lists(picker).get(0).getModel().getElementAt(0);
		picker.setStartingFont(new Font(family, Font.PLAIN, 18));
		assertEquals(new Font(family, Font.PLAIN, 18), picker.getSelectedFont());
		assertEquals(family, lists(picker).get(0).getSelectedValue());
	}

	@Test
	public void choosingFamilyStyleAndSize() {
		FontPicker picker = new FontPicker();
		List<JList> lists = lists(picker);
		// Choosing a family also selects a face in the style list, and the size starts at 12.
		lists.get(0).setSelectedIndex(0);
		Font face = (Font) lists.get(1).getSelectedValue();
		assertEquals(face.deriveFont(12f), picker.getSelectedFont());
		// The size list holds Integers, so the boxed 24 matches by equals.
		lists.get(2).setSelectedValue(24, false);
		assertEquals(face.deriveFont(24f), picker.getSelectedFont());
		// Changing the family and face keeps the size 24 that was chosen before.
		lists.get(0).setSelectedIndex(1);
		lists.get(1).setSelectedIndex(lists.get(1).getModel().getSize() - 1);
		face = (Font) lists.get(1).getSelectedValue();
		assertEquals(face.deriveFont(24f), picker.getSelectedFont());
	}

	@Test
	public void eachFamilyListsAllItsFaces() {
		List<JList> lists = lists(new FontPicker());
		int faces = 0;
		// The test expects each face to appear under exactly one family, so the style-list sizes,
		// summed over all families, equal the number of installed fonts.
		for (int i = 0; i < lists.get(0).getModel().getSize(); i++) {
			lists.get(0).setSelectedIndex(i);
			faces += lists.get(1).getModel().getSize();
		}
		assertEquals(GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts().length, faces);
	}

	/**
	 * Presses a button of the dialog that showDialog opens, one tick after it shows: the
	 * dialog resets its value when it handles its own componentShown event.
	 */
	private static void answerDialog(final int option) {
		Timer timer = new Timer(200, new ActionListener() {
			// Set on the first tick that finds a showing dialog. The value is set only on a later
			// tick, so that the dialog's own reset in componentShown has already run.
			private boolean seen;

			public void actionPerformed(ActionEvent e) {
				for (Window each : Window.getWindows()) {
					if (each.isShowing() && each instanceof JDialog) {
						if (seen) {
							((JOptionPane) ((JDialog) each).getContentPane().getComponent(0)).setValue(option);
							((Timer) e.getSource()).stop();
						}
						seen = true;
					}
				}
			}
		});
		timer.start();
	}

	@Test
	public void showDialogGivesTheFontOnOkAndNullOnCancel() {
		FontPicker picker = new FontPicker();
		picker.setStartingFont(new Font((String) lists(picker).get(0).getModel().getElementAt(0), Font.PLAIN, 14));
		// The timer must start before showDialog, because showDialog blocks while the modal dialog
		// is up. The timer then fires on the event thread during that modal loop.
		answerDialog(JOptionPane.OK_OPTION);
		assertEquals(picker.getSelectedFont(), picker.showDialog());
		answerDialog(JOptionPane.CANCEL_OPTION);
		assertNull(picker.showDialog());
	}

	@Test
	public void includeFontFilters() {
		FontPicker picker = new FontPicker() {
			// Only the families accepted by includeFont reach the family list, here exactly two in
			// name order.
			protected boolean includeFont(Font font) {
				return font.getFamily().equals("Monospaced") || font.getFamily().equals("Serif");
			}
		};
		JList families = lists(picker).get(0);
		assertEquals(2, families.getModel().getSize());
		assertEquals("[Monospaced, Serif]", "[" + families.getModel().getElementAt(0) + ", " + families.getModel().getElementAt(1) + "]");
	}
}
