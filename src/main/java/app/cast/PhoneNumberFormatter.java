/*
 * Reformats an EditText's content after every change by stripping non-digits and grouping the
 * digits in threes separated by spaces. The result is written back with the cursor at the end.
 */
package app.cast;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import kotlin.text.Regex;

public final class PhoneNumberFormatter implements TextWatcher {
    private EditText editText;
    private final String separator;

    public PhoneNumberFormatter(EditText editText) {
        this.editText = editText;
        this.separator = " ";
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        String formatted = new Regex("\\D").replace(text, "");
        if (formatted.length() > 3) {
            // The lookahead adds a space only when another digit follows, so 1234567 becomes 123
            // 456 7 with no trailing space.
            formatted = new Regex("(\\d{3})(?=\\d)").replace(formatted, "$1 ");
        }
        // Detached so that setText does not call afterTextChanged again and loop.
        this.editText.removeTextChangedListener(this);
        this.editText.setText(formatted);
        try {
            this.editText.setSelection(formatted.length());
        } catch (Exception ignored) {
        }
        this.editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
