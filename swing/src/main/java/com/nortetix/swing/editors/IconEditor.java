/*
 * Edits an ImageIcon value through a panel with a file-picking button, a Reset button and a label.
 * Choosing a file sets the value to an icon loaded from that file's absolute path and the label
 * shows it, while Reset sets null and shows "n/a". Only these two buttons update the label, since
 * setValue is not overridden, so a value set from elsewhere leaves the label as it was.
 */
package com.nortetix.swing.editors;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class IconEditor extends PropertyEditorSupport
{
    /**
     * The one panel built in the constructor, and returned by every getCustomEditor call.
     */
    JPanel editorPanel = new JPanel();

    public IconEditor()
    {
        // The value is always null during construction, so the label starts as "n/a".
        final JLabel label = new JLabel(getValue() == null ? "n/a" : getValue().toString());

        final JButton button = new JButton("Select icon");
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser chooser = new JFileChooser();
                chooser.setMultiSelectionEnabled(false);
                // A cancelled or closed chooser changes nothing. Its modal dialog is placed over
                // the Select button.
                if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(button))
                {
                    setValue(new ImageIcon(chooser.getSelectedFile().getAbsolutePath()));
                    // An ImageIcon built from a file name uses that name as its description, which
                    // toString returns, so the label shows the chosen path.
                    label.setText(getValue().toString());
                }
            }
        });

        JButton reset = new JButton("Reset");
        reset.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Returns the editor to its starting state: null value and the same "n/a" text as
                // at construction.
                setValue(null);
                label.setText("n/a");
            }
        });

        editorPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        editorPanel.add(button);
        editorPanel.add(reset);
        editorPanel.add(new JLabel("Icon: "));
        editorPanel.add(label);
    }

    public boolean supportsCustomEditor()
    {
        return true;
    }

    public Component getCustomEditor()
    {
        return editorPanel;
    }
}
