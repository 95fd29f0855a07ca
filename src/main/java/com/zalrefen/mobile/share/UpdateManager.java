/*
 * Checks a remote XML config for a newer app build and walks the user through downloading and
 * installing it. CheckUpdate posts MSG_CHECK_UPDATE to m_ProcHandler. The handler runs IsUpdate on
 * a worker thread and, back on its own thread, either calls nativeNoNewVersion or shows the notice
 * dialog. The notice dialog leads to the progress dialog, which starts DownloadThread; progress,
 * close and install steps come back as messages through SendMessage. m_bForceUpdate, m_strApkURL
 * and m_oProcDlg are shared across these steps, and SetActivity must come first because every
 * dialog and asset read uses oActivity.
 */
package com.zalrefen.mobile.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateManager {
	private static String Tag = "UpdateManager";
	private static Activity oActivity = null;
	public static void SetActivity(Activity activity){
		oActivity = activity;
	}
	
	public static native void nativeNoNewVersion();
	/**
	 * Builds the package key from the bundled local.xml: root children distribute1 "a" and
	 * distribute2 "b" give "sdqxz_a_b". A missing element leaves its part empty ("sdqxz__b"), and
	 * an I/O or parse failure returns the empty string. The same key selects the config entry in
	 * IsUpdate and names the download folder in MSG_INSTALL.
	 */
	public static String GetUpdateFileName() {
		String strRet = "";
		InputStream is= null;
		try {
			is= oActivity.getAssets().open("local.xml");
			DocumentBuilderFactory fac=DocumentBuilderFactory.newInstance();
			try {
				DocumentBuilder b= fac.newDocumentBuilder();
				try {
					Document doc= b.parse(is);
					Node root= doc.getDocumentElement();
					NodeList list= root.getChildNodes();
					String strDis1 = "";
					String strDis2 = "";
					for(int i= 0; i< list.getLength(); i++) {
						Node node= list.item(i);
						if(node.getNodeType() == Node.ELEMENT_NODE) {
							if ("distribute1".equals(node.getNodeName())) {
								strDis1 = node.getFirstChild().getNodeValue();
							} else if ("distribute2".equals(node.getNodeName())) {
								strDis2 = node.getFirstChild().getNodeValue();
							}
						}
					}
					strRet = "sdqxz_" + strDis1 + "_" + strDis2;
				} catch (SAXException e) {
					e.printStackTrace();
				}					
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// Closing in finally releases the asset stream on success and on every caught failure.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return strRet;
	}
	/**
	 * Set by IsUpdate and never cleared in this class; it chooses between the exit-game and skip
	 * buttons in both dialogs.
	 */
	private static boolean m_bForceUpdate = false;
	/**
	 * Set whenever the user leaves the progress dialog through its button.
	 */
	public static boolean m_bCancalUpdate = false;
	// Reads the remote update config and decides whether a newer (and possibly forced) version exists
	private static boolean IsUpdate(){
		boolean bRet = false;
		URL url;
		try {
			url = new URL(m_strUrl);
			String strFileName = GetUpdateFileName();
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				DocumentBuilderFactory fac=DocumentBuilderFactory.newInstance();
				try {
					// The remote document is parsed with DOCTYPE declarations rejected and entity
					// expansion off; if the parser lacks that feature, the exception is logged and
					// parsing continues.
					fac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
				fac.setExpandEntityReferences(false);
				try {
					DocumentBuilder b= fac.newDocumentBuilder();
					try {
						Document doc= b.parse(is);
						Node root= doc.getDocumentElement();
						NodeList list= root.getChildNodes();
						ArrayList arrList = new ArrayList();
						String strCurVer = "";
						String strForce = "";
						for(int i= 0; i< list.getLength(); i++)
						{
							Node node= list.item(i);
							if(node.getNodeType() == Node.ELEMENT_NODE)
							{
								// Only the first config_package element is read, and inside it
								// only the first child named by the local key; the breaks stop
								// both scans there. Reading url also stores the download address
								// in m_strApkURL.
								if ("config_package".equals(node.getNodeName())) {
									NodeList listTemp= node.getChildNodes();
									for ( int m = 0; m < listTemp.getLength(); ++m) {
										Node temp = listTemp.item(m);
										if(temp.getNodeType() == Node.ELEMENT_NODE) {
											if (strFileName.equals(temp.getNodeName())) {
												NodeList listChild= temp.getChildNodes();
												for ( int j = 0; j < listChild.getLength(); ++j) {
													Node nodeChild = listChild.item(j);
													if (nodeChild.getNodeType() == Node.ELEMENT_NODE) {
														if ("version".equals(nodeChild.getNodeName())) {
															strCurVer = nodeChild.getFirstChild().getNodeValue();
															Log.d(Tag, "strCurVer:" + strCurVer);
														} else if ("force".equals(nodeChild.getNodeName())) {
															strForce = nodeChild.getFirstChild().getNodeValue();
															Log.d(Tag, "strForce:" + strForce);
														} else if ("old_version".equals(nodeChild.getNodeName())) {
															arrList.add(nodeChild.getFirstChild().getNodeValue());
														} else if ("url".equals(nodeChild.getNodeName())) {
															m_strApkURL = nodeChild.getFirstChild().getNodeValue();
														}
													}
												}
												break;
											}
										}
									}
									break;
								}
							}
						}
						int nVer = Normal.GetVerCode();
						// Missing version or force text counts as "0", so a config without a
						// matching entry yields nCurVer 0 and no update.
						if (strCurVer.length() == 0) {
							strCurVer = "0";
						}
						if (strForce.length() == 0) {
							strForce = "0";
						}
						int nCurVer = Integer.parseInt(strCurVer);
						Log.d(Tag, "nVer:" + nVer + ", nCurVer:" + nCurVer);
						// An update exists only if the server version is higher. It is forced when
						// force is non-zero or any old_version exceeds the installed code:
						// installed 5, version 7, force 0, old_versions 3 and 6 gives forced,
						// because 6 > 5.
						if(nVer < nCurVer) {
							bRet = true;
							int nForce = Integer.parseInt(strForce);
							if (nForce != 0) {
								m_bForceUpdate = true;
							} else {
								for ( int i = 0; i < arrList.size(); ++i) {
									int nOldVer = Integer.parseInt(arrList.get(i).toString());
									if (nOldVer > nVer) {
										m_bForceUpdate = true;
										break;
									}
								}
							}
						}
						
					} catch (SAXException e) {
						e.printStackTrace();
					}					
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}  
		
		return bRet;
	}
	/**
	 * m_strApkURL is filled by IsUpdate; m_strUrl is the config address, copied from
	 * m_strUpdatePara when the check runs.
	 */
	public static String m_strApkURL = "";
	public static String m_strUpdatePara = "";
	public static String m_strUrl = "";
	private static ProgressDialog m_oProcDlg; 
	/**
	 * Message codes for m_ProcHandler; progress values travel in arg1.
	 */
	public static final int MSG_PROC_MAX = 1;
	public static final int MSG_PROC_VALUE = 2;
	public static final int MSG_PROC_CLOSE = 3;
	public static final int MSG_INSTALL = 4;
	public static final int MSG_CHECK_UPDATE = 5;
	/**
	 * The dialog starts at 0 of 100 until MSG_PROC_MAX resets the maximum, and it can't be
	 * dismissed by back or outside touches, so its single button is the only way out. When forced,
	 * that button ends the process; otherwise it sets m_bCancalUpdate and reports no new version
	 * so the game can continue. The download thread is started only after the dialog is shown.
	 */
	private static void ShowDownloadDlg() {
		m_oProcDlg=new ProgressDialog(oActivity);        
		m_oProcDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_oProcDlg.setMessage("正在下载..");
		m_oProcDlg.setTitle("更新");
		m_oProcDlg.setCancelable(false);
		m_oProcDlg.setCanceledOnTouchOutside(false);
		m_oProcDlg.setProgress(0);
		m_oProcDlg.setMax(100);
		if(m_bForceUpdate){
			m_oProcDlg.setButton(ProgressDialog.BUTTON_POSITIVE, "退出游戏", new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	m_oProcDlg.dismiss();
	            	m_bCancalUpdate = true;
					Cocos2dxActivity.terminateProcess();
	            }
	        });
		} else {
			m_oProcDlg.setButton(ProgressDialog.BUTTON_POSITIVE, "取消更新", new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	m_oProcDlg.dismiss();
	            	m_bCancalUpdate = true;
	            	nativeNoNewVersion();
	            }
	        });
		}
		
		m_oProcDlg.show();
		DownloadThread thread=new DownloadThread();  
		thread.start();
	}
	/**
	 * Non-cancelable, so the user must pick a button. Accept opens the download dialog; the other
	 * button ends the process when the update is forced and otherwise reports no new version.
	 */
	private static void ShowNoticeDlg() {
		AlertDialog.Builder msgDownload=new AlertDialog.Builder(oActivity);
		msgDownload.setTitle("更新");
		msgDownload.setCancelable(false);
		msgDownload.setMessage("检测到新版本，是否现在更新?");
		msgDownload.setPositiveButton("立即更新",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ShowDownloadDlg();
			}
		});
		if(m_bForceUpdate){
			msgDownload.setNegativeButton("退出游戏",new DialogInterface.OnClickListener()
			 {
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	dialog.dismiss();
					Cocos2dxActivity.terminateProcess();
			    }
			 });
		} else {
			msgDownload.setNegativeButton("稍后更新",new DialogInterface.OnClickListener()
			 {
			    public void onClick(DialogInterface dialog, int which)
			    {
			    	dialog.dismiss();
			    	nativeNoNewVersion();
			    }
			 });
		}
		
		Dialog dlg=msgDownload.create();
		dlg.show(); 
	}
	/**
	 * Built with the no-argument constructor, so messages run on the Looper of the thread that
	 * initializes this class, which must be one that may show dialogs. PROC messages assume
	 * ShowDownloadDlg has already created m_oProcDlg.
	 */
	public static Handler m_ProcHandler = new Handler() {
		  public void handleMessage(Message msg)
		  {
			  switch (msg.what) {
		  	case MSG_PROC_MAX:
		  	{
		  		int nMax = msg.arg1;
		  		m_oProcDlg.setMax(nMax);
		  	}
		  		break;
		  		
		  	case MSG_PROC_VALUE:
		  	{
		  		int nValue = msg.arg1;
		  		Log.d(Tag, "setProgress:" + nValue);
		  		m_oProcDlg.setProgress(nValue);
		  	}
		  		break;
		  	
		  	case MSG_INSTALL:
		  	{
		  		// For key "sdqxz_a_b", the APK is expected at /sdcard/sdqxz_a_b/down/sdqxz.apk.
		  		String strPath = "/sdcard/";
		  		strPath += GetUpdateFileName();
		  		strPath += "/down";
		  		File filePath = new File(strPath, "sdqxz.apk");
		  		// With no downloaded file, native code is told there is no new version instead of
		  		// launching the installer.
		  		if (!filePath.exists()) {
					nativeNoNewVersion();
					return;
				}
				Log.d(Tag, "file://"+ filePath.toString());
				Intent i = new Intent(Intent.ACTION_VIEW);  
                i.setDataAndType(Uri.parse("file://"+ filePath.toString()),  "application/vnd.android.package-archive");  
                oActivity.startActivity(i);
		  	}
		  		break;
		  	case MSG_PROC_CLOSE:
		  	{
		  		m_oProcDlg.dismiss();
		  	}
		  		break;
		  	
		  	case MSG_CHECK_UPDATE:
		  	{
		  		// The update parameter is the config URL that IsUpdate fetches.
		  		m_strUrl = m_strUpdatePara;
		  		// the config is read off the UI thread; the answer comes back to it
		  		new Thread() {
		  			public void run() {
		  				final boolean bUpdate = IsUpdate();
		  				// Posting back to m_ProcHandler runs the native call or dialog on the
		  				// handler's thread rather than the worker.
		  				m_ProcHandler.post(new Runnable() {
		  					public void run() {
		  						if (!bUpdate) {
		  							nativeNoNewVersion();
		  						} else {
		  							ShowNoticeDlg();
		  						}
		  					}
		  				});
		  			}
		  		}.start();
		  	}
		  		break;
		  	}
		  }
	};
	/**
	 * Entry point for the whole update flow; it only stores the URL and queues the check.
	 */
	public static void CheckUpdate(String strPara){
		m_strUpdatePara = strPara;
		SendMessage(MSG_CHECK_UPDATE, 0, 0);
	}
	/**
	 * Builds a fresh Message on each call so it can be used from any thread, including the
	 * download worker, to drive the dialogs.
	 */
	public static void SendMessage(int nMsg,int nArg1,int nArg2){
		Message msg = new Message();
		msg.what = nMsg;
		msg.arg1 = nArg1;
		msg.arg2 = nArg2;
		m_ProcHandler.sendMessage(msg);
	}
}
