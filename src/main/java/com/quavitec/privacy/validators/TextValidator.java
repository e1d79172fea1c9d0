/*
 * Adapts TextWatcher so that after every edit the bound view's whole current text goes to a
 * subclass's validate method, while the two earlier change callbacks are final no-ops.
 */
package com.quavitec.privacy.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public abstract class TextValidator implements TextWatcher
{

	public final TextView textView;

	public TextValidator(TextView textView)
	{
		this.textView = textView;
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) { /* Don't care */ }

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Don't care */ }

	@Override
	public final void afterTextChanged(Editable s)
	{
		// The text is read from the stored view, not from the Editable argument.
		String text = textView.getText().toString();
		validate(textView, text);
	}

	public abstract void validate(TextView textView, String text);
}
