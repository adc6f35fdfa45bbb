package com.nortetix.swing.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyEditorSupport;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ColorEditor extends PropertyEditorSupport
{
    //  This is the component that will be used as a custom editor

    private JPanel colorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));

    protected JButton colorButton;

    /**
     * The listener list whose source is this editor, and the only one that listeners join; see
     * firePropertyChange.
     */
    transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private JButton clearButton;

    public ColorEditor() {
        this(false);
    }
    public ColorEditor(boolean nullable)
    {
        colorButton = new JButton("")
        {
            // Fills the button with the current color, or light grey when the value is null,
            // before normal painting. Content-area filling is off below so this fill is not
            // painted over.
            public void paintComponent(Graphics g)
            {
                if (getValue() != null) {
                    g.setColor(getValue());
                } else {
                    g.setColor(new Color(0xeeeeee));
                }
                g.fillRect(0, 0, getSize().width, getSize().height);
                super.paintComponent(g);
            }
        };

        colorButton.setOpaque(true);
        // The value is still null during construction, so no background is set yet.
        colorButton.setBackground(getValue());
        // Without this, the default button fill would hide the color painted in paintComponent.
        colorButton.setContentAreaFilled(false);
        colorButton.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        colorButton.setPreferredSize(new Dimension(16, 16));
        colorButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                //  Use the JColorChooser to select the new color
                //  and make the new color the current color for the editor.
                JLabel previewLabel = new JLabel("----------------", SwingConstants.CENTER);
                previewLabel.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 48));
                previewLabel.setSize(previewLabel.getPreferredSize());
                previewLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
                previewLabel.setOpaque(true);

                // A null value previews as black, and the chooser starts from black.
                if (getValue() != null) {
                    previewLabel.setBackground(getValue());
                } else {
                    previewLabel.setBackground(Color.BLACK);
                }

                JColorChooser colorChooser;
                if (getValue() != null) {
                    colorChooser = new JColorChooser(getValue());
                }
                else {
                    colorChooser = new JColorChooser(Color.BLACK);
                }
                colorChooser.setPreviewPanel(previewLabel);

                ColorSelectionModel model = colorChooser.getSelectionModel();

                // Keeps the preview label in step with every selection change in the chooser.
                ChangeListener changeListener = new ChangeListener() {
                    public void stateChanged(ChangeEvent evt) {
                        ColorSelectionModel model = (ColorSelectionModel) evt.getSource();

                        previewLabel.setBackground(model.getSelectedColor());
                    }
                };
                model.addChangeListener(changeListener);

                ActionListener okActionListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent actionEvent)
                    {
                        // Only OK applies the color. Cancel has no listener and leaves the value
                        // as it was.
                        if (colorChooser.getColor() != null) {
                            setValue(colorChooser.getColor());
                        }
                    }
                };

                // A modal dialog with no parent. setVisible blocks until it is closed.
                JDialog dialog =
                JColorChooser.createDialog(null, "Change Color", true, colorChooser, okActionListener, null);
                dialog.setVisible(true);
                dialog.dispose();
            }
        });
        colorPanel.add(colorButton);

        clearButton = new JButton(new AbstractAction("Clear")
        {
            public void actionPerformed(ActionEvent e)
            {
                setValue(null);
            }
        });
        // The Clear button is the only way to set null from the UI. isNullable reads this
        // visibility back.
        clearButton.setVisible(nullable);
        colorPanel.add(clearButton);
    }

    /** Shows or hides the Clear button, which sets the color to null */
    public void setNullable(boolean nullable)
    {
        clearButton.setVisible(nullable);
    }

    /** Whether the Clear button, which sets the color to null, is shown */
    public boolean isNullable()
    {
        return clearButton.isVisible();
    }

    /**
     * A convenience method. If you need a type safe version of this property editor, use
     * this method instead of {@link #setValue(Object)}
     * @param color
     */
    public void setValue(Color color)
    {
        // super.setValue notifies the listeners through firePropertyChange
        super.setValue(color);
        colorButton.setBackground(color);
        colorButton.setToolTipText(colorDescription(color));
    }

    @Override
    public void setValue(Object value)
    {
        setValue((Color) value);
    }

    public boolean supportsCustomEditor()
    {
        return true;
    }

    @Override
    public Color getValue()
    {
        return (Color) super.getValue();
    }

    public Component getCustomEditor()
    {
        return colorPanel;
    }

    private String colorDescription(Color c)
    {
        if (c == null)
        {
            return "null";
        }
        // For example, pure red gives "rgb(255, 0, 0)". Alpha is not shown.
        return "rgb(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ")";
    }

    /**
     * PropertyEditorSupport's pcs is private and its events carry no value. Listeners join our pcs
     * alone, which fires the new value, so each change reaches them once.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
    {
        pcs.addPropertyChangeListener(listener);
    }


    public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
    {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Notifies the listeners, which are all in our pcs, of the value.
     */
    @Override
    public void firePropertyChange()
    {
        // A null old value makes PropertyChangeSupport fire even when the color is unchanged.
        pcs.firePropertyChange("value", null, getValue());
    }

    /**
     * Component wrapper around a {@link ColorEditor}.
     */
    public static final class Wrapper extends PropertyEditorComponent
    {
        public Wrapper()
        {
            // Uses the non-nullable editor, so the Clear button is hidden.
            super(new ColorEditor());
        }
    }
}
