/*
 * Holds the result of a content-key acquisition response in static fields shared by the whole
 * process. fromResponse parses the outer XML for status, cipher data, dates and error code. When
 * the status is 0, fromChiperdata decrypts the Base64 cipher data with the common XML IV and key,
 * then reads ContentsKey and ContentsIv from the result. geneUserdata decrypts those two values
 * with the user IV and key read from Const. Those are the values ContentsDRMUserData.geneUserdata
 * writes through setCommonUserIV and setCommonUserKey, so that step must run first. The results
 * are stored back into Const, and the date checks compare stored epoch seconds with the clock.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;

import jp.co.yahoo.android.common.Base64;
import jp.norvemex.sysalor.comicviewer.util.Const;
import jp.norvemex.sysalor.comicviewer.util.Utility;

import org.xmlpull.v1.XmlPullParser;

public class ContentsDRMData {
		/**
		 * Starts at 0, the value that triggers decryption; each response overwrites it only if it
		 * carries a ResponseStatus tag.
		 */
		private static int mResponseStatus;
		private static String mCipherData;
		private static String mContentsKey;
		private static String mContentsiv;
		/**
		 * Epoch seconds, compared with System.currentTimeMillis()/1000 in isAvailableData.
		 */
		private static long   mAvailableData;
		/**
		 * Epoch seconds, used by both acquisition-date checks.
		 */
		private static long   mAcquisitionDate;
		/**
		 * Holds the server ErrorCode text, or E1406 when parsing or decryption fails here.
		 */
		private static String mErrorData;

		/**
		 * Needs mContentsiv and mContentsKey already set, from the XML or from
		 * setContentsKeywitoutXml. The IV is handled first, then the key; each is Base64-decoded,
		 * passed through Utility.cryptAes with the user IV and key, and stored as a UTF-8 string.
		 */
		public static void geneUserdata() throws Exception{
		     byte[] iv  = Const.getCommonUserIV();
		     byte[] key = Const.getCommonUserKey();
		     byte[] dic = Base64.decode(mContentsiv);
		    byte[] civ = Utility.cryptAes(false, iv, key, dic);
		String ivstr = new String(civ, "UTF-8");
			    Const.setCOMMON_ContentsIV(ivstr);
		        
			    dic = Base64.decode(mContentsKey);
			    byte[] ckey = Utility.cryptAes(false, iv, key, dic);
			    String keystr = new String(ckey, "UTF-8");
			    Const.setCOMMON_ContentsKEY(keystr);
		}                
		/**
		 * Decrypts the cipher data into an XML fragment, extracts the key and IV from it, then
		 * derives the stored values.
		 */
		public static void fromChiperdata() throws Exception{
		    XmlPullParser parser = Xml.newPullParser();
		    try {
		        byte[] b= Base64.decode(mCipherData);
		        byte[] xmlBytes;
		        
		        xmlBytes = Utility.cryptAes(false, Const.getCommonXmlIV(), Const.getCommonXmlKey(), b);
		        String xmlstring = new String(xmlBytes, "UTF-8");
		
		        
		        //構文解析
		        parser.setInput(new StringReader("<CipherData>" + xmlstring + "</CipherData>"));
		        
		        // Parsing must come before geneUserdata, which reads the key and IV this step
		        // sets.
		        ContentsDRMData.fromResponseChiperdata(parser);
		        ContentsDRMData.geneUserdata();
		    } 
		    catch (Exception e) {
		        throw e;
		        
		    }
		
		   
		}
		 
	 	    /**
	 	     * Takes the key and IV directly, skipping both XML layers. On any failure it records
	 	     * E1406 and rethrows.
	 	     */
	 	    public static void setContentsKeywitoutXml( String contentskey,String contentsiv) throws Exception { 

				    try {
				    	  ContentsDRMData.setmContentsKey(contentskey); 
				    	  ContentsDRMData.setmContentsiv(contentsiv); 
				    	  ContentsDRMData.geneUserdata();
					} catch (Exception e) {
						ContentsDRMData.setmErrorData("E1406");
			            throw e;
					}

		    }
		    

		 
		    /**
		     * Scans the whole fragment and matches tag names case-insensitively. A repeated tag
		     * overwrites the earlier value, and a missing tag leaves the previous static value in
		     * place.
		     */
		    private static void fromResponseChiperdata(XmlPullParser parser) throws Exception{
		        int type;
		        String tag;

		        try {
		            for (type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
		                    .next()) {
		                switch (type) {
		                case XmlPullParser.START_DOCUMENT:
		                    break;
		
		                case XmlPullParser.START_TAG:
		                    tag = parser.getName();
		
		                    if (tag.equalsIgnoreCase("ContentsKey")) {
		                    	ContentsDRMData.setmContentsKey(ModelBase.getNextString(parser)); 
		                    }
		                    else if (tag.equalsIgnoreCase("ContentsIv")) {
		                    	ContentsDRMData.setmContentsiv(ModelBase.getNextString(parser)); 
		                    }
		                   break;
		                }
		            }
		        } catch (Exception e) {
		            throw e;
		        }
		        
		        
		    }
		
		    
		 	    /**
		 	     * Callers read the results through the static getters. Any failure, including a
		 	     * bad date number or a failed decryption, records E1406 and rethrows.
		 	     */
		 	    public static ContentsDRMData fromResponse( String response) throws Exception { 
		
		        XmlPullParser parser = Xml.newPullParser();
		
		        try {
		            parser.setInput(new StringReader(response));
		            ContentsDRMData.fromResponse(parser);
		            // Cipher data is decrypted only for status 0; any other status leaves the key
		            // and IV as they were.
		            if(ContentsDRMData.getmResponseStatus() == 0){
		                ContentsDRMData.fromChiperdata();
		            }
		        } catch (Exception e) {
		                ContentsDRMData.setmErrorData("E1406");
		                throw e;
		        }
		
		        return null;
		    }
		 
		    /**
		     * Values are recorded only after a ContentKeyAcquisition start tag has been seen; tags
		     * before it are ignored. The returned object serves only as that marker and carries no
		     * data.
		     */
		    private static ContentsDRMData fromResponse(XmlPullParser parser) throws Exception {
		        ContentsDRMData current = null;
		        int type;
		        String tag;
		
		        try {
		            for (type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
		                    .next()) {
		                switch (type) {
		                case XmlPullParser.START_DOCUMENT:
		                    break;
		
		                case XmlPullParser.START_TAG:
		                    tag = parser.getName();
		
		                    if (tag.equalsIgnoreCase("ContentKeyAcquisition")) {
		                    	current = new ContentsDRMData();
		                    }
		                    
		                    else {
		                        if (current != null) {
		                            if (tag.equalsIgnoreCase("ResponseStatus")) {
		                            	ContentsDRMData.setmResponseStatus(ModelBase.getNextInt(parser,
		                                        0));
		                            }
		                            else if (tag.equalsIgnoreCase("CipherData")) {
		                            	ContentsDRMData.setmCipherData(ModelBase.getNextString(parser));
		                            }
		                            else if (tag.equalsIgnoreCase("AvailableDate")) {
		                            	// Long.parseLong throws NumberFormatException on
		                            	// non-numeric text; the caller turns that into E1406.
		                            	ContentsDRMData.setmAvailableData(Long.parseLong(ModelBase.getNextString(parser)));    
		                            }
		                            else if (tag.equalsIgnoreCase("AcquisitionDate")) {
		                            	ContentsDRMData.setmAcquisitionDate(Long.parseLong(ModelBase.getNextString(parser)));
		                            }
		                            
		                            else if (tag.equalsIgnoreCase("ErrorCode")) {
		                            	ContentsDRMData.setmErrorData(ModelBase.getNextString(parser));
		                            }
		                        }
		
		                    }
		
		                    break;
		                }
		            }
		        } catch (Exception e) {
		            throw e;
		            
		        }
		        return current;
		    }
		    /**
		     * Uses a strict comparison: with acquisition 1,000,000 the limit is 1,604,800, so it
		     * is false at 1,604,800 and true at 1,604,801.
		     */
		    public static boolean isAcquisitionDate(){
		        long unixdate = System.currentTimeMillis() / 1000;
		        // acquisition date plus seven days, in seconds
		        long temp = ContentsDRMData.getmAcquisitionDate()+ 604800L;
		        if(unixdate > temp){
		        	Log.d("RMCBookViewerforAndroid" ,"isAcquisitionDate() unixdate > temp(7) : " + unixdate + " > " + temp + "(" + ContentsDRMData.getmAcquisitionDate() + ")");
		            return true;
		        }else{
		        	Log.d("RMCBookViewerforAndroid" ,"isAcquisitionDate() unixdate < temp(7) : " + unixdate + " < " + temp + "(" + ContentsDRMData.getmAcquisitionDate() + ")");
		            return false;
		        }
		    }
		    /**
		     * Compares in 600-second buckets, true when the current bucket is at or after the
		     * acquisition bucket. For example, acquisition 1,200,599 and now 1,200,000 both give
		     * bucket 2000, so this is true even 599 seconds early.
		     */
		    public static boolean isAcquisitionDate_normal(){
		        long unixdate = System.currentTimeMillis() / 1000/600;
		        long temp = ContentsDRMData.getmAcquisitionDate() / 600;
		        if(unixdate >= temp){
		        	Log.d("RMCBookViewerforAndroid" ,"isAcquisitionDate() unixdate > temp(normal) : " + unixdate + " >= " + temp + "(" + ContentsDRMData.getmAcquisitionDate() + ")");
		            return true;
		        }else{
		        	Log.d("RMCBookViewerforAndroid" ,"isAcquisitionDate() unixdate < temp(normal) : " + unixdate + " < " + temp + "(" + ContentsDRMData.getmAcquisitionDate() + ")");
		            return false;
		        }
		    }
		    
		    /**
		     * True only while now is strictly before mAvailableData: with 5000 it is true at 4999
		     * and false at 5000.
		     */
		    public static boolean isAvailableData(){
		        long unixdate = System.currentTimeMillis() / 1000;
		        if(unixdate >= ContentsDRMData.mAvailableData){
		        	Log.d("RMCBookViewerforAndroid" ,"isAvailableData() unixdate >= ContentsDRMData.mAvailableData : " + unixdate + " >= " + ContentsDRMData.mAvailableData);
		            return false;
		        }else{
		        	Log.d("RMCBookViewerforAndroid" ,"isAvailableData() unixdate < ContentsDRMData.mAvailableData : " + unixdate + " < " + ContentsDRMData.mAvailableData);
		            return true;
		        }
		    }
		    
		    public static int getmResponseStatus() {
		        return mResponseStatus;
		    }
		
		    public static void setmResponseStatus(int mResponseStatus) {
		    	ContentsDRMData.mResponseStatus = mResponseStatus;
		    }
		
		    public static String getmCipherData() {
		        return mCipherData;
		    }
		
		    public static void setmCipherData(String mCipherData) {
		    	ContentsDRMData.mCipherData = mCipherData;
		    }
			public static String getmContentsKey() {
				return mContentsKey;
			}
			public static void setmContentsKey(String mContentsKey) {
				ContentsDRMData.mContentsKey = mContentsKey;
			}
			public static String getmContentsiv() {
				return mContentsiv;
			}
			public static void setmContentsiv(String mContentsiv) {
				ContentsDRMData.mContentsiv = mContentsiv;
			}
			public static long getmAvailableData() {
				return mAvailableData;
			}
			public static void setmAvailableData(long mAvailableData) {
				ContentsDRMData.mAvailableData = mAvailableData;
			}
			public static long getmAcquisitionDate() {
				return mAcquisitionDate;
			}
			public static void setmAcquisitionDate(long mAcquisitionDate) {
				ContentsDRMData.mAcquisitionDate = mAcquisitionDate;
			}
			public static String getmErrorData() {
				return mErrorData;
			}
			public static void setmErrorData(String mErrorData) {
				ContentsDRMData.mErrorData = mErrorData;
			}
}
