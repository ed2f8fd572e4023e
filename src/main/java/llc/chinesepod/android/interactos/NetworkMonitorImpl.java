package llc.chinesepod.android.interactos;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Network checks for the settings and the support screen; each call reads the active network
 * afresh.
 */
public class NetworkMonitorImpl {

    private final ConnectivityManager connectivityManager;

    public NetworkMonitorImpl(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public ConnectivityInteractor.NetworkState getCurrentState() {
        return ConnectivityInteractor.NetworkState.of(connectivityManager);
    }
}
