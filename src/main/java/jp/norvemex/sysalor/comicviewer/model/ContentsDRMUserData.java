/*
 * Handles a plugin-launch response in static fields, following the same two-layer pattern as
 * ContentsDRMData. fromResponse reads status, cipher data and error code under a PluginLaunch
 * root. When the status is 0, the cipher data is decrypted with the common XML IV and key, and
 * UserKey and UserIv are read from the result. geneUserdata decrypts those with the common IV and
 * key and writes them into Const as the common user IV and key. ContentsDRMData.geneUserdata later
 * reads those values, so this class must finish first. Failures record E1305.
 */
package jp.norvemex.sysalor.comicviewer.model;

import android.util.Xml;

import java.io.StringReader;

import jp.co.yahoo.android.common.Base64;
import jp.norvemex.sysalor.comicviewer.util.Const;
import jp.norvemex.sysalor.comicviewer.util.Utility;

import org.xmlpull.v1.XmlPullParser;

public class ContentsDRMUserData {
    /**
     * Starts at -1, so nothing is decrypted until a response explicitly carries status 0.
     */
    private static int mResponseStatus = -1; 
    private static String mCipherData= null; 
    private static String userdata= null;
    private static String userdataiv= null;
    private static String mErrorData;
    
   /**
    * Needs userdata and userdataiv already set, from the XML or from setUserKeywitoutXml. Each is
    * Base64-decoded, passed through Utility.cryptAes with the common IV and key, and stored as a
    * UTF-8 string.
    */
   public static void geneUserdata() throws Exception{
        byte[] iv  = Const.getCommonIV();
        byte[] key = Const.getCommonKey();
        byte[] dic = Base64.decode(userdataiv);
       byte[] civ = Utility.cryptAes(false, iv, key, dic);
        
        String ivstr = new String(civ, "UTF-8");
	    Const.setCommonUserIV(ivstr);
       
	    dic = Base64.decode(userdata);
	    byte[] ckey = Utility.cryptAes(false, iv, key, dic);
	    String keystr = new String(ckey, "UTF-8")
	    				;
	    Const.setCommonUserKey(keystr);
   }                
   /**
    * The inner XML is parsed inside the try and geneUserdata runs after it; exceptions from either
    * step reach the caller unchanged.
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
        
        ContentsDRMUserData.fromResponseChiperdata(parser);
        
    } 
    catch (Exception e) {
        throw e;
        
    }
        ContentsDRMUserData.geneUserdata();
    }

    /**
     * Matches tag names case-insensitively over the whole fragment. Repeated tags overwrite
     * earlier values, and missing tags keep the previous static value.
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

                    if (tag.equalsIgnoreCase("UserKey")) {
                    	ContentsDRMUserData.setUserdata(ModelBase.getNextString(parser)); 
                    }
                    else if (tag.equalsIgnoreCase("UserIv")) {
                    	ContentsDRMUserData.setUserdataiv(ModelBase.getNextString(parser)); 
                    }
                   break;

                }
            }
        } catch (Exception e) {
            throw e;
        }
        
        
    }

    /**
     * Sets the user key and IV directly without XML, then derives the Const values. On failure it
     * records E1305 and rethrows.
     */
    public static void setUserKeywitoutXml( String userkey,String useriv) throws Exception { 

	    try {
	    	ContentsDRMUserData.setUserdata(userkey); 
	    	ContentsDRMUserData.setUserdataiv(useriv); 
	    	ContentsDRMUserData.geneUserdata();
		} catch (Exception e) {
			ContentsDRMUserData.setmErrorData("E1305");
            throw e;
		}

    }
    /**
     * Results are read through the static getters. Any parse or decryption failure records E1305
     * before rethrowing.
     */
    public static ContentsDRMUserData fromResponse( String response) throws Exception { 

        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new StringReader(response));
            ContentsDRMUserData.fromResponse(parser);
            // Only status 0 leads to decryption, so the -1 default or any error status leaves
            // Const untouched.
            if(ContentsDRMUserData.getmResponseStatus() == 0){
                ContentsDRMUserData.fromChiperdata();
               
            }
        } catch (Exception e) {
            	ContentsDRMUserData.setmErrorData("E1305");
                throw e;
        }

        return null;
    }
 
    /**
     * Fields are recorded only after a PluginLaunch start tag; tags before it are ignored. The
     * returned object serves only as that marker.
     */
    private static ContentsDRMUserData fromResponse(XmlPullParser parser) throws Exception {
        ContentsDRMUserData current = null;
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

                    if (tag.equalsIgnoreCase("PluginLaunch")) {
                    	current = new ContentsDRMUserData();
                    }
                    
                    else {
                        if (current != null) {
                            if (tag.equalsIgnoreCase("ResponseStatus")) {
                            	ContentsDRMUserData.setmResponseStatus(ModelBase.getNextInt(parser,
                                        0));
                            } else if (tag.equalsIgnoreCase("CipherData")) {
                            	ContentsDRMUserData.setmCipherData(ModelBase.getNextString(parser));
                            }
                            else if (tag.equalsIgnoreCase("ErrorCode")) {
                            	ContentsDRMUserData.setmErrorData(ModelBase.getNextString(parser));
                            }

                        }

                    }

                    break;

                case XmlPullParser.END_TAG:

                    break;
                }
            }
        } catch (Exception e) {
            throw e;
            
        }
        return current;
    }
    
    public static int getmResponseStatus() {
        return mResponseStatus;
    }

    public static void setmResponseStatus(int mResponseStatus) {
    	ContentsDRMUserData.mResponseStatus = mResponseStatus;
    }

    public static String getmCipherData() {
        return mCipherData;
    }

    public static void setmCipherData(String mCipherData) {
    	ContentsDRMUserData.mCipherData = mCipherData;
    }

	public static String getUserdata() {
		return userdata;
	}

	public static void setUserdata(String userdata) {
		ContentsDRMUserData.userdata = userdata;
	}

	public static String getUserdataiv() {
		return userdataiv;
	}

	public static void setUserdataiv(String userdataiv) {
		ContentsDRMUserData.userdataiv = userdataiv;
	}

	public static String getmErrorData() {
		return mErrorData;
	}

	public static void setmErrorData(String mErrorData) {
		ContentsDRMUserData.mErrorData = mErrorData;
	} 
}
