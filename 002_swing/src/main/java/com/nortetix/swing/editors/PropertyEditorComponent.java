package com.nortetix.swing.editors;

import java.awt.BorderLayout;
import java.beans.PropertyEditor;

import javax.swing.JPanel;

/**
 * Shows a property editor's custom editor as a component, with the editor's value.
 */
public class PropertyEditorComponent extends JPanel
{
    private final PropertyEditor editor;

    public PropertyEditorComponent(PropertyEditor editor)
    {
        super(new BorderLayout());
        this.editor = editor;
        add(editor.getCustomEditor(), BorderLayout.CENTER);
    }

    public Object getValue()
    {
        return editor.getValue();
    }

    public void setValue(Object value)
    {
        editor.setValue(value);
    }
}
