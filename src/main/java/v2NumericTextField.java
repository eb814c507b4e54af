/*
 * Makes the bound text field accept digits only: a document filter on the field's document lets an
 * insert or replace through only when every character of the new text is a digit, and drops the
 * whole edit otherwise.
 */
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * v2BoundTextField that takes digits only.
 */
public class v2NumericTextField extends v2BoundTextField {
    public v2NumericTextField(Object target, String field, int columns) {
        super(target, field, columns);
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // A paste of "12a" is dropped as a whole, not trimmed to "12"; Character.isDigit
                // also passes non-ASCII Unicode digits.
                if (string != null && string.chars().allMatch(Character::isDigit)) super.insertString(fb, offset, string, attr);
            }

            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // A null text is let through because such a replace only removes the selected
                // range.
                if (text == null || text.chars().allMatch(Character::isDigit)) super.replace(fb, offset, length, text, attrs);
            }
        });
    }
}
