package llc.chinesepod.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import llc.chinesepod.android.interactos.ConnectivityInteractor;
import llc.chinesepod.android.interactos.IabInteractor;
import llc.chinesepod.android.interactos.NetworkMonitorImpl;

/**
 * What the support screen needs from Zendesk: the request provider that takes a new support
 * request, and the lines about the app, the device and the account that go under the user's text.
 */
public class ZendeskProvider {

    private final Context context;
    private final AppSettings appSettings;
    private final NetworkMonitorImpl networkMonitor;
    private final IabInteractor iabInteractor;

    public ZendeskProvider(Context context, AppSettings appSettings, NetworkMonitorImpl networkMonitor,
                           IabInteractor iabInteractor) {
        this.context = context.getApplicationContext();
        this.appSettings = appSettings;
        this.networkMonitor = networkMonitor;
        this.iabInteractor = iabInteractor;
    }

    public RequestProvider getProvider() {
        return ZendeskConfig.INSTANCE.provider().requestProvider();
    }

    /**
     * One "name: value" line each, read afresh on every call; the account lines are empty for a
     * guest.
     */
    public String getTicketInformationExtra() {
        ConnectivityInteractor.NetworkState network = networkMonitor.getCurrentState();
        return "-----"
                + "\nApp version: " + getVersionName()
                + "\nInstalled from: " + InstallSource.getInstallSourceLabel(context)
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nNetwork: " + (network.isConnected() ? "connected" : "not connected")
                + (network.isFast() ? ", fast" : "")
                + "\nUsername: " + appSettings.getUserUsername()
                + "\nEmail: " + appSettings.getUserEmail()
                + "\nAccount type: " + appSettings.getUserAccountType()
                + "\nProduct subscribed: " + appSettings.getUserProductSubscribed()
                + "\nSubscription expiry: " + appSettings.getUserSubscriptionExpiry();
    }

    /**
     * Empty when the package cannot be read.
     */
    private String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
