/*
 * A plain EditText subclass whose only member is the one-Context constructor handed to the parent.
 */
package com.welvabex.spectrum2;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field of the name dialogs.
 */
public class MyEditText extends EditText {

	public MyEditText(Context context) {
		super(context);
	}
}
