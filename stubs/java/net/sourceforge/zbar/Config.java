/*
 * Stand-in for ZBar's net.sourceforge.zbar.Config (barcode reader library with a native core):
 * the decoder settings the app sets.
 */
package net.sourceforge.zbar;

public class Config {
	/** Scan-line density along x (every n-th column is scanned). */
	public static final int X_DENSITY = 256;
	/** Scan-line density along y (every n-th row is scanned). */
	public static final int Y_DENSITY = 257;
}
