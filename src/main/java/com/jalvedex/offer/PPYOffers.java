package com.jalvedex.offer;

import android.app.Activity;
import android.content.Context;

import com.jalvedex.offerimpl.OfferWallDialog;
import com.jalvedex.offerimpl.OffersSdk;

public final class PPYOffers {
  public static String DUID;

  public interface Config {
    String getApiKey();
  }

  private PPYOffers() {

  }

  /**
   * Call before show: the wall's requests take their default and auth parameters from OffersSdk.
   */
  public static void initWithConfig(Context context, Config config) {
    OffersSdk.initWithConfig(context, config);
  }

  public static void show(Activity activity, String userId) {
    new OfferWallDialog(activity, userId).show();
  }
}
