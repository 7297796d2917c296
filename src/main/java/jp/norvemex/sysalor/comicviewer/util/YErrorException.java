/*
 * Carries an application error as an exception that holds an error number, a server error code, an
 * HTTP-style status code and a user-facing message, and can show, log or build itself from XML.
 * Setting an error number looks up a localized message from string resources, and showMessage
 * builds a dialog from that message and number. The dialog is kept in the static
 * MainApplication.dialog, so it is shared across every instance and only one can be on screen.
 * outputErrorInfo writes the fields, stack traces and device and memory data to Logcat and
 * MainApplication.mLog. fromResponse walks an XML reply and returns an instance only when an Error
 * element is present.
 */
package jp.norvemex.sysalor.comicviewer.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;

import jp.co.yahoo.android.common.Base64;
import jp.norvemex.sysalor.MainApplication;
import jp.norvemex.sysalor.bookshelf.R;
import jp.norvemex.sysalor.comicviewer.model.ModelBase;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fields start as 0 or empty strings, so the logging and display code can test for emptiness
 * rather than null.
 */
public class YErrorException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so it is shared by all instances; showMessage(Context) sets it before building the
	 * dialog.
	 */
	private static boolean isdisplayflg=false;

	//ステータスコード
	private int mStatusCode = 0;
	//エラーコード
	private String mErrorCode = "";

	//エラー番号
	private String mErrorNumber = "";

	// エラーメッセージ
	private String mErrorMessage = "";

	/**
	 * コンストラクタ
	 */
	public YErrorException(){
		super();
	}
	/**
	 * コンストラクタ（エラー番号指定）
	 */
	public YErrorException(Context ctx,String errorNumber) {
		super();
		// Besides storing the number, this resolves the message from resources, so ctx must be
		// non-null for any number that matches a known code.
		this.setErrorNumber(ctx,errorNumber);
	}

	/**
	 * コンストラクタ
	 */
	public YErrorException(String errorMessage) {
		super();
		this.mErrorMessage = errorMessage;
	}

	/**
	 * コンストラクタ
	 */
	public YErrorException(Throwable e) {
		// super(e) records the cause, which outputErrorInfo later logs; getMessage is overridden,
		// so the cause text does not become this object's message.
		super(e);
	};

	/**
	 * ステータスコードの取得
	 */
	public int getStatusCode(){
		return mStatusCode;
	}

	/**
	 * ステータスコードの設定
	 */
	public void setStatusCode(int code){
		mStatusCode = code;
	}

	/**
	 * エラーコードの取得
	 */
	public String getErrorCode(){
		return mErrorCode;
	}

	/**
	 * エラーコードの設定
	 */
	public void setErrorCode(String code){
		mErrorCode = code;
	}

	/**
	 * エラー番号の取得
	 */
	public String getErrorNumber(){
		return mErrorNumber;
	}

	/**
	 * エラー番号の設定
	 */
	public void setErrorNumber(Context ctx,String number){
		// Each check is independent and at most one matches, since the codes are distinct. An
		// unknown number, for example "E0500", keeps whatever message was there before, which is
		// empty by default. A null number throws NullPointerException at the first equals call.
		mErrorNumber = number;
		if(number.equals("E0101")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0101);
		if(number.equals("E0102")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0102);
		if(number.equals("E0103")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0103);

		if(number.equals("E0109")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0109);
		if(number.equals("E0110")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0110);
		if(number.equals("E0111")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0111);
		if(number.equals("E0112")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0112);
		if(number.equals("E0124")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0124);
		if(number.equals("E0126")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0126);
		if(number.equals("E0197")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0197);
		if(number.equals("E0198")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0198);
		if(number.equals("E0199")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0199);
		if(number.equals("E0401")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0401);
		if(number.equals("E0402")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0402);
		if(number.equals("E0403")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0403);
		if(number.equals("E0404")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0404);
		if(number.equals("E0409")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0409);
		if(number.equals("E0410")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0410);
		if(number.equals("E0411")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0411);
		if(number.equals("E0412")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0412);
		if(number.equals("E0413")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0413);
		if(number.equals("E0414")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0414);
		if(number.equals("E0415")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0415);
		if(number.equals("E0416")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0416);
		if(number.equals("E0419")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0419);
		if(number.equals("E0421")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0421);
		if(number.equals("E0422")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0422);
		if(number.equals("E0423")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0423);
		if(number.equals("E0424")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0424);
		if(number.equals("E0425")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0425);
		if(number.equals("E0426")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0426);
		if(number.equals("E0428")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0428);
		if(number.equals("E0429")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0429);
		if(number.equals("E0430")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0430);
		if(number.equals("E0498")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0498);
		if(number.equals("E0499")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E0499);
		if(number.equals("E1101")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1101);
		if(number.equals("E1102")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1102);
		if(number.equals("E1110")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1110);
		if(number.equals("E1112")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1112);
		if(number.equals("E1113")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1113);
		if(number.equals("E1115")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1115);
		if(number.equals("E1116")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1116);
		if(number.equals("E1102B")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1102B);
		if(number.equals("E1299")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1299);
		if(number.equals("E1301")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1301);
		if(number.equals("E1305")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1305);
		if(number.equals("E1399")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1399);
		if(number.equals("E1401")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1401);
		if(number.equals("E1402")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1402);
		if(number.equals("E1403")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1403);
		if(number.equals("E1406")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1406);
		if(number.equals("E1409")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1409);
		if(number.equals("E1499")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1499);
		if(number.equals("E1501")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1501);
		if(number.equals("E1503")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E1503);

		if(number.equals("E9999")) mErrorMessage = ctx.getString(R.string.viewer_ErrorMsg_E9999);
	}

	/**
	 * エラーメッセージの取得
	 */
	@Override
	public String getMessage(){
		// Returns only mErrorMessage, so an instance built from a Throwable reports "" here unless
		// a message is set later.
		return mErrorMessage;
	}

	/**
	 * エラーメッセージの設定
	 */
	public void setMessage(String message){
		mErrorMessage = message;
	}

	/**
	 * エラーメッセージの設定
	 */
	public void setMessage(Context ctx, int resId){
		// The message is resolved once, at call time, in the given context's current locale.
		mErrorMessage = ctx.getString(resId);
	}

	/**
	 * エラーメッセージのUI表示
	 */
	public void showMessage(Context ctx){
		isdisplayflg=true;
		// This listener is handed to the two-argument overload, and it is the only code that
		// resets isdisplayflg.
		this.showMessage(ctx,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

							isdisplayflg=false;


					}
				}
		);

	}

	/**
	 * エラーメッセージのUI表示
	 * @param onClickListener
	 */
	public void showMessage(final Context ctx,final DialogInterface.OnClickListener onClickListener){

		// A non-Activity context cannot host the dialog or be finished, so it gets a short toast
		// with the bare message instead.
		if (ctx instanceof Activity) {

			// If the shared dialog is already showing, nothing happens and this error is not
			// displayed. As a result, only the first error is shown until that dialog is
			// dismissed.
			if(MainApplication.dialog==null || !MainApplication.dialog.isShowing()){


			// Replaces the shared reference, so disshowdialog afterwards acts on this new dialog.
			MainApplication.dialog = new Dialog(ctx);

			// タイトル非表示
			MainApplication.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			MainApplication.dialog.setContentView(R.layout.viewer_custom_dialog_error);

			// Back-press cannot close the dialog, so the OK button, the settings button or
			// disshowdialog are the only ways out.
			MainApplication.dialog.setCancelable(false);

			MainApplication.dialog.findViewById(R.id.ErrorMsg_okbutton_btn).setOnClickListener(new View.OnClickListener() {

				// OK finishes the hosting Activity rather than only dismissing the dialog.
				@Override
				public void onClick(View v) {
					((Activity)ctx).finish();
				}
				});

			//メッセージ描写
			TextView tw = (TextView) MainApplication.dialog.findViewById(R.id.error_message);
			// The text is header + message + footer + number. For example, with message m and
			// number "E1112", it reads header, m, footer, "E1112".
			tw.setText(
						ctx.getString(R.string.viewer_ErrorMsg_headmessage)+
						this.getMessage()+
						ctx.getString(R.string.viewer_ErrorMsg_footermessage)+
						this.mErrorNumber
						);

			//設定画面遷移ボタン描写
			if(this.mErrorNumber.equals("E1112")){

				// Only E1112 reveals the divider and the extra settings button, which the layout
				// presumably keeps hidden otherwise.
				MainApplication.dialog.findViewById(R.id.ErrorMsg_setteibutton_divider).setVisibility(View.VISIBLE);
				MainApplication.dialog.findViewById(R.id.settei_button_pre).setVisibility(View.VISIBLE);

				MainApplication.dialog.findViewById(R.id.ErrorMsg_setteibutton_btn).setOnClickListener(new View.OnClickListener() {

					// Starts the activity for the given settings action and then finishes the
					// current Activity.
					@Override
					public void onClick(View v) {

						((Activity)ctx).startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
						((Activity)ctx).finish();

					}
					});
			}


			MainApplication.dialog.show();
			}

		} else {

			Toast.makeText(ctx, this.getMessage(), Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Static and independent of any instance; it closes whichever error dialog is currently
	 * shared, and does nothing if none is showing.
	 */
	public static void disshowdialog(){
		if(MainApplication.dialog!=null && MainApplication.dialog.isShowing()){
			MainApplication.dialog.dismiss();
		}
	}

	/**
	 * エラー情報をログ出力する
	 */
	public void outputErrorInfo(){

		//表示情報を定義
		String str = "";

		//////////////////////////////////////////////////////////////////////
		// デバッグログ出力
		//////////////////////////////////////////////////////////////////////
		//エラー番号を取得
		str = mErrorNumber;
		// Each field is logged only when set: null or empty strings are skipped, and a status of 0
		// is treated as unset.
		if(str!=null&&str.length()>0){
			Log.e("RMCBookViewerforAndroid","エラー番号：" + str);
			MainApplication.mLog.error("error number = "+str);
		}

		//エラーコードを取得
		str = mErrorCode;
		if(str!=null&&str.length()>0){
			Log.e("RMCBookViewerforAndroid","エラーコード：" + str);
			MainApplication.mLog.error("error code = "+str);
		}

		//ステータスコードを取得
		if(mStatusCode != 0){
			Log.e("RMCBookViewerforAndroid","ステータスコード：" + mStatusCode);
			MainApplication.mLog.error("status code = "+mStatusCode);
		}

		//エラーメッセージを取得
		str = this.getMessage();
		// Uses the overridden getMessage, so this logs mErrorMessage, not the Throwable detail
		// message.
		if(str!=null&&str.length()>0){
			Log.e("RMCBookViewerforAndroid", str);
			MainApplication.mLog.error(str);
		}

		//スタックトレースを取得
		this.printStackTrace();

		//原因のエラーを取得
		Throwable c = getCause();
		// The cause comes from the Throwable constructor. For instances built by fromResponse, it
		// is the Throwable passed in, if any.
		if(c != null){

			//原因エラーメッセージを取得
			str = c.getMessage();
			if(str!=null&&str.length()>0){
				Log.e("RMCBookViewerforAndroid", str);
				MainApplication.mLog.error(str);
			}

			//原因のエラーのスタックトレースを取得
			c.printStackTrace();
		}

		// printStackTrace writes only to standard error, so each frame is also written to mLog to
		// keep the trace in the app log.
		for (StackTraceElement element : this.getStackTrace()) {
			MainApplication.mLog.error(element.toString());
		}

		// Device and memory data are appended last, after all error details.
		setsysdata();

	}



	/**
	 * 受信レスポンス文字列を解析しYErrorExceptionオブジェクトを生成します。
	 * @param strXml	受信レスポンス文字列
	 * @param e			エラー情報
	 * @return			成功：YErrorExceptionオブジェクト
	 * 					Errorタグなし：null
	 */
	public static YErrorException fromResponse(String strXml, Throwable e){
		// Parser setup or parse failures are rethrown unchecked, so callers see a RuntimeException
		// rather than a checked exception.
		XmlPullParser px = Xml.newPullParser();
		try {
			px.setInput(new StringReader(strXml));
			// Returns null when the XML has no Error element.
			return YErrorException.fromResponse(px, e);
		} catch (Exception e2) {
			throw new RuntimeException(e2);
		}
	}



	public void getAPIlog(MainApplication app){

		MainApplication.mLog.info("api = "+MainApplication.getTmpapi());

	}


	public void getContentsInfo(MainApplication app){
		try{

			// Device and memory data come first here, followed by the launch and content details.
			setsysdata();

			MainApplication.mLog.info("lunchmode = "+MainApplication.getViewermodeimj());
			MainApplication.mLog.info("rootPath = "+MainApplication.getRootPathimj());
			MainApplication.mLog.info("contents id = "+MainApplication.getContentsId());

			MainApplication.mLog.info("contents version = "+MainApplication.getContentsversion());
			// The user identifiers and key values are joined with commas, including a trailing
			// one, encoded as UTF-8, AES-encrypted with the common XML IV and key, and then
			// Base64-encoded before logging.
			MainApplication.mLog.info("next contents id = "+MainApplication.getNextgoodsurldata());
			// 利用者情報はAES暗号化してBase64で出力する
			MainApplication.mLog.info(new String (Base64.encodeBytes(Utility.cryptAes(true, Const.getCommonXmlIV(), Const.getCommonXmlKey() ,
					(MainApplication.getViewermodeimj()+","+
					MainApplication.getMcmuserid()+","+
					MainApplication.getMcmuseridurl()+","+
					MainApplication.getCkey()+","+
					MainApplication.getCiv()+","+
					MainApplication.getUkey()+","+
					MainApplication.getUiv()+",").getBytes("UTF-8"))))
			);
		}catch(Exception ex){
		}
	}

	/**
	 * Any exception raised while gathering or logging is swallowed, so logging never interrupts
	 * the caller.
	 */
	private static void setsysdata(){

		try{

		//端末情報・メモリ情報の取得
		Runtime rt = Runtime.getRuntime();

			MainApplication.mLog.info("BRAND:"+android.os.Build.BRAND+
					" MANUFACTURER:"+android.os.Build.MANUFACTURER+
					" MODEL:"+android.os.Build.MODEL+
					" VERSION.RELEASE:"+android.os.Build.VERSION.RELEASE
					);

			// Byte counts are divided by 1024 with integer truncation; for example, a total of
			// 10,485,760 bytes logs as 10240. Used memory is total minus free, and free can be
			// below total even after a GC.
			MainApplication.mLog.info("totalMemory[KB] = " + (int)(rt.totalMemory()/1024) +
		  			  									" freeMemory[KB] = "  + (int)(rt.freeMemory()/1024) +
		  			  									" usedMemory[KB] = "  + (int)((rt.totalMemory()-rt.freeMemory())/1024) +
		  			  									" maxMemory[KB] = "   + (int)(rt.maxMemory()/1024));
		}catch(Exception ex){

		}


	}






	/**
	 * XMLPullParserから読み込みを行いYErrorExceptionオブジェクトを生成します。
	 * @param xml		XMLPullParser
	 * @return			成功：YErrorExceptionオブジェクト
	 * 					Errorタグなし：null
	 */
	private static YErrorException fromResponse(XmlPullParser xml, Throwable e){
		// Stays null until an Error start tag is seen, and that null is what the caller receives
		// if none is present.
		YErrorException errObj = null;

		try{
			//イベント種別の取得
			int event = xml.getEventType();

			//XML終了まで繰り返し
			while (event != XmlPullParser.END_DOCUMENT) {
				// Only START_TAG events do any work. Text and end tags fall through to next(), and
				// the loop stops at END_DOCUMENT.
				switch (event) {
				//XML開始処理
				case XmlPullParser.START_DOCUMENT:
					break;

				//要素の開始処理
				case XmlPullParser.START_TAG:

					//要素名の取得
					String tag = xml.getName();

					//Errorタグ
					if (tag.equalsIgnoreCase("Error")) {
						//エラーオブジェクトを生成
						errObj = new YErrorException(e);
					}
					// Code, Message and ErrCode tags that appear before any Error tag are ignored.
					// A second Error tag replaces the object, dropping fields read so far.
					if (errObj == null) {
						break;
					}

					//Codeタグ
					if (tag.equalsIgnoreCase("Code")) {
						// Reads the value following the Code tag, passing -1 as the second
						// argument, and stores it as the status code.
						errObj.setStatusCode(ModelBase.getNextInt(xml, -1));
					}
					//Messageタグ
					else if (tag.equalsIgnoreCase("Message")) {
						// Uses the plain setter, so the server text replaces any message; no
						// resource lookup happens.
						errObj.setMessage(ModelBase.getNextString(xml));
					}
					//ErrCodeタグ
					else if (tag.equalsIgnoreCase("ErrCode")) {
						errObj.setErrorCode(ModelBase.getNextString(xml));
					}
					break;
				}
				//次の要素に移動
				event = xml.next();
			}
		}catch (Exception e2) {
			// Wraps parser failures so the public fromResponse, which also wraps them, always
			// surfaces a RuntimeException.
			throw new RuntimeException(e2);
		}
		return errObj;
	}



}
