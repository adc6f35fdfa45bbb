/*
 * Edits a Font through a panel holding a one-line summary plus "Select Font" and "Clear" buttons.
 * "Select Font" opens a FontPicker that starts from the current font, and "Clear" sets the value
 * to null. Every setValue rewrites the label texts from the new font and shows the Clear button
 * only while a font is set. The instance initializer calls setValue(null) once, so a new editor
 * starts with an empty summary and a hidden Clear button.
 */
package com.nortetix.swing.editors;

import com.nortetix.swing.FontPicker;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class FontEditor extends PropertyEditorSupport
{
    JPanel editorPanel = new JPanel();

    private JLabel fontName;
    private JLabel fontFamily;
    private JLabel fontSize;
    private JLabel fontSummary;
    private JButton clearButton;

    {
        // These components are created before the initializer's setValue(null) call, because
        // setValue writes to every one of them and would fail on a null field.
        clearButton = new JButton("Clear");
        fontName = new JLabel("Font Name: ");
        fontFamily = new JLabel("Font Family: ");
        fontSize = new JLabel("Font Size: ");
        fontSummary = new JLabel("");

        JButton button = new JButton("Select Font");
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                FontPicker fontPicker = new FontPicker();
                fontPicker.setStartingFont((Font) getValue());
                // A null result from the picker leaves the current value unchanged.
                Font font = fontPicker.showDialog(null);
                if (font != null)
                {
                    setValue(font);
                }
            }
        });

        clearButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setValue(null);
            }
        });

        // Valuate the component on startup
        setValue(null);

        editorPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonPanel.add(button);
        buttonPanel.add(clearButton);

        editorPanel.add(fontSummary);
        editorPanel.add(buttonPanel);
    }

    @Override
    public void setValue(@Nullable Object value)
    {
        super.setValue(value);

        // Any non-null value that is not a Font fails here with a ClassCastException.
        Font font = (Font) value;
        fontName.setText("Font Name: " + (font == null ? "" : font.getFontName()));
        fontFamily.setText("Font Family: " + (font == null ? "" : font.getFamily()));
        fontSize.setText("Font Size: " + (font == null ? "" : font.getSize()));
        // For a 12-point font named "Serif" the summary reads "Serif 12pt"; null gives an empty
        // summary.
        fontSummary.setText(font == null ? "" : font.getName() + " " + font.getSize() + "pt");
        clearButton.setVisible(value != null);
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
