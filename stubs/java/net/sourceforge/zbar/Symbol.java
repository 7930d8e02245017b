/*
 * Stand-in for ZBar's net.sourceforge.zbar.Symbol: one decoded code.
 */
package net.sourceforge.zbar;

public class Symbol {

	private final String mData;

	Symbol(String data) {
		mData = data;
	}

	public String getData() {
		return mData;
	}
}
