/*
 * Stands in for the native library that cz.dorvezo.qrcode.QRCodeActivity loads when its class is
 * loaded (System.loadLibrary("iconv"), ZBar's character conversion): there is no native library
 * here (ZBar's stand-in decodes in Java), so the class's static initializer loads nothing.
 */
package natives;

import cz.dorvezo.qrcode.QRCodeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(QRCodeActivity.class)
public class ShadowQRCodeActivity extends ShadowActivity {

	/**
	 * Robolectric runs this empty body instead of QRCodeActivity's own static initializer, so
	 * nothing in that initializer runs here.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}
}
