// Plain stand-in for the Play billing service (in-app billing v3, the interface the Play Store
// app serves under com.android.vending.billing.IInAppBillingService). Answers are Bundles keyed as
// in v3: RESPONSE_CODE, DETAILS_LIST, BUY_INTENT, INAPP_PURCHASE_ITEM_LIST, ... The service itself
// is reached through InAppBillingService.bind(Context).
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IInAppBillingService {
  /** 0 when the given item type ("inapp" or "subs") can be bought with this API version. */
  int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

  /** skusBundle holds ITEM_ID_LIST; the answer holds DETAILS_LIST, one JSON string per known sku. */
  Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
      throws RemoteException;

  /** The answer holds BUY_INTENT, a PendingIntent whose result carries INAPP_PURCHASE_DATA. */
  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
      String developerPayload) throws RemoteException;

  /** The answer holds the owned items, their purchase data and signatures. */
  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
      throws RemoteException;

  int consumePurchase(int apiVersion, String packageName, String purchaseToken)
      throws RemoteException;
}
