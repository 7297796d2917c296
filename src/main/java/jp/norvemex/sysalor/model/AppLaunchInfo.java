/*
 * Parses an XML reply into a response status, an error code and an app version. The String
 * overload feeds a pull parser into the XmlPullParser overload and turns any failure into a
 * CustomException without passing on the original exception. The parser overload lets exceptions
 * through unchanged.
 */
package jp.norvemex.sysalor.model;

import android.util.Xml;

import java.io.StringReader;

import jp.norvemex.sysalor.util.CustomException;

import org.xmlpull.v1.XmlPullParser;

public class AppLaunchInfo extends ModelBase {
	
	private int		mResponseStatus;
	
	private String	mErrorCode;
	
	private String	mAppVersion;
	
	public int getResponseStatus()
	{
		return mResponseStatus;
	}
	
	public void setResponseStatus(int responseStatus)
	{
		mResponseStatus = responseStatus;
	}
	
	public String getErrorCode()
	{
		return mErrorCode;
	}
	
	public void setErrorCode(String errorCode)
	{
		mErrorCode = errorCode;
	}
	
	public String getAppVersion()
	{
		return mAppVersion;
	}
	
	public void setAppVersion(String appVersion)
	{
		mAppVersion = appVersion;
	}
	
	public static AppLaunchInfo fromResponse(String response) throws CustomException
	{
		XmlPullParser xpp = Xml.newPullParser();
		
		try
		{
			xpp.setInput(new StringReader(response));
			return fromResponse(xpp);
		}
		catch(Exception e)
		{
			// Also reached for a null response, since StringReader rejects null.
			throw new CustomException();
		}
	}
	
	/**
	 * Returns null when no AppLaunch tag appears. Child tags match case-insensitively and only
	 * after an AppLaunch tag, at any depth, and a later AppLaunch tag starts a fresh object,
	 * discarding the values read so far.
	 */
	public static AppLaunchInfo fromResponse(XmlPullParser xpp)throws Exception
	{
		AppLaunchInfo app = null;
		
		try
		{
			int eventType = xpp.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch(eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					break;
					
				case XmlPullParser.START_TAG:
					String tagName = xpp.getName();
					
					if(tagName.equalsIgnoreCase("AppLaunch"))
					{
						app = new AppLaunchInfo();
					}
					else if(app != null)
					{
						if(tagName.equalsIgnoreCase("ResponseStatus"))
						{
							app.mResponseStatus = getNextInt(xpp, 1);
						}
						else if(tagName.equalsIgnoreCase("ErrorCode"))
						{
							app.mErrorCode = getNextString(xpp);
						}
						else if(tagName.equalsIgnoreCase("AppVersion"))
						{
							app.mAppVersion = getNextString(xpp);
						}
					}

	                break;
	                
				case XmlPullParser.END_TAG:
					break;
	              
				default:
					break;
				}
				
				// Advances to the next event; the loop ends at END_DOCUMENT.
				eventType = xpp.next();
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return app;
	}
}
