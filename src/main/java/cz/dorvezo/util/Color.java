package cz.dorvezo.util;

/**
 * Colour helpers beyond android.graphics.Color.
 */
public final class Color {

	private Color() {
	}

	/**
	 * Moves each of the red, green and blue channels the given percentage of the way to white and
	 * keeps the alpha; e.g. makeColorLighter(0xFF000000, 10) gives 0xFF191919.
	 */
	public static int makeColorLighter(int color, int percent) {
		int alpha = (color >>> 24) & 0xFF;
		int red = lighter((color >> 16) & 0xFF, percent);
		int green = lighter((color >> 8) & 0xFF, percent);
		int blue = lighter(color & 0xFF, percent);
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	private static int lighter(int channel, int percent) {
		// Integer division rounds down: channel 0 at 10 percent gives 255 * 10 / 100 = 25 (0x19).
		// The clamp keeps percents outside 0..100 within a byte.
		int value = channel + (255 - channel) * percent / 100;
		return Math.max(0, Math.min(255, value));
	}
}
