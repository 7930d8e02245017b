// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

/**
 * One answer of a DNS SRV query (Observer.onDnsSrvQueryDone).
 */
public final class DnsSrvRecord {
	public final String target;
	public final int port;
	public final int priority;
	public final int weight;

	public DnsSrvRecord(String target, int port, int priority, int weight) {
		this.target = target;
		this.port = port;
		this.priority = priority;
		this.weight = weight;
	}
}
