/*
 * Checks shared building blocks without opening any screen: where a downloaded EPUB is placed and
 * found again, how the user and content keys fetched from the stub store end up in the viewer's
 * static key holders, and that a saved login reads back field by field. Only the key test starts
 * the stub server; the other two touch only the file system.
 */
package jp.norvemex.sysalor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;

import jp.norvemex.sysalor.comicviewer.model.ContentsDRMData;
import jp.norvemex.sysalor.comicviewer.model.ContentsDRMUserData;
import jp.norvemex.sysalor.connect.ConnectManager;
import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.ContentKeyAcquisitionInfo;
import jp.norvemex.sysalor.model.UserKeyAcquisitionInfo;
import jp.norvemex.sysalor.util.Const;
import jp.norvemex.sysalor.util.FileIO;
import jp.norvemex.sysalor.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 共通部品: ファイルの配置、鍵の受け渡し、ログイン情報の保存
 */
@RunWith(RobolectricTestRunner.class)
public class FoundationsTest {

	@Test
	public void downloadedEpubIsFoundWhereViewerAndShelfLook() throws Exception {
		// Creates an empty file at the EPUB path for D0000001, shop 2, goods 100001, version
		// 1.0.0; only its location matters, not its contents.
		File epub = new File(Const.FilePath.getEpubFile("D0000001", "2", "100001", "1.0.0"));
		epub.getParentFile().mkdirs();
		epub.createNewFile();
		String bookDirectory = Const.FilePath.getBookDirectory("D0000001", "2");
		// confirmBookDownloaded returns the version found in the book directory, so 1.0.0 proves
		// it parsed the name that getEpubFile produced.
		assertEquals("1.0.0", Utility.CommonMethod.confirmBookDownloaded(bookDirectory, "100001"));
		// The shelf's helper, which is given no version, must resolve to the same file.
		assertEquals(epub.getPath(), BookshelfBaseFragment.getEpubFilePath("D0000001", "2", "100001"));
	}

	@Test
	public void keysFromTheStoreUnwrapToTheBookKeys() throws Exception {
		AppHost.startServer();
		ConnectManager connect = new ConnectManager(RuntimeEnvironment.getApplication());
		UserKeyAcquisitionInfo user = UserKeyAcquisitionInfo.fromResponse(connect.getUserKeyAcquisition("2", "D0000001"));
		ContentKeyAcquisitionInfo content = ContentKeyAcquisitionInfo.fromResponse(
				connect.getContentKeyAcquisition("2", "D0000001", "100001", 1, 0));
		// The user key is set first and the content key second; the getters below read these
		// statics back.
		ContentsDRMUserData.setUserKeywitoutXml(user.getUserKey(), user.getUserIV());
		ContentsDRMData.setContentsKeywitoutXml(content.getContentsKey(), content.getContentsIV());
		// stubs/data の users.tsv と keys.tsv の生の鍵
		assertArrayEquals(hex("43213baec686048d3348c626cececd03"), jp.norvemex.sysalor.comicviewer.util.Const.getCommonUserKey());
		// Compared with the raw bytes, so these getters must return the unwrapped values, not what
		// the server sent.
		assertArrayEquals(hex("11b8f8c811c9c851ee2f905bf8feb17d"), jp.norvemex.sysalor.comicviewer.util.Const.getCOMMON_ContentsKEY());
		assertArrayEquals(hex("d85a84347efc4dd4da3b4a58235e2e6b"), jp.norvemex.sysalor.comicviewer.util.Const.getCOMMON_ContentsIV());
	}

	@Test
	public void savedLoginLoadsBack() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The base directory is created before saving, as LoginTest's setup does for the app at
		// start-up.
		new File(Const.FilePath.getBaseDirectory()).mkdirs();
		AuthenticateInfo info = new AuthenticateInfo();
		info.setShopId("2");
		info.setDrmServerId("D0000001");
		info.setSessionId("SESSION-1");
		info.setUrlSchemaId("US-taro");
		FileIO.saveLoginInfo(context, info);
		// Each of the four fields set above must come back unchanged.
		AuthenticateInfo loaded = FileIO.loadLoginInfo(context);
		assertEquals("2", loaded.getShopId());
		assertEquals("D0000001", loaded.getDrmServerId());
		assertEquals("SESSION-1", loaded.getSessionId());
		assertEquals("US-taro", loaded.getUrlSchemaId());
	}

	/**
	 * Two hex digits become one byte, so a 32-digit string gives 16 bytes, and an odd trailing
	 * digit is dropped.
	 */
	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
