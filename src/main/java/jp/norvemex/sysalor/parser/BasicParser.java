/*
 * Base SAX handler that records a caught exception or a server error code; hasError reports
 * whether either is set.
 */
package jp.norvemex.sysalor.parser;

import org.xml.sax.helpers.DefaultHandler;

/** XMLパーサーの基本クラス */
public class BasicParser extends DefaultHandler {

	public Exception error = null;
	public String errorCode = null; 

	/**
	 * エラーが発生したか？
	 * @return true:発生した  false:発生していない
	 */
	public boolean hasError() {
		return (error != null || errorCode != null);
	}

}
