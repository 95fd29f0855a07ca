// Stand-in for the Duoku platform SDK, a sign-in and billing service that is not rebuilt here.
// It keeps what it is handed in public fields. Login answers with mLoginCode: 1102 (network
// error, no platform server is here) until a test or run calls setLoginAnswer; with 1021 it is
// logged in as the uid and user name given there, under a new session id. Pay records the
// order and always answers unpaid.
package com.duoku.platform;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

public class DkPlatform {
	private static final DkPlatform sInstance = new DkPlatform();

	public DkPlatformSettings mSettings;
	public int mScreenOrientation = -1;
	public DkProCallbackListener.OnUserLogoutLister mLogoutListener;
	public int mAccountCenterOpened = 0;

	public int mLoginCode = 1102;
	public String mLoginUid = "";
	public String mLoginUserName = "";
	private boolean mLogined = false;
	private String mSessionId = "";

	public int mPayRatio;
	public String mPayCoinName;
	public String mPayOrderId;
	public int mPayAmount;
	public String mPayCustomData;

	public static DkPlatform getInstance() {
		return sInstance;
	}

	public void setLoginAnswer(int code, String uid, String userName) {
		mLoginCode = code;
		mLoginUid = uid;
		mLoginUserName = userName;
	}

	public void init(Context context, DkPlatformSettings settings) {
		mSettings = settings;
	}

	public void dkSetScreenOrientation(int orientation) {
		mScreenOrientation = orientation;
	}

	public void dkSetOnUserLogoutListener(DkProCallbackListener.OnUserLogoutLister listener) {
		mLogoutListener = listener;
	}

	public void dkLogin(Activity activity, DkProCallbackListener.OnLoginProcessListener listener) {
		mLogined = mLoginCode == 1021;
		mSessionId = mLogined ? UUID.randomUUID().toString() : "";
		listener.onLoginProcess(mLoginCode);
	}

	public boolean dkIsLogined() {
		return mLogined;
	}

	public String dkGetLoginUid() {
		return mLogined ? mLoginUid : "";
	}

	public String dkGetLoginUserName() {
		return mLogined ? mLoginUserName : "";
	}

	public String dkGetSessionId() {
		return mSessionId;
	}

	public void dkLogout(Activity activity) {
		mLogined = false;
		mSessionId = "";
		if (mLogoutListener != null) {
			mLogoutListener.onUserLogout();
		}
	}

	public void dkAccountManager(Activity activity) {
		mAccountCenterOpened++;
	}

	public int dkUniPayForCoin(Activity activity, int ratio, String coinName, String orderId, int amount,
			String customData, DkProCallbackListener.OnExitChargeCenterListener listener) {
		mPayRatio = ratio;
		mPayCoinName = coinName;
		mPayOrderId = orderId;
		mPayAmount = amount;
		mPayCustomData = customData;
		listener.doOrderCheck(false, orderId);
		return 0;
	}
}
