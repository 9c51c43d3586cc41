/*
 * Horizontal row pairing a RadioButton with an EditText, used as a free-text choice. The
 * constructor builds both children, tags them with fixed strings so other code can tell them
 * apart, and sets the field's hint, Roboto font and line count. Focusing the text field or
 * clicking the row checks the radio button. The button is a public field and is also returned by
 * getRadioButton. Checking it here does not uncheck any other button; that depends on where the
 * row is placed.
 */
package de.talletec.qu.crowdmaqa.android.util;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class RadioButtonTextfield extends LinearLayout {

    private Context context;
    private EditText editText;
    public RadioButton radioButton;

    public RadioButtonTextfield(Context context, String hint, String text, int linesCount, boolean radioChecked) {
        super(context);

        this.context = context;
        this.setOrientation(LinearLayout.HORIZONTAL);

        LayoutParams param;
        param = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        radioButton = new RadioButton(this.context);
        radioButton.setText("");
        radioButton.setTag("FREETEXT_SELECTION_TAG");
        radioButton.setLayoutParams(param);
        radioButton.setChecked(radioChecked);

        param = new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        editText = new EditText(this.context);
        editText.setHint(hint);

        // Preset text is shown only for a row that starts checked, so an unchecked row starts
        // empty with just its hint.
        if (radioChecked) {
            editText.setText(text);
        }

        editText.setTag("FREETEXT_TEXT_TAG");
        editText.setTypeface(FontCache.getTypeface("fonts/Roboto-Regular.ttf", this.context));
        editText.setLayoutParams(param);

        // A count of 1 or less, including 0 or negative values, gives a single-line field, and 3
        // gives a fixed three-line area.
        if (linesCount > 1) {
            editText.setSingleLine(false);
            editText.setLines(linesCount);
        } else {
            editText.setSingleLine(true);
        }

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    radioButton.setChecked(true);
                }
            }
        });


        addView(radioButton);
        addView(editText);

        // Overrides whatever layout params the caller sets before construction ends, so the row
        // always fills its parent's width.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setFocusable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                radioButton.setChecked(true);
            }
        });

    }

    public RadioButton getRadioButton() {
        return this.radioButton;
    }
}
