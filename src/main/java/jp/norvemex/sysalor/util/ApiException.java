package jp.norvemex.sysalor.util;

import android.util.Xml;

import java.io.StringReader;

import jp.norvemex.sysalor.model.ModelBase;

import org.xmlpull.v1.XmlPullParser;

/**
 * Exception that holds the error details returned by an API request.
 */
public class ApiException extends Exception {
	
	/**
	 * These fields are filled from the response XML by fromResponse. Each stays null when its tag
	 * is absent.
	 */
	private String mStatusCode;
	private String mErrorCode;
	private String mErrorNumber;
	public String getStatusCode() {
		return mStatusCode;
	}
	public void setStatusCode(String mStatusCode) {
		this.mStatusCode = mStatusCode;
	}

	public String getErrorCode() {
		return mErrorCode;
	}
	public void setmErrorCode(String mErrorCode) {
		this.mErrorCode = mErrorCode;
	}

	public String getErrorNumber(){
		return mErrorNumber;
	}
	public void setmErrorNumber(String mErrorNumber){
		this.mErrorNumber = mErrorNumber;
	}
	
	/**
     * Constructs a new {@code ApiException} that includes the current
     * stack trace.
     */
    public ApiException() {
    }

    /**
     * Constructs a new {@code ApiException} with the current stack
     * trace and the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public ApiException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Construct a new {@code ApiException} from an existing {@code
     * Throwable}. The stack trace and message are retained.
     *
     * @param throwable the cause which is saved for later retrieval by the
     *        {@link #getCause()} method.
     */
    public ApiException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructs a new {@code ApiException} with the current stack
     * trace, the specified detail message and the specified cause.
     *
     * @param detailMessage the detail message for this exception.
     * @param throwable    the cause which is saved for later retrieval by the
     *        {@link #getCause()} method.
     */
    public ApiException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    /**
     * Both parameters are String and the error number comes first, so swapped arguments still
     * compile.
     */
    public ApiException(String errnumber,String detailMessage) {
        super(detailMessage);
        this.mErrorNumber = errnumber;
    }
	
    /**
     * Returns null when the body has no Error element. Parse failures, including a null response,
     * are thrown as RuntimeException rather than ApiException.
     */
    public static ApiException fromResponse(String response, Throwable throwable) {
    	XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
        	xmlPullParser.setInput(new StringReader(response));
        	return fromResponse(xmlPullParser, throwable);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
       
    }
    
    private static ApiException fromResponse(XmlPullParser responseParser, Throwable throwable) {
    	ApiException exception = null;
    	try {
	        int event = responseParser.getEventType();
	        while (event != XmlPullParser.END_DOCUMENT) {
	            switch (event) {
	                case XmlPullParser.START_TAG:
	                    String tagName = responseParser.getName();
	                    // Tag names match case-insensitively at any depth. A later Error tag
	                    // starts a new exception and discards values read so far.
	                    if (tagName.equalsIgnoreCase("Error")) {
	                    	exception = new ApiException(throwable);
	                        // This break leaves only the switch; the parser still advances below.
	                        break;
	                    }
	                    // Message, ErrCode and Code are read only after an Error start tag has
	                    // been seen.
	                    if(exception != null){
	                    	if (tagName.equalsIgnoreCase("Message")) {
	                    		// The message can only be set through a constructor, so a new
	                    		// exception is built and the codes already read are copied into
	                    		// it.
	                    		ApiException temp = new ApiException(ModelBase.getNextString(responseParser), throwable);
	                    		temp.setmErrorCode(exception.getErrorCode());
	                    		temp.setStatusCode(exception.getStatusCode());
	                    		exception = temp;
	                        } else if (tagName.equalsIgnoreCase("ErrCode")) {
	                        	exception.setmErrorCode(ModelBase.getNextString(responseParser));
	                        } else if (tagName.equalsIgnoreCase("Code")) {
	                        	exception.setStatusCode(ModelBase.getNextString(responseParser));
	                        }
	                    }
	                    break;
	            }
	            event = responseParser.next();
	        }
    	}catch (Exception e) {
            throw new RuntimeException(e);
        }
    
        return exception;
    }
}
