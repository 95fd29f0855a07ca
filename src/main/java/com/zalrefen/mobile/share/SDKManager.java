/*
 * Bridges native game code to the DkPlatform SDK. Each public entry point stores its string
 * argument in a static field and posts a message to MsgHandler. MsgHandler's handleMessage then
 * makes the SDK calls on the handler's thread and reports back through the native*Result methods.
 * SetActivity must run before any message is handled, because every SDK call uses oActivity. Init
 * must be processed before the others, since it configures and initializes the platform and
 * registers the logout listener that restarts login.
 */
package com.zalrefen.mobile.share;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.DkProCallbackListener;

import java.util.ArrayList;

public class SDKManager {
	static String Tag = "SDKManager";
	public static final int LOGLEVEL_ERROR = 0;
	public static final int LOGLEVEL_WARN = 1;
	public static final int LOGLEVEL_DEBUG = 2;
	
	/**
	 * Message codes for MsgHandler's switch; each posting entry point sends exactly one of them.
	 */
	private static final int MSG_LOGIN = 1;
	private static final int MSG_PAY = 2;
	private static final int MSG_ORIENTATION = 3;
	private static final int MSG_ROLEINFO = 4;
	private static final int MSG_INIT = 5;
	private static final int MSG_UPDATE = 6;
	private static final int MSG_ACCOUNT_TRANS = 7;
	private static final int MSG_LOGOUT = 8;
	private static final int MSG_OPENMAIN = 9;
	
	/**
	 * Arguments parked for MsgHandler: the caller writes them here and the handler reads them only
	 * when the message runs, so the handler sees the value from the most recent call.
	 */
	static String m_strPayData;
	private static String m_strRoleInfo;
	static String m_strInitPara;
	private static String m_strAccountTransPara;
	public static boolean m_bLogin = false;
	
	/**
	 * Implemented in native code and called from the handler's thread, with result 0 for success
	 * and -1 for a failed login.
	 */
	static public native void nativeLoginResult(int nResult,String strSignature,String strUserID);
	static public native void nativeInitResult(int nResult,String  strMsg);
	static public native void nativeUpdateResult(int nResult,String  strMsg);
	static public native void nativeAccountTransResult(int nResult,String  strMsg);

	/**
	 * Every SDK call in the handler is passed this activity, so it must be set before Init or
	 * Login is processed.
	 */
	static Activity oActivity = null;
	public static void SetActivity(Activity activity){
		oActivity = activity;
	}
	
	public static void Update(){
		Message msg = new Message();
		msg.what = MSG_UPDATE;
		MsgHandler.sendMessage(msg);
	}
	
	/**
	 * Posts MSG_ACCOUNT_TRANS, which logs the user out of the platform; the logout listener
	 * registered during init then posts MSG_LOGIN again.
	 */
	public static void AccountTrans(String strPara){
		m_strAccountTransPara = strPara;
		Message msg = new Message();
		msg.what = MSG_ACCOUNT_TRANS;
		MsgHandler.sendMessage(msg);
	}
	
	/**
	 * Only queues the work: the platform is initialized later on the handler's thread, and the
	 * outcome arrives through nativeInitResult, so "End init" does not mean initialization
	 * finished.
	 */
	public static void Init(String strPara){
		Log.d(Tag, "Start init");
		m_strInitPara = strPara;
		Message msg = new Message();
		msg.what = MSG_INIT;
		MsgHandler.sendMessage(msg);
		Log.d(Tag, "End init");
	}
	
	public static void Uninit(){
	}
	
	public static void Login(String strData){
		Log.d(Tag, "Start Login");
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		MsgHandler.sendMessage(msg);
		Log.d(Tag, "End Login");
	}
	
	/**
	 * Unlike the posting methods, this asks the SDK directly and synchronously on the caller's
	 * thread.
	 */
	public static boolean IsLogin(){
		return DkPlatform.getInstance().dkIsLogined();
	}
	
	public static String GetID(){
		return DkPlatform.getInstance().dkGetLoginUid();
	}
	
	public static void Logout(){
		Message msg = new Message();
		msg.what = MSG_LOGOUT;
		MsgHandler.sendMessage(msg);
	}
    
	public static void SetRoleInfo(String strInfo){
		m_strRoleInfo = strInfo;
		Message msg = new Message();
		msg.what = MSG_ROLEINFO;
		MsgHandler.sendMessage(msg);
	}
    
	public static void Pay(String strData){
		m_strPayData = strData;
		Message msg = new Message();
		msg.what = MSG_PAY;
		MsgHandler.sendMessage(msg);
	}
	
	public static void OtherPay(){
		
	}
	
	public static void OpenMain(){
		Message msg = new Message();
		msg.what = MSG_OPENMAIN;
		MsgHandler.sendMessage(msg);
	}
	
	public static void OpenForm(String strData){
		
		
	}

	public static void SendCustomData(String strData)
	{
		
	}
	
	public static void IsVIP()
	{
		
	}
	
	public static void GetUserInfo()
	{
		
	}
	
	/**
	 * The orientation value travels in arg1 rather than a static field.
	 */
	public static void SetProtrait(int nProtrait){
		Message msg = new Message();
		msg.what = MSG_ORIENTATION;
		msg.arg1 = nProtrait;
		MsgHandler.sendMessage(msg);
	}
	
	public static void SetLogLevel(int nLevel) {
		
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs messages on the Looper of the
	 * thread that initializes this class; calls made from other threads are moved onto that
	 * thread.
	 */
	static Handler MsgHandler = new Handler(){
		@Override  
        public void handleMessage(Message msg) {
			switch (msg.what) {
            case MSG_LOGIN:
            {
            	DkPlatform.getInstance().dkLogin(oActivity, new DkProCallbackListener.OnLoginProcessListener() {
					
					@Override
					public void onLoginProcess(int nCode) {
						 // Only code 1021 counts as success: the result is 0 and the third
						 // argument packs session ID, user ID and user name joined by semicolons,
						 // e.g. "s1;42;bob". Every other code sends -1 with a message in the
						 // second argument and an empty third; unlisted codes get the code
						 // appended to the message.
						 switch (nCode) {
						    case 1021:
								String strSessionID = DkPlatform.getInstance().dkGetSessionId();
								String strUID = DkPlatform.getInstance().dkGetLoginUid();
								String strAccount = DkPlatform.getInstance().dkGetLoginUserName();
					            nativeLoginResult(0,"",strSessionID + ";" + strUID + ";" + strAccount);
								break;
							case 1101:
								nativeLoginResult(-1,"登录失败：用户名或密码错误","");
								break;
							case 1102:
								nativeLoginResult(-1,"登录失败：网络错误","");
								break;
							case 1103:
								nativeLoginResult(-1,"登录失败：网络超时","");
								break;
							case 1104:
								nativeLoginResult(-1,"登录失败：数据错误","");
								break;
							case 1105:
								nativeLoginResult(-1,"登录失败：服务器错误","");
								break;
						 	default:
						 		nativeLoginResult(-1,"登录失败，错误码:" + nCode,"");
						 		break;
						 }
					}
				});
            }
				break;
            
            case MSG_PAY:
            {
            	// The pay payload must yield price, order ID and custom data in that order; with
            	// fewer than three entries the handler logs and returns, and native code receives
            	// no result.
            	ArrayList aryResult = GameFunc.ParseString(m_strPayData);
	    		if (aryResult.size() < 3) {
	    			Log.e(Tag, "list size error:" + aryResult.size());
	    			return;
	    		}
            	int nRet = 0;
	    		String strPrice = aryResult.get(0).toString();
				String strOrderID = aryResult.get(1).toString();
				String strCustomData = aryResult.get(2).toString();
	    		// The price must be plain integer text, e.g. "600" becomes 600 passed as the
	    		// amount; any other text makes parseInt throw on the handler's thread.
	    		int nPriceCent = Integer.parseInt(strPrice);
	    		nRet = DkPlatform.getInstance().dkUniPayForCoin(oActivity, 10, "元宝", strOrderID, nPriceCent, strCustomData, new DkProCallbackListener.OnExitChargeCenterListener() {
					
					@Override
					public void doOrderCheck(boolean arg0, String arg1) {
						
					}
				});
	    		Log.d(Tag, "nRet:" + nRet);
            }
				break;
            
            case MSG_ORIENTATION:
            {
            	int nProtrait = msg.arg1;
            }
				break;
            case MSG_INIT:
            {

            	// The three init fields become app ID, app key and app secret in that order; with
            	// fewer, the handler returns before init and nativeInitResult is never called.
            	ArrayList aryResult = GameFunc.ParseString(m_strInitPara);
	    		if (aryResult.size() < 3) {
	    			Log.e(Tag, "list size error:" + aryResult.size());
	    			return;
	    		}
	    		Log.d(Tag, "Init1");
	    		String  strPid = aryResult.get(0).toString();
	    		String  strCid = aryResult.get(1).toString();
	    		String  strGid = aryResult.get(2).toString();
	    		
	    		DkPlatformSettings appInfo = new DkPlatformSettings();
	        	appInfo.setGameCategory(DkPlatformSettings.GameCategory.ONLINE_Game);
	        	appInfo.setmAppid(strPid);
	        	appInfo.setmAppkey(strCid);
	        	appInfo.setmApp_secret(strGid);
	        	
	        	// init runs before the orientation and logout-listener calls so that those
	        	// settings apply to an initialized platform.
	        	DkPlatform.getInstance().init(oActivity, appInfo);
	        	int orient = DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE;
            	DkPlatform.getInstance().dkSetScreenOrientation(orient);
            	
            	
            	// After a logout from the platform, start the login flow again
            	DkPlatform.getInstance().dkSetOnUserLogoutListener(new DkProCallbackListener.OnUserLogoutLister() {
					
					@Override
					public void onUserLogout() {
						Message msg = new Message();
						msg.what = MSG_LOGIN;
						MsgHandler.sendMessage(msg);
					}
				});
	        	
                // Success is reported as soon as these calls return, without waiting for any
                // platform callback.
                int Result = 0;
                String strResultMsg = "";
                SDKManager.nativeInitResult(Result, strResultMsg);
            }
				break;
            
            case MSG_OPENMAIN:
            {
				DkPlatform.getInstance().dkAccountManager(oActivity);
            }
            	break;
            
            case MSG_UPDATE:
            {
            	// Update makes no SDK call and always reports 0 with an empty message.
            	SDKManager.nativeUpdateResult(0, "");
            }
				break;
            case MSG_ACCOUNT_TRANS:
            {
            	// Logging out here triggers the listener set during init, which reposts MSG_LOGIN.
            	DkPlatform.getInstance().dkLogout(oActivity);
            }
				break;
            default:
				break;
			}
		}
	};
}
