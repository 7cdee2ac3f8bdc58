package com.example.ajay.myapplication.iRingtone.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Counts and the tone picked for a contact, shared by the activity and the adapters.
 */
public class Const {
	/** MainActivity.showAd shows the interstitial on every (AdClickCnt + 1)th play. */
	public static final int AdClickCnt = 3;
	/** MainActivity.ratingDialog asks for a rating on the first and every (rateCnt + 1)th Back. */
	public static final int rateCnt = 5;

	/** The tone chosen for a contact: its file and display name, and its media uri once stored. */
	public static String selFile, selTone, selUrl;

	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
