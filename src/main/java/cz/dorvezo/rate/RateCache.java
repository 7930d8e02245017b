package cz.dorvezo.rate;

/**
 * Cache of call rates per destination, handed to AccountManagement.getInCallBalance together
 * with a callback to tell when a rate is found; the base account management uses neither, so
 * both carry no members of their own here.
 */
public class RateCache {

	/**
	 * Callback told when the rate of a destination is found.
	 */
	public interface RateQueryCallback {
	}
}
