/*
 * Declares what a single-game SDK offers: setup, a network check, login and logout, fetching and
 * acknowledging awards and undelivered orders, and uploading or downloading save data. Each
 * operation reports its outcome through a GameSDKCallback, where code 0 means success and the data
 * map carries the results.
 */
package com.galmera.sdk.singlegame;

import android.app.Activity;
import android.content.Context;

import com.galmera.sdk.gameplus.callback.GameSDKCallback;

import java.util.List;

public interface GameSDKInterface {

    void initialize(Activity activity, String appId, GameSDKCallback callback);

    void isNetworkAvailable(Context context, GameSDKCallback callback);

    void login(Context context, String appId, String areaId, String groupId, String ticket, GameSDKCallback callback);

    void logout(GameSDKCallback callback);

    void requestAwardInfo(Context context, GameSDKCallback callback);

    void reportAwardResult(Context context, List<String> orderId, GameSDKCallback callback);

    void requestUndeliveredOrderInfo(Context context, GameSDKCallback callback);

    void reportOrderResult(Context context, List<String> orderId, GameSDKCallback callback);

    void uploadSavedata(Context context, String filepath, GameSDKCallback callback);

    void downloadSavedata(Context context, GameSDKCallback callback);
}
