package com.nortetix.swing.editors;

import java.awt.BorderLayout;
import java.beans.PropertyEditor;

import javax.swing.JPanel;

/**
 * Shows a property editor's custom editor as a component.
 */
public class PropertyEditorComponent extends JPanel
{
    public PropertyEditorComponent(PropertyEditor editor)
    {
        super(new BorderLayout());
        add(editor.getCustomEditor(), BorderLayout.CENTER);
    }
}
