/*
 * Tracks which kind of network is active and holds two Wi-Fi locks, one for calls and one for
 * connections. The constructor gets the connectivity and Wi-Fi services, builds both locks, and
 * then creates the receiver, which registers itself for system connectivity broadcasts and for a
 * "vpn.connectivity" action. For each broadcast it accepts, the receiver classifies the active
 * network with detect and passes the result to the native update method. The lock methods check
 * isHeld first, so repeated lock or unlock calls have no further effect.
 */
package cz.dorvezo.internal;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.data.Network;

/**
 * An utility class providing miscellaneous methods for working with networks.
 */
public final class NetworkManager {
    /**
     * The log tag for use
     */
    public static final String TAG = "NetworkManager";

    private final ConnectivityReceiver mReceiver;
    private final ConnectivityManager mManager;

    private final WifiManager mWifiManager;
    private final WifiManager.WifiLock mCallLock;
    private final WifiManager.WifiLock mConnectionLock;

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
    protected NetworkManager() {
        mManager = (ConnectivityManager) AndroidUtil.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) AndroidUtil.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // High-performance mode exists only from Honeycomb MR1 on, so older devices fall back to
        // full mode.
        int hiPerf = WifiManager.WIFI_MODE_FULL;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            hiPerf = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        }
        mCallLock = mWifiManager.createWifiLock(hiPerf, "NetworkManager/Call");
        // With reference counting off, one release frees the lock no matter how many times it was
        // acquired.
        mCallLock.setReferenceCounted(false);
        mConnectionLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "NetworkManager/Connection");
        mConnectionLock.setReferenceCounted(false);
        // Created last because the receiver registers itself on construction and its onReceive
        // calls detect, which needs mManager to be set.
        mReceiver = new ConnectivityReceiver();
    }

    protected Network detect() {
        NetworkInfo active = mManager.getActiveNetworkInfo();
        // A connected network of any type other than Wi-Fi, such as mobile or ethernet, is
        // reported as ThreeG. A null active network or one that is not in the CONNECTED state
        // gives NoneAvailable.
        return (active != null && active.getState() == NetworkInfo.State.CONNECTED)
                ? (active.getType() == ConnectivityManager.TYPE_WIFI ? Network.WiFi : Network.ThreeG)
                : Network.NoneAvailable;
    }

    protected void lockCall() {
        if (!mCallLock.isHeld()) {
            mCallLock.acquire();
            AndroidUtil.log(TAG, "WiFi locked for call");
        }
    }

    protected void unlockCall() {
        if (mCallLock.isHeld()) {
            mCallLock.release();
            AndroidUtil.log(TAG, "WiFi unlocked for call");
        }
    }

    /**
     * Returns whether WiFi network is locked for a call.
     *
     * @return true if the WiFi network is locked
     */
    protected boolean isCallLocked() {
        return mCallLock.isHeld();
    }

    protected void lockConnection() {
        if (!mConnectionLock.isHeld()) {
            mConnectionLock.acquire();
            AndroidUtil.log(TAG, "WiFi locked for connection");
        }
    }

    protected void unlockConnection() {
        if (mConnectionLock.isHeld()) {
            mConnectionLock.release();
            AndroidUtil.log(TAG, "WiFi unlocked for connection");
        }
    }

    /**
     * Returns whether WiFi network is locked for a connection.
     *
     * @return true if the WiFi network is locked
     */
    protected boolean isConnectionLocked() {
        return mConnectionLock.isHeld();
    }

    private native void update(Network network);

    /**
     * The broadcast receiver listening on connectivity changes and updating the
     * library.
     */
    public final class ConnectivityReceiver extends BroadcastReceiver {
        // Last accepted VPN connection state.
        private String mLastVpnState;

        /**
         * Registers with the application context, so delivery does not depend on any activity.
         */
        protected ConnectivityReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("vpn.connectivity");
            AndroidUtil.getApplicationContext().registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("vpn.connectivity")) {
                // The extra is compared by its toString text.
                String state = intent.getSerializableExtra("connection_state").toString();
                if (state.equals(mLastVpnState)) {
                    // Repeated VPN state events are ignored.
                    AndroidUtil.log("Connectivity", "VPN state not changed");
                    return;
                }
                // States other than CONNECTED and DISCONNECTING are dropped without being stored.
                // For example, in the sequence CONNECTED, CONNECTING, CONNECTED, the second
                // CONNECTED still matches mLastVpnState and is ignored.
                if (!state.equals("CONNECTED") && !state.equals("DISCONNECTING")) {
                    return;
                }
                mLastVpnState = state;
            }
            // System connectivity broadcasts skip the VPN checks above, so every one of them
            // triggers an update.
            update(detect());
        }
    }

}
