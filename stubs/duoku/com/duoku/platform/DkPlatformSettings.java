// Stand-in for the Duoku platform SDK: the settings handed to DkPlatform.init, kept as given.
package com.duoku.platform;

public class DkPlatformSettings {
	public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;

	public enum GameCategory {
		ONLINE_Game
	}

	public GameCategory mGameCategory;
	public String mAppid;
	public String mAppkey;
	public String mApp_secret;

	public void setGameCategory(GameCategory gameCategory) {
		mGameCategory = gameCategory;
	}

	public void setmAppid(String appid) {
		mAppid = appid;
	}

	public void setmAppkey(String appkey) {
		mAppkey = appkey;
	}

	public void setmApp_secret(String appSecret) {
		mApp_secret = appSecret;
	}
}
