/*
 * Creates one process-wide Google API client with Plus, Games and Drive app-folder scopes for the
 * current Unity activity, and only logs the connection result. Initialize must run before
 * IsAccessible, because the client is built there. The connect call returns at once, and the
 * result arrives later through the callback methods on this same object.
 */
package com.jaldatra;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;

public class CloudManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Created on the first call to instance() and returned on every later call.
     */
    private static CloudManager _instance = null;
    private String 				_unityGameObjectName;
    
    private GoogleApiClient 	_googleApiClient;
    
    public static CloudManager instance(){
    	if(_instance == null){
    		_instance = new CloudManager();
    	}
    	return _instance;
    }
    
    public CloudManager(){
    
    }
    
    public void Initialize(String unityGameObjectName){
    	_unityGameObjectName = unityGameObjectName;
    	_googleApiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_APPFOLDER)
				.build();
    	
    	// Starts an asynchronous connect; onConnected or onConnectionFailed reports how it ended.
    	_googleApiClient.connect();
    }
    
    public boolean IsAccessible(){
    	// Precondition: Initialize has run, otherwise _googleApiClient is still null here.
    	return _googleApiClient.isConnected();
    }
    
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d("CloudManager", "Connection success");
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only the error code is logged; no resolution is attempted.
		Log.d("CloudManager", "Connection error failed with " + result.getErrorCode());
	}

}
