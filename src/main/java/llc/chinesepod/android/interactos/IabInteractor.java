package llc.chinesepod.android.interactos;

import android.content.Context;

import llc.chinesepod.android.utils.AppSettings;
import llc.chinesepod.android.utils.billing.IabHelper;

/**
 * Holds the in-app billing helper together with the settings it reports purchases into; the
 * support screen hands it to ZendeskProvider.
 */
public class IabInteractor {

    private final Context context;
    private final IabHelper iabHelper;
    private final AppSettings appSettings;

    public IabInteractor(Context context, IabHelper iabHelper, AppSettings appSettings) {
        this.context = context;
        this.iabHelper = iabHelper;
        this.appSettings = appSettings;
    }
}
