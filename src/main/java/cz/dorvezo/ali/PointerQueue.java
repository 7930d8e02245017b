package cz.dorvezo.ali;

import java.util.HashSet;

/*
 * Holds references to a number of pointer holders, so that they can all be
 * released together later.
 */
public final class PointerQueue {

	/**
	 * A set holds each holder only once, so adding the same holder twice releases it once.
	 */
	private HashSet<PointerHolder> mSet = new HashSet<>();

	/**
	 * Null is ignored. The argument is returned so that creation and registration can be done in
	 * one expression.
	 */
	public <T extends PointerHolder> T add(T holder) {
		if (holder != null)
			mSet.add(holder);
		return holder;
	}

	public boolean remove(PointerHolder holder) {
		return mSet.remove(holder);
	}

	/**
	 * Releases every held holder and then empties the queue, so a second call does nothing.
	 */
	public void release() {
		for (final PointerHolder pointerHolder : mSet) {
			pointerHolder.release();
		}
		mSet.clear();
	}

}
