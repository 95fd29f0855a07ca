/*
 * Splits a string on ';' into an ArrayList and skips empty pieces, so "a;;b;" gives ["a", "b"] and
 * "" gives an empty list; a null argument throws NullPointerException.
 */
package com.zalrefen.mobile.share;

import android.util.Log;

import java.util.ArrayList;

public class GameFunc {
	private static String Tag = "GameFunc"; 
	static public ArrayList ParseString(String strData){
		Log.d(Tag, "ParseString enter");
		
		int nPrev = 0;
		int n = 0;
		ArrayList list = new ArrayList();
		
		Log.d(Tag, "ParseString 2");
    	while(true){
    		Log.d(Tag, "ParseString 2-1:" + n);
    		nPrev = n;
    		n = strData.indexOf(";", n);
    		// With no separator left, the text after the last ';' is the final piece; if the
    		// string ended with ';', nPrev equals the length and nothing is added.
    		if(-1 == n){
    			Log.d(Tag, "ParseString 2-2:" + n);
    			// find the last param
    			if(nPrev < strData.length()){
    				// add to the list
    				list.add(strData.substring(nPrev));
    			}
    			break;
    		}
    			
    		Log.d(Tag, "nPrev:" + nPrev + "n:" + n);
    		
    		// Equal indexes mean a leading ';' or two adjacent ones, and neither produces an
    		// entry.
    		if(nPrev < n){
    			// add to the list
    			list.add(strData.substring(nPrev, n));
    		}
    		
    		// skip past the ';'
    		n += 1;
    	}
    	
    	Log.d(Tag, "ParseString 3");
    	
    	return list;
	}
}
