/*
 * Ties a caller-supplied JComboBox to the property editor value in both directions: picking an
 * item calls setValue with the selection, and setValue moves the combo box to the given item.
 * getValue reads the combo box's current selection instead of the stored value, and the custom
 * editor handed out is the combo box itself.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ComboBoxEditor extends PropertyEditorSupport
{
    private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final JComboBox comboBox;

    public ComboBoxEditor(final JComboBox comboBox)
    {
        panel.add(this.comboBox = comboBox);
        comboBox.addActionListener(new ActionListener()
        {
            /**
             * Need to prevent against called again while processing.
             */
            public boolean ignoreEvents;

            public void actionPerformed(ActionEvent e)
            {
                // setValue below calls comboBox.setSelectedItem, which can fire this listener
                // again; the flag makes such nested events return at once instead of looping.
                if (!ignoreEvents)
                {
                    ignoreEvents = true;
                    try
                    {
                        setValue(comboBox.getSelectedItem());
                    }
                    finally
                    {
                        // The flag is cleared on a later event-queue turn, not at once, so every
                        // event fired while this one is handled still sees it set and is dropped.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                ignoreEvents = false;
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void setValue(Object value)
    {
        super.setValue(value);
        comboBox.setSelectedItem(value);
    }

    @Override
    public Object getValue()
    {
        // Reading the combo box means the result is whatever it actually selected, which can
        // differ from the object last passed to setValue when the combo box did not take that
        // item.
        return comboBox.getSelectedItem();
    }

    public boolean supportsCustomEditor()
    {
        return true;
    }

    public Component getCustomEditor()
    {
        return comboBox;
    }
}
