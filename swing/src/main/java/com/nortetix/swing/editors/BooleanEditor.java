package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JCheckBox;

public class BooleanEditor extends PropertyEditorSupport {
    //  Create a property editor for the checkbox control.

    private JCheckBox checkBox = new JCheckBox();

    {
        //  Need to ensure that the property is updated if the checkbox is updated.

        checkBox.getModel().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A checkbox toggle pushes the new state into the property. setValue then selects
                // the same state again, which fires no further item event, so there is no loop.
                setValue(checkBox.getModel().isSelected());
            }
        });
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        // A null value shows as unchecked.
        checkBox.setSelected(value != null && (Boolean) value);
    }

    /**
     * Allow the superclass to convert the string value to a boolean value. This
     * may just be the standard java code of:
     *
     * <pre>
     * private boolean value;
     *
     * public void setAsText(String text)
     * {
     *    this.value = Boolean.valueOf(text).booleanValue();
     * }
     * </pre>
     *
     * <p>The super.setValue(...) code will ensure all other code is notified of value
     * changes and encapsulates this in an Object for use in later calls to
     * {@link #getValue()}
     */
    @Override
    public void setAsText(String text) throws IllegalArgumentException
    {
        // Only "true", in any case, gives true; every other string, and null, gives false.
        setValue(Boolean.valueOf(text));
    }

    @Override
    public boolean supportsCustomEditor() {
        return true;
    }

    @Override
    public Component getCustomEditor() {
        return checkBox;
    }
}
