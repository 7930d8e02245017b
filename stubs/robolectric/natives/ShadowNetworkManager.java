/*
 * Stands in for the native method of cz.dorvezo.internal.NetworkManager, which the maker's native
 * engine implements and which can't be had: update tells the engine the network the device now
 * has, as the engine stand-in takes a network change (Instance.Remote.setNetwork).
 */
package natives;

import cz.dorvezo.internal.NetworkManager;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NetworkManager.class)
public class ShadowNetworkManager {

	@Implementation
	protected void update(Network network) {
		Instance.Remote.setNetwork(network);
	}
}
