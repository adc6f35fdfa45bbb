/*
 * Edits a Dimension through two integer spinners, one for width and one for height. A change in
 * either spinner's text field commits both spinners and passes a new Dimension built from their
 * numbers to setValue. An outside setValue copies the dimension's width and height back into the
 * spinners; ignoreUpdates keeps that copy from running when the spinners themselves started the
 * change.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditorSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * This editor shows steppers for height and width.
 */
public class DimensionEditor extends PropertyEditorSupport
{
    private static final Logger log = Logger.getLogger(DimensionEditor.class.getName());
    private JPanel editor = new JPanel();
    private boolean ignoreUpdates = false;
    private JSpinner width = new JSpinner();
    private JSpinner height = new JSpinner();

    public DimensionEditor()
    {
        PropertyChangeListener updater = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                // While set, the setValue call below stores the new Dimension without writing the
                // same numbers back into the spinners that are still firing.
                ignoreUpdates = true;
                try
                {
                    // Both spinners are committed because only one text field changed; text that
                    // does not parse throws, is printed, and leaves the value as it was.
                    width.commitEdit();
                    height.commitEdit();
                    setValue(new Dimension(((Number) width.getValue()).intValue(), ((Number) height.getValue()).intValue()));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    ignoreUpdates = false;
                }
            }
        };

        // Respond to value changed: the spinner itself has no bound "value" property, its text field does
        ((JSpinner.DefaultEditor) width.getEditor()).getTextField().addPropertyChangeListener("value", updater);
        ((JSpinner.DefaultEditor) height.getEditor()).getTextField().addPropertyChangeListener("value", updater);

        try
        {
            editor.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
            // The spinner is briefly set to 9999 so its minimum size fits four digits; that size
            // is used for both spinners, then the old number is put back.
            Integer maxSizeValue = new Integer(9999);
            Object oldValue = width.getValue();
            width.setValue(maxSizeValue);
            width.setPreferredSize(width.getMinimumSize());
            height.setPreferredSize(width.getMinimumSize());
            width.setValue(oldValue);

            editor.add(new JLabel("Width: "));
            editor.add(width);
            editor.add(new JLabel("Height: "));
            editor.add(height);
        }
        catch (RuntimeException e)
        {
            // Construction still fails after the warning is logged, since the exception is thrown
            // again.
            log.log(Level.WARNING, "Could not instantiate DimensionEditor", e);
            throw e;
        }
    }

    @Override
    public void setValue(Object value)
    {
        super.setValue(value);
        // A null value is stored but the spinners keep showing their previous numbers.
        if (!ignoreUpdates && value != null)
        {
            width.setValue(new Integer((int) ((Dimension) value).getWidth()));
            height.setValue(new Integer((int) ((Dimension) value).getHeight()));
        }
    }

    public boolean supportsCustomEditor()
    {
        return true;
    }

    public Component getCustomEditor()
    {
        return editor;
    }
}
