/*
 * Stand-in for ZBar's net.sourceforge.zbar.Image: a camera frame handed to the scanner.
 */
package net.sourceforge.zbar;

public class Image {

	final int mWidth;
	final int mHeight;
	final String mFormat;
	byte[] mData;

	/**
	 * @param format the frame's pixel format as a fourcc; "Y800" is greyscale, one byte a pixel
	 *               (the luminance plane that starts a camera preview frame)
	 */
	public Image(int width, int height, String format) {
		mWidth = width;
		mHeight = height;
		mFormat = format;
	}

	public void setData(byte[] data) {
		mData = data;
	}
}
