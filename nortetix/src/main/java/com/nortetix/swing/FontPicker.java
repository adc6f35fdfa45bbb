package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel with family, style and size lists over a sample label. selectedFont stays null until a
 * style is selected or setStartingFont is called.
 */
public class FontPicker extends JPanel {
	private static final Logger log = Logger.getLogger(FontPicker.class.getName());
	private JList family;
	private JList style;
	private JList size;

	private JLabel sampleText;

	// Family name to the list of fonts of that family (we'll derive the size we need via Font.deriveFont() later)
	private Map<String, List<Font>> fontFamilies;
	private Font selectedFont;

	public FontPicker() {
		generateFontLists();
		initComponents();
	}

	public Font getSelectedFont() {
		return selectedFont;
	}

	/**
	 * Display the font picker in a modal dialog box and block until the user makes a
	 * selection.
	 * Returns the currently selected font if the user presses OK,
	 * or null if the user cancelled.
	 */
	public Font showDialog() {
		return showDialog(null);
	}

	/**
	 * Display the font picker in a modal dialog box and block until the user makes a
	 * selection.
	 * Returns the currently selected font if the user presses OK,
	 * or null if the user cancelled.
	 */
	public Font showDialog(Frame owner) {
		JOptionPane jp = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = jp.createDialog(owner, "Choose Font");
		dialog.setModal(true);
		dialog.setResizable(true);
		dialog.setVisible(true);
		// only the OK option returns what was selected.
		if (jp.getValue() != null && new Integer(JOptionPane.OK_OPTION).equals(jp.getValue())) {
			return getSelectedFont();
		}
		return null;
	}

	public void setStartingFont(Font startingFont) {
		if (startingFont != null) {
			// Must come first. Selecting the family fills the style list that the next line
			// searches.
			family.setSelectedValue(startingFont.getFamily(), true);
			// the listed fonts have size 1, so derive that size to match one of them
			style.setSelectedValue(startingFont.deriveFont(1.0F), true);
			// Matches only when the boxed int equals an entry in the size list, for example 18 but
			// not 11.
			size.setSelectedValue(startingFont.getSize(), true);
			// in the event we've completely missed these selections (as could happen for PLAIN font styles) fill out
			// the current selection manually so that 'selectedFont' can be set.
			setSelectedFont(startingFont);
		}
	}

	public void setSampleText(String sampleText) {
		this.sampleText.setText(sampleText);
	}

	/**
	 * Applies the chosen size to baseFont. A size must be selected, because its value is unboxed
	 * here.
	 */
	private void setSelectedFont(Font baseFont) {
		Font actualFont = baseFont.deriveFont(((Number) size.getSelectedValue()).floatValue());
		selectedFont = actualFont;
		// Pins the sample label to its current laid-out size so that a large font does not grow
		// the dialog. Before the first layout the size is 0x0, so this step is skipped.
		Dimension dimension = sampleText.getSize();
		if (dimension.width != 0 && dimension.height != 0) {
			sampleText.setPreferredSize(dimension);
		}
		sampleText.setFont(actualFont);
		sampleText.revalidate();
	}

	private void initComponents() {
		final Box selectionLists = Box.createHorizontalBox();
		family = new JList(fontFamilies.keySet().toArray());
		style = new JList();
		Integer defaultSize = 12;
		size = new JList(new Integer[]{6, 8, 10, defaultSize, 14, 16, 18, 24, 36, 72});
		// Cell width comes from rendering 99999, so it does not depend on which sizes are listed.
		size.setPrototypeCellValue(99999);
		size.setSelectedValue(defaultSize, true);

		// store the family panel for lateral scaling, so it's more stable.
		JScrollPane familyScrollPane = new JScrollPane(family);
		// Caps the family column at 120 px. The style column takes the remaining width.
		familyScrollPane.setMaximumSize(new Dimension(120, Integer.MAX_VALUE));
		selectionLists.add(familyScrollPane);
		selectionLists.add(Box.createHorizontalStrut(5));
		selectionLists.add(new JScrollPane(style));
		selectionLists.add(Box.createHorizontalStrut(5));
		// also store the size panel so that it doesn't get to big when fonts aren't available
		JScrollPane sizeScrollPane = new JScrollPane(size);
		sizeScrollPane.setMaximumSize(new Dimension(50, Integer.MAX_VALUE));
		selectionLists.add(sizeScrollPane);

		sampleText = new JLabel("The quick brown fox jumped over the lazy dogs.");//$NON-NLS-1$
		sampleText.setHorizontalAlignment(SwingConstants.CENTER);

		setLayout(new BorderLayout());
		add(selectionLists, BorderLayout.NORTH);
		add(sampleText, BorderLayout.CENTER);

		style.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Shows the face name rather than Font.toString().
				return super.getListCellRendererComponent(list, ((Font) value).getName(), index, isSelected, cellHasFocus);
			}
		});

		// add listeners
		family.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				// Skips the intermediate events fired while the selection is being dragged.
				if (!evt.getValueIsAdjusting()) {
					String selectedFontName = (String) family.getSelectedValue();
					List<Font> styleList = fontFamilies.get(selectedFontName);
					style.setListData(styleList.toArray());
					// Selecting the first face fires the style listener, so a family change always
					// updates selectedFont. Every family in the map has at least one face.
					style.setSelectedIndex(0);
				}
			}
		});

		style.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				if (!evt.getValueIsAdjusting() && style.getSelectedValue() != null) {
					setSelectedFont((Font) style.getSelectedValue());
				}
			}
		});

		size.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent listSelectionEvent) {
				// Size changes before any style is chosen have no base font to apply to, so they
				// are ignored.
				if (selectedFont != null) {
					setSelectedFont(selectedFont);
				}
			}
		});
	}

	/**
	 * Faces are grouped by family name in getAllFonts order. A family whose fonts are not adjacent
	 * gathers all of them in one list.
	 */
	private void generateFontLists() {
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// The family count is only a capacity hint. Insertion order keeps families in the order of
		// their first run.
		fontFamilies = new LinkedHashMap<String, List<Font>>(gEnv.getAvailableFontFamilyNames().length);
		List<Font> faces = null;
		String currentFamily = null;
		Font[] allFonts = gEnv.getAllFonts();
		for (Font eachFont : allFonts) {
			if (includeFont(eachFont)) {
				if (!eachFont.getFamily().equals(currentFamily)) {
					currentFamily = eachFont.getFamily();
					faces = fontFamilies.get(currentFamily);
					if (faces == null) {
						faces = new LinkedList<Font>();
						fontFamilies.put(currentFamily, faces);
					}
				}
				if (faces != null) {
					faces.add(eachFont);
				}
			}
		}
	}

	/**
	 * Provides and easy filter point for your app.  Default implementation = show everything
	 *
	 * @param font the font being considered
	 */
	protected boolean includeFont(Font font) {
		// Subclasses override this to filter. An excluded font appears in no list, and a family
		// with no included fonts gets no entry.
		boolean result = true;
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Include font {0}? " + result, font);
		}
		return result;
	}

	public static void main(String[] args) {
		//load our font picker
		FontPicker fontPicker = new FontPicker();
		Font startingFont = new Font("Gill Sans", Font.PLAIN, 18);
		fontPicker.setStartingFont(startingFont);
		// Display the font picking dialog box.
		Font selectedFont = fontPicker.showDialog(null);
		log.info("Selected font: " + selectedFont);
	}
}
