/*
 * Stand-in for ZBar's net.sourceforge.zbar.ImageScanner, whose decoder is native: scans an image
 * for codes, handing the decoding to ZXing (com.google.zxing:core).
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageScanner {

	private SymbolSet mResults = new SymbolSet(Collections.<Symbol>emptyList());

	/**
	 * Sets a decoder setting (Config.*) for a symbology (0: all). ZXing samples the image its own
	 * way, so the scan-line densities ZBar takes here leave its decoding as it is.
	 */
	public void setConfig(int symbology, int config, int value) {
	}

	/**
	 * Scans a Y800 (greyscale) image; returns the number of codes found, which getResults then
	 * holds.
	 */
	public int scanImage(Image image) {
		if (!"Y800".equals(image.mFormat)) {
			throw new IllegalArgumentException("Unsupported image format " + image.mFormat);
		}
		List<Symbol> symbols = new ArrayList<Symbol>();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.mData, image.mWidth, image.mHeight,
				0, 0, image.mWidth, image.mHeight, false);
		try {
			Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
					.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
			for (Result result : results) {
				symbols.add(new Symbol(result.getText()));
			}
		} catch (NotFoundException e) {
			// no code in this image
		}
		mResults = new SymbolSet(symbols);
		return symbols.size();
	}

	public SymbolSet getResults() {
		return mResults;
	}
}
