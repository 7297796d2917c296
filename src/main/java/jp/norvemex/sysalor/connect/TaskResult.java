package jp.norvemex.sysalor.connect;

import jp.norvemex.sysalor.util.CustomException;

/**
 * Holds a request's response text and a CustomException. Nothing here sets either one, so both
 * stay null until assigned.
 */
public class TaskResult {

    /** 通信結果*/
	private String mResponse;

    /** 例外クラス */
    private CustomException mException;

    /**
     * @return the mResponse
     */
    public String getResponse()
    {
        return mResponse;
    }

    /**
     * @param aResponse the aResponse to set
     */
    public void setResponse(String aResponse)
    {
        this.mResponse = aResponse;
    }

    /**
     * @return the mException
     */
    public CustomException getException()
    {
        return mException;
    }

    /**
     * @param aException the aException to set
     */
    public void setException(CustomException aException)
    {
        this.mException = aException;
    }

}
