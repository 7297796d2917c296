/*
 * Parses an authentication reply in XML into a status, an error code, a DRM server ID, a URL
 * schema ID and a session ID. Parsing follows the same pattern as AppLaunchInfo. The String
 * overload wraps any failure in a CustomException without the original exception, and the parser
 * overload walks events until END_DOCUMENT, building the object when it reaches a Result tag.
 */
package jp.norvemex.sysalor.model;

import android.util.Xml;

import java.io.StringReader;

import jp.norvemex.sysalor.util.CustomException;

import org.xmlpull.v1.XmlPullParser;

public class AuthenticateInfo extends ModelBase {
	private String	mDrmServerId;
	
	private String	mUrlSchemaId;
	
	private String	mSessionId;

	private int		mStatus;
	
	private String	mErrorCode;
	
	/**
	 * Never read from the reply; only setShopId fills it, so it stays null after fromResponse.
	 */
	private String	mShopId;
	
	public String getDrmServerId()
	{
		return mDrmServerId;
	}
	
	public void setDrmServerId(String drmServerId)
	{
		mDrmServerId = drmServerId;
	}
	
	public String getUrlSchemaId()
	{
		return mUrlSchemaId;
	}
	
	public void setUrlSchemaId(String urlSchemaId)
	{
		mUrlSchemaId = urlSchemaId;
	}

	public String getSessionId()
	{
		return mSessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		mSessionId = sessionId;
	}
	
	public int getStatus()
	{
		return mStatus;
	}
	
	public void setStatus(int status)
	{
		mStatus = status;
	}
	
	public String getErrorCode()
	{
		return mErrorCode;
	}
	
	public void setErrorCode(String errorCode)
	{
		mErrorCode = errorCode;
	}
	
	public String getShopId()
	{
		return mShopId;
	}
	
	public void setShopId(String shopId)
	{
		mShopId = shopId;
	}
	

	public static AuthenticateInfo fromResponse(String response) throws CustomException
	{
		XmlPullParser xpp = Xml.newPullParser();
		
		try
		{
			xpp.setInput(new StringReader(response));
			return fromResponse(xpp);
		}
		catch(Exception e)
		{
			throw new CustomException();
		}
	}
	
	/**
	 * Returns null if no Result tag is seen. Tags before it are ignored, names match
	 * case-insensitively at any depth, and a second Result tag replaces the object built so far.
	 */
	public static AuthenticateInfo fromResponse(XmlPullParser xpp)throws Exception
	{
		AuthenticateInfo auth = null;
		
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
					
					if(tagName.equalsIgnoreCase("Result"))
					{
						auth = new AuthenticateInfo();
					}
					else if(auth != null)
					{
						if(tagName.equalsIgnoreCase("Status"))
						{
							auth.mStatus = getNextInt(xpp, 1);
						}
						else if(tagName.equalsIgnoreCase("ErrorCode"))
						{
							auth.mErrorCode = getNextString(xpp);
						}
						else if(tagName.equalsIgnoreCase("DrmServerId"))
						{
							auth.mDrmServerId = getNextString(xpp);
						}
						else if(tagName.equalsIgnoreCase("UrlSchemaId"))
						{
							auth.mUrlSchemaId = getNextString(xpp);
						}
						else if(tagName.equalsIgnoreCase("SessionId"))
						{
							auth.mSessionId = getNextString(xpp);
						}
					}

	                break;
	                
				case XmlPullParser.END_TAG:
					break;
	              
				default:
					break;
				}
				
				eventType = xpp.next();
			}
		}
		catch(Exception e)
		{
			// Rethrows unchanged, so only the String overload converts failures into
			// CustomException.
			throw e;
		}
		
		return auth;
	}
}
