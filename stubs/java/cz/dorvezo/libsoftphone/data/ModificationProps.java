// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

/**
 * The priority with which an account value was (or may be) written. A value written with some
 * priority can only be changed by a writer of the same or higher priority, so a provisioned
 * value with a high priority is locked against the user's forms. 0 is the user's priority and
 * the priority of a value that names none.
 */
public final class ModificationProps {
	public int priority;

	public ModificationProps() {
		this(0);
	}

	public ModificationProps(int priority) {
		this.priority = priority;
	}

	/**
	 * Whether this priority is greater than or equal to the other.
	 */
	public boolean ge(ModificationProps other) {
		return priority >= other.priority;
	}
}
