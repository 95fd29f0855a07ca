package com.zalrefen.mobile.share;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

final class DownloadThread extends Thread {	
	@Override 
	public void run(){
		String state = Environment.getExternalStorageState();
		boolean bInstall = false;
    	if(state.equals(Environment.MEDIA_MOUNTED))
    	{
    		InputStream is = null;
    		FileOutputStream fout = null;
    		URL url = null;
    		try {
    			url = new URL(UpdateManager.m_strApkURL);  			
    			try {
    				URLConnection urlconn = url.openConnection();
    				HttpURLConnection httpcon = (HttpURLConnection) urlconn;
    				httpcon.connect();
    				int length = (int) httpcon.getContentLength(); 
    				// 1: total download length
    				UpdateManager.SendMessage(1, length, 0);
    				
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
    				byte[]buf = new byte[1024*1024];
    				int nTempCount = 0;
    				while(true)
    				{
    					int nRead = is.read(buf);
    					if(nRead <= 0)
    					{
    						UpdateManager.SendMessage(2, nCount, 0);
    						bInstall = true;
    						break;
    					}
    					nCount += nRead;
    					nTempCount += nRead;
    					if(nTempCount >= 500*1024)
    					{
    						// 2: bytes downloaded so far
    						UpdateManager.SendMessage(2, nCount, 0);
    						nTempCount = 0;
    					}
    					fout.write(buf, 0, nRead);
    					if(UpdateManager.m_bCancalUpdate)
    						break;
					}
    			} 
    			catch (IOException e) {
    				e.printStackTrace();
    			}
    			finally {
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
    	
    	// 3: download stopped
    	UpdateManager.SendMessage(3, 0, 0);
    	
    	if(bInstall)
    	{
    		// 4: start install
    		UpdateManager.SendMessage(4, 0, 0);
    	}
    }
}
