// Plain stand-in for the Play billing service the Play Store app binds under the action
// "com.android.vending.billing.InAppBillingService.BIND". Nothing is paid here: it knows the app's
// three premium subscriptions (monthly, quarterly, annual), owns no purchase for anyone, and answers
// every purchase attempt with BILLING_UNAVAILABLE. It has no paid mode; a test may put in a service
// of its own (written among the tests) through setService.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InAppBillingService {
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
  public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

  private static final IInAppBillingService UNPAID = new Unpaid();
  private static volatile IInAppBillingService service = UNPAID;

  private InAppBillingService() {
  }

  /** The device's billing service, connected at once. */
  public static IInAppBillingService bind(Context context) {
    return service;
  }

  /** For tests: another service in place of the unpaid one; null puts the unpaid one back. */
  public static void setService(IInAppBillingService other) {
    service = other == null ? UNPAID : other;
  }

  /** The products Play would list for the app: sku, then title, price, micros, period. */
  private static final Map<String, String[]> SUBSCRIPTIONS = new LinkedHashMap<>();

  static {
    SUBSCRIPTIONS.put("llc.chinesepod.android.monthly_premium",
        new String[] {"Premium (monthly)", "$29.00", "29000000", "P1M"});
    SUBSCRIPTIONS.put("llc.chinesepod.android.quarterly_premium",
        new String[] {"Premium (3 months)", "$79.00", "79000000", "P3M"});
    SUBSCRIPTIONS.put("llc.chinesepod.android.annual_premium",
        new String[] {"Premium (yearly)", "$249.00", "249000000", "P1Y"});
  }

  private static final class Unpaid implements IInAppBillingService {
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
      return apiVersion >= 3 && ("subs".equals(type) || "inapp".equals(type))
          ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
      Bundle answer = new Bundle();
      ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
      if (skus == null) {
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
        return answer;
      }
      ArrayList<String> details = new ArrayList<>();
      for (String sku : skus) {
        String[] product = "subs".equals(type) ? SUBSCRIPTIONS.get(sku) : null;
        if (product == null) continue;
        try {
          details.add(new JSONObject()
              .put("productId", sku)
              .put("type", type)
              .put("title", product[0])
              .put("description", product[0])
              .put("price", product[1])
              .put("price_amount_micros", Long.parseLong(product[2]))
              .put("price_currency_code", "USD")
              .put("subscriptionPeriod", product[3])
              .toString());
        } catch (JSONException e) {
          throw new IllegalStateException(e);
        }
      }
      answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
      answer.putStringArrayList("DETAILS_LIST", details);
      return answer;
    }

    /** No payment can be made here, so no buy intent is ever handed out. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
        String developerPayload) {
      Bundle answer = new Bundle();
      answer.putInt("RESPONSE_CODE", SUBSCRIPTIONS.containsKey(sku)
          ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE : BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
      return answer;
    }

    /** Nothing is owned. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
        String continuationToken) {
      Bundle answer = new Bundle();
      answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
      answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
      answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
      answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
      return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
      return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
  }
}
