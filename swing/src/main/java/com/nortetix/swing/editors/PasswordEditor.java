/*
 * Edits a password string through a JPasswordField. Each edit to the field's document passes the
 * field's full text to setValue. An outside setValue writes the value back into the field, and
 * ignoreUpdates skips that write-back when the field itself caused the change.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.beans.PropertyEditorSupport;
import java.util.logging.Logger;

import javax.swing.JPasswordField;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

/**
 * A property editor for passwords. note: This property editor is not serializable.
 */
public class PasswordEditor extends PropertyEditorSupport
{
    private static final Logger log = Logger.getLogger(PasswordEditor.class.getName());

    protected JPasswordField textField = new JPasswordField(16);
    private boolean ignoreUpdates = false;

    {
        // Respond to changes in the document
        textField.getDocument().addUndoableEditListener(new UndoableEditListener()
        {
            public void undoableEditHappened(UndoableEditEvent e)
            {
                processChanges();
            }
        });
    }

    private void processChanges()
    {
        // While the document is still notifying its listeners, calling setText on the field would
        // change the document in the middle of that notification; the flag makes setValue skip it.
        ignoreUpdates = true;
        try
        {
            // The whole field content becomes the value, so each typed or deleted character leads
            // to a fresh setValue.
            setValue(new String(textField.getPassword()));
        }
        catch (Exception e)
        {
            // Rethrow so that the exception shows up in the console.
            throw new RuntimeException(e);
        }
        finally
        {
            ignoreUpdates = false;
        }
    }

    @Override
    public void setValue(Object value)
    {
        super.setValue(value);
        if (!ignoreUpdates)
        {
            // A null value clears the field; any other value is shown as its text form from
            // getAsText.
            textField.setText(value == null ? null : getAsText());
        }
    }

    public boolean supportsCustomEditor()
    {
        return true;
    }

    public Component getCustomEditor()
    {
        return textField;
    }
}
