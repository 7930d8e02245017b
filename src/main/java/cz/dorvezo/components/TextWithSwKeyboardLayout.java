package cz.dorvezo.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.softphone.settings.Settings;

/**
 * The dialer's number field. Digits come from the dial pad (addChar, deleteChar) and the hardware
 * keyboard; the software keyboard opens only in edit mode, which a tap on the field starts when
 * Settings.enableDialerEditMode allows it. Every change is reported with the number and the raw
 * value: the number's country code (its area's alpha3), or null when the number has no area.
 */
public class TextWithSwKeyboardLayout extends LinearLayout {

	public interface ChangeInterface {
		void changed(boolean dataChanged, String value, String rawValue);
	}

	private final EditText mEditText;
	private ChangeInterface mChangeListener;
	private boolean mEditing = false;

	public TextWithSwKeyboardLayout(Context context) {
		this(context, null);
	}

	public TextWithSwKeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		mEditText = new EditText(context);
		mEditText.setSingleLine(true);
		mEditText.setGravity(Gravity.CENTER);
		mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		mEditText.setKeyListener(Settings.accountManagement.getDialerKeyListener());
		// The field takes focus and keeps a cursor for the dial pad but opens no software
		// keyboard. setEditing switches this on and off.
		mEditText.setShowSoftInputOnFocus(false);
		mEditText.setBackgroundDrawable(null);
		addView(mEditText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This fires for every change, from the dial pad, the hardware keyboard or
				// setText, and always as a data change.
				notifyChanged(true);
			}
		});

		mEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Settings.enableDialerEditMode && !mEditing)
					setEditing(true);
			}
		});

		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus ends edit mode and hides the keyboard.
				if (!hasFocus && mEditing)
					setEditing(false);
			}
		});
	}

	private void setEditing(boolean editing) {
		mEditing = editing;
		// This must change together with the keyboard call below. Otherwise the next focus would
		// open or hold back the keyboard against the mode.
		mEditText.setShowSoftInputOnFocus(editing);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (editing)
				imm.showSoftInput(mEditText, 0);
			else
				imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
		// A mode change is reported with dataChanged false, so the listener can tell it apart from
		// a new number.
		notifyChanged(false);
	}

	private void notifyChanged(boolean dataChanged) {
		if (mChangeListener == null)
			return;

		String value = getText();
		String rawValue = null;
		// An empty number is not parsed, and rawValue stays null.
		if (value.length() > 0) {
			Callee.Area area = new Callee(value).getArea();
			if (area != null)
				rawValue = area.alpha3;
		}
		mChangeListener.changed(dataChanged, value, rawValue);
	}

	public void setChangeListener(ChangeInterface listener) {
		mChangeListener = listener;
	}

	public EditText getEditText() {
		return mEditText;
	}

	public String getText() {
		return mEditText.getText().toString();
	}

	/**
	 * Replaces the number; the cursor goes to its end and edit mode ends.
	 */
	public void setText(String text) {
		// Ending edit mode first sends its own report with dataChanged false. The new text then
		// follows as a data change.
		if (mEditing)
			setEditing(false);
		mEditText.setText(text == null ? "" : text);
		mEditText.setSelection(mEditText.getText().length());
	}

	/**
	 * Puts the character in place of the selection, at the cursor, or at the end when the field has
	 * no cursor.
	 */
	public void addChar(char c) {
		Editable text = mEditText.getText();
		int start = Selection.getSelectionStart(text);
		int end = Selection.getSelectionEnd(text);
		// Selection gives -1 when the text has no selection at all.
		if (start < 0 || end < 0) {
			start = end = text.length();
		}
		// min and max are used because a selection made backwards has its start after its end.
		// Example: "1234" with the cursor at 2 and c = '5' gives "12534".
		text.replace(Math.min(start, end), Math.max(start, end), String.valueOf(c));
	}

	/**
	 * Deletes the selection, or the character before the cursor (the last one when the field has no
	 * cursor).
	 */
	public void deleteChar() {
		Editable text = mEditText.getText();
		int start = Selection.getSelectionStart(text);
		int end = Selection.getSelectionEnd(text);
		if (start < 0 || end < 0) {
			start = end = text.length();
		}
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			// With the cursor at position 0 and no selection, nothing is deleted.
			text.delete(start - 1, start);
		}
	}

	public boolean isEditing() {
		return mEditing;
	}

	/**
	 * Reports the current number again, without a change of data.
	 */
	public void refresh() {
		notifyChanged(false);
	}

	public void setTextColor(int color) {
		mEditText.setTextColor(color);
	}
}
