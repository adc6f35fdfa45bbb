/*
 * Tests the custom property editors by finding Swing components inside getCustomEditor() and
 * driving them. Each test checks that values pass both ways: setValue updates the components, and
 * user actions update getValue. find and button locate components by type or by label text, so the
 * tests do not depend on field names.
 */
package com.nortetix.swing.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;

import org.junit.Test;

public class PropertyEditorsTest {
	/** The components of a type inside an editor, in order. */
	private static <T> List<T> find(Component component, Class<T> type) {
		List<T> result = new ArrayList<T>();
		// The component itself is checked before its children, so the results come in depth-first
		// tree order.
		if (type.isInstance(component)) result.add(type.cast(component));
		if (component instanceof Container) {
			for (Component each : ((Container) component).getComponents()) result.addAll(find(each, type));
		}
		return result;
	}

	private static AbstractButton button(Component editor, String text) {
		for (AbstractButton each : find(editor, AbstractButton.class)) {
			if (text.equals(each.getText())) return each;
		}
		// Throwing AssertionError makes a missing button fail the test rather than error out.
		throw new AssertionError("No button " + text);
	}

	@Test
	public void booleanEditor() {
		BooleanEditor editor = new BooleanEditor();
		JCheckBox checkBox = (JCheckBox) editor.getCustomEditor();
		editor.setValue(true);
		assertTrue(checkBox.isSelected());
		checkBox.doClick();
		assertEquals(false, editor.getValue());
		// The test expects setAsText to accept "TRUE" regardless of case.
		editor.setAsText("TRUE");
		assertTrue(checkBox.isSelected());
	}

	@Test
	public void colorEditorButtonClearAndListeners() {
		// With true, the Clear button is shown, while Wrapper's default hides it. The listener
		// hears RED and then null, in that order.
		ColorEditor editor = new ColorEditor(true);
		List<Object> heard = new ArrayList<Object>();
		editor.addPropertyChangeListener(e -> heard.add(e.getNewValue()));
		editor.setValue(Color.RED);
		AbstractButton colorButton = find(editor.getCustomEditor(), AbstractButton.class).get(0);
		assertEquals(Color.RED, colorButton.getBackground());
		// The tooltip gives the components as rgb(r, g, b), and gives "null" once the value is
		// cleared.
		assertEquals("rgb(255, 0, 0)", colorButton.getToolTipText());
		button(editor.getCustomEditor(), "Clear").doClick();
		assertNull(editor.getValue());
		assertEquals("null", colorButton.getToolTipText());
		assertEquals(Arrays.asList(Color.RED, null), heard);

		ColorEditor.Wrapper wrapper = new ColorEditor.Wrapper();
		assertFalse(button(wrapper, "Clear").isVisible());
	}

	@Test
	public void comboBoxEditor() {
		JComboBox<String> comboBox = new JComboBox<String>(new String[] {"a", "b", "c"});
		ComboBoxEditor editor = new ComboBoxEditor(comboBox);
		editor.setValue("b");
		assertEquals("b", comboBox.getSelectedItem());
		comboBox.setSelectedItem("c");
		assertEquals("c", editor.getValue());
	}

	@Test
	public void dimensionEditor() {
		DimensionEditor editor = new DimensionEditor();
		List<JSpinner> spinners = find(editor.getCustomEditor(), JSpinner.class);
		editor.setValue(new Dimension(30, 40));
		// The first spinner holds the width and the second the height.
		assertEquals(30, spinners.get(0).getValue());
		assertEquals(40, spinners.get(1).getValue());
		spinners.get(1).setValue(45);
		assertEquals(new Dimension(30, 45), editor.getValue());
	}

	@Test
	public void fontEditor() {
		FontEditor editor = new FontEditor();
		AbstractButton clear = button(editor.getCustomEditor(), "Clear");
		JLabel summary = find(editor.getCustomEditor(), JLabel.class).get(0);
		// Clear is hidden while there is no font. The summary reads family then size with "pt",
		// and it is empty after clearing.
		assertFalse(clear.isVisible());
		editor.setValue(new Font("Serif", Font.BOLD, 12));
		assertEquals("Serif 12pt", summary.getText());
		assertTrue(clear.isVisible());
		clear.doClick();
		assertNull(editor.getValue());
		assertEquals("", summary.getText());
	}

	@Test
	public void iconEditorReset() {
		IconEditor editor = new IconEditor();
		// The second label (index 1) shows "n/a" whenever there is no icon, both at the start and
		// after Reset.
		JLabel label = find(editor.getCustomEditor(), JLabel.class).get(1);
		assertEquals("n/a", label.getText());
		editor.setValue(new ImageIcon());
		button(editor.getCustomEditor(), "Reset").doClick();
		assertNull(editor.getValue());
		assertEquals("n/a", label.getText());
	}

	@Test
	public void passwordEditor() {
		PasswordEditor editor = new PasswordEditor();
		JPasswordField field = (JPasswordField) editor.getCustomEditor();
		editor.setValue("secret");
		assertEquals("secret", new String(field.getPassword()));
		field.setText("typed");
		assertEquals("typed", editor.getValue());
		// Setting null empties the field rather than leaving the old text.
		editor.setValue(null);
		assertEquals("", new String(field.getPassword()));
	}
}
