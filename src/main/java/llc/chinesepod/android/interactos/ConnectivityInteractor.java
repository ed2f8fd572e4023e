/*
 * Reports the device's network through the platform ConnectivityManager. getNetworkState turns the
 * active network into an immutable NetworkState through NetworkState.of, the same factory
 * NetworkMonitorImpl uses. getNetworkTypeName reads the type name directly. The manager is fetched
 * once, and each query asks it again for the active network.
 */
package llc.chinesepod.android.interactos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the device's active network each time it is asked, so a held instance never goes stale.
 */
public class ConnectivityInteractor {

    /**
     * May be null if the service lookup returns nothing; every reader checks for this and then
     * answers as if there were no network.
     */
    private final ConnectivityManager connectivityManager;

    public ConnectivityInteractor(Context context) {
        // Going through the application context keeps an Activity that is passed in from being
        // held by this object.
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkState getNetworkState() {
        return NetworkState.of(connectivityManager);
    }

    /**
     * "WIFI", "MOBILE", ... or "NONE" without an active network.
     */
    public String getNetworkTypeName() {
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info == null ? "NONE" : info.getTypeName();
    }

    /**
     * A snapshot of the active network. Without one, every check answers false and the state is
     * DISCONNECTED.
     */
    public static class NetworkState {

        private final boolean connected;
        private final boolean available;
        private final boolean fast;
        private final NetworkInfo.State state;
        private final int networkType;

        NetworkState(boolean connected, boolean available, boolean fast, NetworkInfo.State state, int networkType) {
            this.connected = connected;
            this.available = available;
            this.fast = fast;
            this.state = state;
            this.networkType = networkType;
        }

        static NetworkState of(ConnectivityManager connectivityManager) {
            NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            // With no manager or no active network, every flag is false, the state is DISCONNECTED
            // and the type is -1.
            if (info == null) {
                return new NetworkState(false, false, false, NetworkInfo.State.DISCONNECTED, -1);
            }
            // fast also needs a live connection, so a Wi-Fi network that is still connecting gives
            // fast false.
            return new NetworkState(info.isConnected(), info.isAvailable(),
                    info.isConnected() && isFast(info.getType(), info.getSubtype()),
                    info.getState(), info.getType());
        }

        /**
         * Wi-Fi and Ethernet are fast; a mobile network is fast from 3G up.
         */
        private static boolean isFast(int type, int subtype) {
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
                return true;
            }
            // Any type that is neither Wi-Fi, Ethernet nor mobile, such as TYPE_BLUETOOTH, counts
            // as slow.
            if (type != ConnectivityManager.TYPE_MOBILE) {
                return false;
            }
            // Only the listed 2G subtypes are slow; every other subtype is fast, including
            // NETWORK_TYPE_UNKNOWN. For example, mobile with EDGE gives false and mobile with LTE
            // gives true.
            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
                default:
                    return true;
            }
        }

        public boolean isConnected() {
            return connected;
        }

        public boolean isAvailable() {
            return available;
        }

        public boolean isFast() {
            return fast;
        }

        public NetworkInfo.State getState() {
            return state;
        }

        /**
         * A ConnectivityManager.TYPE_* value, or -1 without a network.
         */
        public int getNetworkType() {
            return networkType;
        }
    }
}
