/*
 * Holds a shared dark colour palette and factory helpers that build or restyle Swing panels,
 * labels, fields, scroll panes, text areas and buttons with it. Screens built through these
 * methods share the same background, text, border and selection colours; the style methods change
 * the component passed in and return nothing.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class v2UiTheme {
	/**
	 * Darkest background, used by root panels and inside text fields.
	 */
	public static final Color OBSIDIAN = new Color(0x0f0f11);
	/**
	 * Background for section panels, scroll panes and text areas.
	 */
	public static final Color PANEL = new Color(0x1a1a1e);
	/**
	 * Line colour of every border built here.
	 */
	public static final Color BORDER = new Color(0x33333a);
	public static final Color TEXT = new Color(0xf8fafc);
	public static final Color MUTED = new Color(0xa1a1aa);
	/**
	 * Selection highlight for text fields and text areas.
	 */
	public static final Color PURPLE = new Color(0xa855f7);
	public static final Color CYAN = new Color(0x22d3ee);
	public static final Color ERROR = new Color(0xfb7185);

	private v2UiTheme() {
	}

	public static JPanel createRootPanel(LayoutManager layout) {
		JPanel panel = new JPanel(layout);
		panel.setBackground(OBSIDIAN);
		// 16 px of padding on every side keeps content away from the window edge.
		panel.setBorder(new EmptyBorder(16, 16, 16, 16));
		return panel;
	}

	public static JPanel createSectionPanel(LayoutManager layout) {
		JPanel panel = new JPanel(layout);
		panel.setBackground(PANEL);
		panel.setBorder(createPanelBorder(12));
		return panel;
	}

	public static Border createPanelBorder(int padding) {
		// The line border is outermost and the padding sits inside it, so content is inset within
		// the visible frame.
		return BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER), new EmptyBorder(padding, padding, padding, padding));
	}

	public static JLabel createLabel(String text) {
		JLabel label = new JLabel(text);
		label.setForeground(MUTED);
		return label;
	}

	public static JTextField createTextField(String value) {
		// 24 columns sets the preferred width; the 7 and 9 px insets keep text off the border
		// line.
		JTextField field = new JTextField(value, 24);
		field.setBackground(OBSIDIAN);
		field.setForeground(TEXT);
		field.setCaretColor(TEXT);
		field.setSelectionColor(PURPLE);
		field.setSelectedTextColor(TEXT);
		field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER), new EmptyBorder(7, 9, 7, 9)));
		return field;
	}

	public static JScrollPane createScrollPane(Component view) {
		JScrollPane scrollPane = new JScrollPane(view);
		scrollPane.setBorder(BorderFactory.createLineBorder(BORDER));
		scrollPane.setBackground(PANEL);
		// The viewport is coloured too, otherwise the area not covered by the view would keep its
		// default colour.
		scrollPane.getViewport().setBackground(PANEL);
		return scrollPane;
	}

	public static void styleTextArea(JTextArea textArea) {
		// Defaults to a plain 14-point dialog font.
		styleTextArea(textArea, Font.PLAIN, 14);
	}

	public static void styleTextArea(JTextArea textArea, int fontStyle, int fontSize) {
		textArea.setBackground(PANEL);
		textArea.setForeground(TEXT);
		textArea.setCaretColor(TEXT);
		textArea.setSelectionColor(PURPLE);
		textArea.setSelectedTextColor(TEXT);
		textArea.setFont(new Font(Font.DIALOG, fontStyle, fontSize));
		textArea.setBorder(new EmptyBorder(10, 10, 10, 10));
	}

	public static void styleButton(AbstractButton button, Color background, Color foreground) {
		button.setBackground(background);
		button.setForeground(foreground);
		button.setFocusPainted(false);
		// Opaque and content-area-filled are both set so the chosen background is painted.
		button.setOpaque(true);
		button.setContentAreaFilled(true);
		// The outline is a darker shade of the button's own background, e.g. PURPLE gives a darker
		// purple edge.
		button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(background.darker()), new EmptyBorder(8, 14, 8, 14)));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
