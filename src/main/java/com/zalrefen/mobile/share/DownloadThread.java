/*
 * Downloads the APK at UpdateManager.m_strApkURL into /sdcard/<GetUpdateFileName()>/down/sdqxz.apk
 * and reports progress through UpdateManager.SendMessage. It sends MSG_PROC_MAX with the content
 * length, MSG_PROC_VALUE as bytes arrive, and MSG_PROC_CLOSE on every exit path. It sends
 * MSG_INSTALL only when the stream was read to its end. UpdateManager.m_bCancalUpdate is checked
 * after each write so the download can stop early.
 */
package com.zalrefen.mobile.share;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class DownloadThread extends Thread {	
	@Override 
	public void run(){
		String state = Environment.getExternalStorageState();
		boolean bInstall = false;
    	// If external storage is not mounted, nothing is downloaded, but the close message below
    	// is still sent.
    	if(state.equals(Environment.MEDIA_MOUNTED))
    	{
    		InputStream is = null;
    		FileOutputStream fout = null;
    		URL url = null;
    		try {
    			url = new URL(UpdateManager.m_strApkURL);  			
    			try {
    				HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
    				httpcon.connect();
    				// This is -1 when the server sends no length, and that value is passed on as
    				// the maximum unchanged.
    				int length = httpcon.getContentLength(); 
    				UpdateManager.SendMessage(UpdateManager.MSG_PROC_MAX, length, 0);
    				
    				is = httpcon.getInputStream();
    				String strDir = "/sdcard/";
    				strDir += UpdateManager.GetUpdateFileName() + "/down";
    				File dir = new File(strDir);  
    				if(!dir.exists()){
    					dir.mkdirs();
    				}
    				    				
    				File f = new File(strDir, "sdqxz.apk");
    				fout = new FileOutputStream(f);
    				int nCount = 0;
    				// A 1 MiB buffer; a single read may return fewer bytes than that.
    				byte[]buf = new byte[1024*1024];
    				int nTempCount = 0;
    				while(true)
    				{
    					int nRead = is.read(buf);
    					// read returns -1 at end of stream. This is the only place bInstall is
    					// set, so a cancel or an IOException never leads to an install message.
    					if(nRead <= 0)
    					{
    						UpdateManager.SendMessage(UpdateManager.MSG_PROC_VALUE, nCount, 0);
    						bInstall = true;
    						break;
    					}
    					nCount += nRead;
    					nTempCount += nRead;
    					// Progress is sent about every 500 KiB (512000 bytes), not on every read:
    					// with 300 KiB reads, the second read brings nTempCount to 600 KiB, so the
    					// total is sent and the counter resets.
    					if(nTempCount >= 500*1024)
    					{
    						UpdateManager.SendMessage(UpdateManager.MSG_PROC_VALUE, nCount, 0);
    						nTempCount = 0;
    					}
    					fout.write(buf, 0, nRead);
    					// Checked after the write, so the chunk just read is already in the file
    					// when the cancel takes effect.
    					if(UpdateManager.m_bCancalUpdate)
    						break;
					}
    			} 
    			catch (IOException e) {
    				e.printStackTrace();
    			}
    			finally {
    				// fout is closed before is; either one is still null if its open never
    				// happened.
    				try {
    					if(fout != null)
    						fout.close();
    					if(is != null)
    						is.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    		catch (MalformedURLException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	// Sent whether the download finished, was cancelled or failed.
    	UpdateManager.SendMessage(UpdateManager.MSG_PROC_CLOSE, 0, 0);
    	
    	if(bInstall)
    	{
    		UpdateManager.SendMessage(UpdateManager.MSG_INSTALL, 0, 0);
    	}
    }
}
