package cz.dorvezo.ali;

/**
 * An object that owns something which has to be given back explicitly (a native handle, a tree, a
 * download) rather than left to the garbage collector. A PointerQueue collects holders so that
 * they can all be released together. Identity is the object itself, so a queue holds each holder
 * once.
 */
public abstract class PointerHolder {

	/**
	 * Gives back what this holder owns. The holder must not be used afterwards.
	 */
	public abstract void release();
}
