/*
 * Stand-in for AppsFlyer's purchase validation listener (an ad attribution service, not rebuilt).
 */
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {

    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
