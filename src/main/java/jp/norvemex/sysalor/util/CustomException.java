/*
 * Carries an application error with a status code, an error code, an error number and a message,
 * and turns it into user-facing output and log lines. An error is built in one of three ways:
 * directly, from an error number that picks a localized string resource, or by pull-parsing an XML
 * response body. In the XML case, an Error element's child tags fill the fields. showMessage shows
 * a modal dialog when given an Activity and a short toast otherwise. outputErrorInfo writes each
 * non-empty field to both the Android log and a log4j logger.
 */
package jp.norvemex.sysalor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.StringReader;

import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.model.ModelBase;

import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;

public class CustomException extends Exception
{
    /**
     * Zero means no status code, and outputErrorInfo skips logging it in that case.
     */
    private int mStatusCode = 0;
    private String mErrorCode = "";
    private String mErrorNumber = "";
    private String mErrorMessage = "";

    public CustomException()
    {
        super();
    }

    public CustomException(Context context, String errorNumber)
    {
        super();
        this.setErrorNumber(context, errorNumber);
    }

    public CustomException(String message)
    {
        super();
        mErrorMessage = message;
    }

    public CustomException(Throwable cause)
    {
        super(cause);
    }

    public int getStatusCode()
    {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.mStatusCode = statusCode;
    }

    public String getErrorCode()
    {
        return mErrorCode;
    }

    public void setErrorCode(String errorCode)
    {
        this.mErrorCode = errorCode;
    }

    public String getErrorNumber()
    {
        return this.mErrorNumber;
    }

    /**
     * Only "0102", "0112" and "0106" replace the message; any other number is stored but leaves
     * the current message unchanged. A null number throws NullPointerException at the first equals
     * call.
     */
    public void setErrorNumber(Context context, String errorNumber)
    {
        this.mErrorNumber = errorNumber;

        if(errorNumber.equals("0102"))
        {
            mErrorMessage = context.getString(R.string.ErrorMsg_0102);
        }

        if(errorNumber.equals("0112"))
        {
            mErrorMessage = context.getString(R.string.ErrorMsg_0112);
        }

        if(errorNumber.equals("0106"))
        {
            mErrorMessage = context.getString(R.string.ErrorMsg_0106);
        }

    }

    /**
     * Returns only the stored field, so an instance built from a cause alone reports an empty
     * message rather than the cause's message. outputErrorInfo logs the cause's message
     * separately.
     */
    @Override
    public String getMessage()
    {
        return mErrorMessage;
    }

    public void setMessage(String message)
    {
        this.mErrorMessage = message;
    }

    public void setMessage(Context context, int rsrcId)
    {
        mErrorMessage = context.getString(rsrcId);
    }

    public void showMessage(Context context)
    {
        // The empty listener means OK only dismisses the dialog.
        showMessage(context, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
    }

    public void showMessage(Context context, DialogInterface.OnClickListener listener)
    {
        // An AlertDialog needs an Activity window, so any other Context, such as an application
        // context, falls back to a toast.
        if(context instanceof Activity)
        {
            new AlertDialog.Builder(context)
            .setTitle("エラー")
            .setMessage(getMessage())
            .setCancelable(false)
            .setPositiveButton("OK", listener).show();
        }
        else
        {
            Toast.makeText(context, this.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void outputErrorInfo(Logger mLog)
    {
        // Fields are logged in a fixed order: number, code, status, message. Empty strings and a
        // zero status are skipped.
        if(mErrorNumber != null && mErrorNumber.length() > 0)
        {
            Log.e("Booky", "エラー番号：" + mErrorNumber);
            mLog.error("エラー番号：" + mErrorNumber);
        }

        if(mErrorCode != null && mErrorCode.length() > 0)
        {
            Log.e("Booky", "エラーコード：" + mErrorCode);
            mLog.error("エラーコード：" + mErrorCode);
        }

        if(mStatusCode != 0)
        {
            Log.e("Booky", "ステータスコード：" + mStatusCode);
            mLog.error("ステータスコード：" + mStatusCode);
        }

        String msg = this.getMessage();
        if(msg != null && msg.length() > 0)
        {
            Log.e("Booky", msg);
            mLog.error(msg);
        }
        // printStackTrace writes to standard error only, which is why the loop at the end copies
        // each frame into the log4j logger as well.
        this.printStackTrace();

        Throwable t = this.getCause();
        if(t != null)
        {
            msg = t.getMessage();
            if(msg != null && msg.length() > 0)
            {
                Log.e("Booky", msg);
                mLog.error(msg);
            }
            t.printStackTrace();
        }

        StackTraceElement[] stackTrace = this.getStackTrace();
        for (StackTraceElement element : stackTrace) {
            mLog.error(element.toString());
        }

    }

    /**
     * Any parser failure is wrapped in an unchecked RuntimeException. A body without an Error
     * element yields null rather than an exception.
     */
    public static CustomException fromResponse(String body, Throwable cause)
    {

        XmlPullParser parser = Xml.newPullParser();

        try{
            parser.setInput(new StringReader(body));
            return fromResponse(parser, cause);
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    private static CustomException fromResponse(XmlPullParser parser, Throwable cause)
    {
        // Stays null until an Error start tag is seen, so Message, ErrCode and Code tags appearing
        // before it are ignored.
        CustomException ret = null;
        try{

            int eventType = parser.getEventType();

            while(eventType != XmlPullParser.END_DOCUMENT){
                switch(eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    // Tag names match case-insensitively. A later Error tag discards the earlier
                    // result, so the returned fields come from the last Error element and the tags
                    // after it.
                    if (tag.equalsIgnoreCase("Error")){
                        ret = new CustomException(cause);
                    }else if (ret != null){
                        if(tag.equalsIgnoreCase("Message")){
                            ret.setMessage(ModelBase.getNextString(parser));
                        }
                        else if(tag.equalsIgnoreCase("ErrCode")){
                            ret.setErrorCode(ModelBase.getNextString(parser));
                        }
                        else if(tag.equalsIgnoreCase("Code")){
                            ret.setStatusCode(ModelBase.getNextInt(parser, -1));
                        }
                    }
                    break;
                // End tags are not tracked, so matching child tags appearing after the Error
                // element has closed still overwrite its fields.
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = parser.next();
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }
        return ret;
    }
}
