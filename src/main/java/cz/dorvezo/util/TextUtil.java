package cz.dorvezo.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The app's text sizes and helpers that apply them. Sizes are in pixels, for
 * setTextSize(TypedValue.COMPLEX_UNIT_PX, ...), and follow the user's font scale.
 */
public final class TextUtil {

	private static final float SMALL_SP = 14f;
	private static final float MEDIUM_SP = 18f;
	private static final float LARGE_SP = 22f;

	private TextUtil() {
	}

	public static int getSmallSize() {
		return spToPx(SMALL_SP);
	}

	public static int getMediumSize() {
		return spToPx(MEDIUM_SP);
	}

	public static int getLargeSize() {
		return spToPx(LARGE_SP);
	}

	private static int spToPx(float sp) {
		DisplayMetrics metrics = AndroidUtil.getApplicationContext().getResources().getDisplayMetrics();
		// Multiplies by density times the user's font scale. E.g. 14 sp at density 2 and font
		// scale 1.15 gives round(32.2) = 32 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics));
	}

	/**
	 * Sets the text size (pixels) of the view, when it shows text, and of every view below it.
	 */
	public static void applyTextSize(View view, int size) {
		if (view instanceof TextView)
			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				applyTextSize(group.getChildAt(i), size);
		}
	}

	/**
	 * Gives the dialog's buttons the app's small text size. The buttons exist once the dialog has
	 * been created (shown); missing buttons are skipped.
	 */
	public static void updateTextSizeButton(AlertDialog dialog) {
		// getSmallSize reads the display metrics, so it is fetched once for all buttons.
		int size = getSmallSize();
		int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		for (int w : which) {
			Button button = dialog.getButton(w);
			// getButton gives null before the dialog is shown and for a button it does not have.
			if (button != null)
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	/**
	 * Shows at most the given number of lines, ending a longer text with an ellipsis.
	 */
	public static void limitTextViewLines(TextView view, int lines) {
		view.setMaxLines(lines);
		view.setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * Sets the largest text size at which the text's line height stays within maxTextHeight pixels
	 * and, when the view already has a width, the text fits in it on one line.
	 */
	public static void adjustTextViewFontSize(TextView view, String text, int maxTextHeight) {
		// 0 or less before the view is laid out; then only the height is checked.
		int available = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
		// A copy, so the trial sizes leave the view's own paint alone until the final setTextSize.
		Paint paint = new Paint(view.getPaint());
		// A font's line height (descent minus ascent) exceeds its size, so the size starts at the
		// height and steps down one pixel at a time. It stops at 1 even when nothing fits.
		float size = Math.max(1, maxTextHeight);
		while (size > 1) {
			paint.setTextSize(size);
			Paint.FontMetrics metrics = paint.getFontMetrics();
			boolean fitsHeight = metrics.descent - metrics.ascent <= maxTextHeight;
			boolean fitsWidth = available <= 0 || text == null || paint.measureText(text) <= available;
			if (fitsHeight && fitsWidth)
				break;
			size--;
		}
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
