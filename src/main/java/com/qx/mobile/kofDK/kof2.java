/*
 * Hosts the cocos2d-x game: it loads the native library, builds a frame layout that holds a text
 * field and a GLES 2.0 surface, and exposes static methods that other code can call. The request
 * methods put their arguments in static fields or in msg.obj, then post a numbered message to
 * m_oHandler, so the work runs on the main thread that created that handler. m_oActivity and
 * m_oHandler are set only after onCreate passes the GLES 2.0 check. Every static method that uses
 * them depends on that having happened first.
 */
package com.qx.mobile.kofDK;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalrefen.mobile.share.Normal;
import com.zalrefen.mobile.share.SDKManager;
import com.zalrefen.mobile.share.UpdateManager;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class kof2 extends Cocos2dxActivity {

	/**
	 * Message codes for m_oHandler; each request method below puts one of these in msg.what.
	 */
	private static final int MSG_PENGLAI_INIT = 1;
	private static final int MSG_PENGLAI_CHARGE = 2;
	private static final int MSG_PENGLAI_SET_SVR_ID = 3;
	private static final int MSG_PENGLAI_SET_ROLE_ID = 4;
	private static final int MSG_PENGLAI_LOGOUT = 5;
	private static final int MSG_PENGLAI_LOGIN = 6;
	private static final int MSG_OPEN_ALIPAY = 7;
	private static final int MSG_CHARGE = 8;
	private static final int MSG_CHECK_ALIPAY = 9;
	private static final int MSG_CALL_PHONE = 10;

	// 不是第一次初始化
	// false是第一次初始化
	public static boolean m_bNotInit = true;
	public static Cocos2dxActivity m_oActivity;
	public static Handler m_oHandler;

	/**
	 * Charge fills these three just before it posts MSG_CHARGE, so they are read later; a second
	 * Charge call before the first message is handled overwrites all three.
	 */
	public static String m_strOrderID = "";
	public static String m_strCallbackUrl = "";
	public static int m_nPrice = 0;
	public static ProgressDialog m_pProgress = null;
	public static String m_strPhoneNumber = "";
	
	static {
        // Loaded in the static initializer so the native methods below are bound before any
        // instance exists; if the library is missing, loading this class fails.
        System.loadLibrary("sdqxz");
    }
	
	@TargetApi(9)
	private void ClearPermit(){
		// Build.VERSION.SDK is the API level as a string; StrictMode exists only above level 8,
		// and permitAll lifts checks such as network or disk access on the main thread.
		if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue()>8)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}			
	}

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // Runs before the rest of setup, so main-thread network work done later is not stopped by
        // the default thread policy.
        ClearPermit();
        
        //set up sdk manager.
        SDKManager.SetActivity(this);
        // The share helpers keep this activity in static fields; every method in Normal
        // dereferences it, so this must run before any of them.
        Normal.SetActivity(this);
        UpdateManager.SetActivity(this);

        
        // Without GLES 2.0 the activity finishes, and neither m_oActivity nor m_oHandler is ever
        // assigned.
        if (detectOpenGLES20()) {
            // get the packageName,it's used to set the resource path
        	
            String packageName = getApplication().getPackageName();
            super.setPackageName(packageName);

            // FrameLayout
            
            ViewGroup.LayoutParams framelayout_params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                		ViewGroup.LayoutParams.FILL_PARENT);
            
            FrameLayout framelayout = new FrameLayout(this);
            
            framelayout.setLayoutParams(framelayout_params);
            
            // Cocos2dxEditText layout
            ViewGroup.LayoutParams edittext_layout_params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                		ViewGroup.LayoutParams.WRAP_CONTENT);
            
            Cocos2dxEditText edittext = new Cocos2dxEditText(this);
            
            edittext.setLayoutParams(edittext_layout_params);

            // ...add to FrameLayout
            framelayout.addView(edittext);
            
            // Cocos2dxGLSurfaceView
            mGLView = new Cocos2dxGLSurfaceView(this);
            
            // Added after the text field, so the frame layout draws the GL view on top of it.
            framelayout.addView(mGLView);
            
            // Requests an ES 2 context, the same version that detectOpenGLES20 checked for.
            mGLView.setEGLContextClientVersion(2);
            mGLView.setCocos2dxRenderer(new Cocos2dxRenderer());
            mGLView.setTextField(edittext);
            
            // Keeps the screen on only while this window is visible.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            setContentView(framelayout);

            m_oActivity = this;
            // Created here on the main thread, so it binds to the main looper and every posted
            // request is handled there.
            m_oHandler = new PenglaiHandler(this);
        } else {
            Log.d("activity", "don't support gles2.0");
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
    }

    private boolean detectOpenGLES20() {
        ActivityManager am =
            (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        
        // reqGlEsVersion keeps the major version in the high 16 bits and the minor in the low 16,
        // so 0x20000 means 2.0; a device that reports 0x30000 passes, and one that reports 0x10001
        // fails.
        return (info.reqGlEsVersion >= 0x20000);
    }
 
    /**
     * Bound to the library loaded in the static block above.
     */
    private static native void nativePenglaiLoginSuccess(String strSessionID, int nUserID);
    private static native void nativeHasAlipay(boolean bAlipay);
    private static native void nativeAlipayResult(String strOrderID, int nResult);
      
    private static void PenglaiInit()
    {
    	Message msg = new Message();
    	msg.what = MSG_PENGLAI_INIT;
    	m_oHandler.sendMessage(msg);
    }

    private static void PenglaiLogin()
    {
    	Message msg = new Message();
    	msg.what = MSG_PENGLAI_LOGIN;
    	m_oHandler.sendMessage(msg);
    }
    
    /**
     * The payload travels in msg.obj rather than in a static field, so each queued message keeps
     * its own value.
     */
    private static void PenglaiCharge(String strCustomData)
    {
    	System.out.println("CustomData:" + strCustomData);
    	Message msg = new Message();
    	msg.what = MSG_PENGLAI_CHARGE;
    	msg.obj = strCustomData;
    	m_oHandler.sendMessage(msg);
    }
    
    private static void PenglaiSetServerID(String strServerID)
    {
    	System.out.println("strServerID:" + strServerID);
    	Message msg = new Message();
    	msg.what = MSG_PENGLAI_SET_SVR_ID;
    	msg.obj = strServerID;
    	m_oHandler.sendMessage(msg);
    }
    
    private static void PenglaiSetRoleID(String strRoleID)
    {
    	System.out.println("strRoleID:" + strRoleID);
    	Message msg = new Message();
    	msg.what = MSG_PENGLAI_SET_ROLE_ID;
    	msg.obj = strRoleID;
    	m_oHandler.sendMessage(msg);
    }
    
    private static void PenglaiLogout()
    {
    	
    }
    
    private static boolean PenglaiIsLogin()
    {
    	return false;
    }
    
    private static String PenglaiGetSessionID()
    {
    	return "";
    }
    
    /**
     * Posts MSG_CHECK_ALIPAY and returns false at once, without waiting for the message to be
     * handled.
     */
    private static boolean IsAlipayExist()
    {
    	Message msg = new Message();
    	msg.what = MSG_CHECK_ALIPAY;
    	m_oHandler.sendMessage(msg);
    	return false;
    }
    
    /**
     * Returns true as soon as the message is queued, not when it is handled.
     */
    private static boolean OpenAlipay()
    {
    	Message msg = new Message();
    	msg.what = MSG_OPEN_ALIPAY;
    	m_oHandler.sendMessage(msg);
    	return true;
    }
    
    private static void Charge(String strOrderID, String strCallbackUrl, int nPrice)
    {
    	// The message carries only its code, so the handler can get the order data only from these
    	// statics.
    	m_strOrderID = strOrderID;
    	m_strCallbackUrl = strCallbackUrl;
    	m_nPrice = nPrice;
    	Message msg = new Message();
    	msg.what = MSG_CHARGE;
    	m_oHandler.sendMessage(msg);
    }
    
    private static void CallPhone(String strPhoneNumber)
    {
    	// Same pattern as Charge: if CallPhone runs twice before the message is handled, only the
    	// second number remains.
    	m_strPhoneNumber = strPhoneNumber;
    	Message msg = new Message();
    	msg.what = MSG_CALL_PHONE;
    	m_oHandler.sendMessage(msg);
    }
    
    private static boolean IsConnectOK()
    {
        // Uses m_oActivity, so this throws NullPointerException if onCreate never reached the GLES
        // branch.
        ConnectivityManager cm = (ConnectivityManager) m_oActivity.getSystemService(Context.CONNECTIVITY_SERVICE); 
        if (cm == null)
        	return false;
        NetworkInfo[] info = cm.getAllNetworkInfo(); 
        if (info != null) {  
            for (int i = 0; i < info.length; i++) {  
                // Returns true at the first network in CONNECTED state; a null or empty array
                // falls through to false.
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {  
                    return true; 
                }  
            }  
        }   
        return false;
    }

    public static String HuiyouGetDeviceID()
    {
    	TelephonyManager tm = (TelephonyManager) m_oActivity.getSystemService(Context.TELEPHONY_SERVICE);
    	// getDeviceId needs the READ_PHONE_STATE permission and can return null, for example on a
    	// device without telephony.
    	return tm.getDeviceId();
    }
    
    public static String HuiyouGetSystemVer()
    {
    	// Joins brand, model and release with '|': brand "b", model "m" and release "4.4" give
    	// "b|m|4.4". Unlike Normal's version, it adds no connection type.
    	return android.os.Build.BRAND + "|" + android.os.Build.MODEL + "|" + android.os.Build.VERSION.RELEASE;
    }
    
    static class PenglaiHandler extends Handler {
        /**
         * Held weakly so that a pending message does not keep a finished activity alive; get() can
         * therefore return null.
         */
        WeakReference<Cocos2dxActivity> mActivity;
        PenglaiHandler(Cocos2dxActivity activity) {
        	mActivity = new WeakReference<Cocos2dxActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	Cocos2dxActivity theActivity = mActivity.get();
        	switch (msg.what) {
        		
        	}
        }
    }
        
     private static Handler mHandler = new Handler(){  
        public void handleMessage(Message msg) {  
        	String strOrderID = (String)msg.obj;
            switch(msg.what)
            {            	      
            }
        }
    };
}
