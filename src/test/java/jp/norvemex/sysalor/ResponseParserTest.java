/*
 * Feeds literal XML response strings to the fromResponse factories of AuthenticateInfo and
 * UserKeyAcquisitionInfo and checks what their getters return, under the Robolectric runner.
 */
package jp.norvemex.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jp.norvemex.sysalor.model.AuthenticateInfo;
import jp.norvemex.sysalor.model.UserKeyAcquisitionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * サーバー応答の解析
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

	@Test
	public void authenticateSuccessAndError() throws Exception {
		AuthenticateInfo ok = AuthenticateInfo.fromResponse("<Result><Status>0</Status>"
				+ "<DrmServerId>u1</DrmServerId><UrlSchemaId>x1</UrlSchemaId><SessionId>s1</SessionId></Result>");
		assertEquals(0, ok.getStatus());
		assertEquals("u1", ok.getDrmServerId());
		assertEquals("s1", ok.getSessionId());
		// The success XML has no ErrorCode element, and the parser must leave the code null rather
		// than an empty string.
		assertNull(ok.getErrorCode());

		// A failure response carries only Status and ErrorCode, and status 1 and E0002 must both
		// come through.
		AuthenticateInfo ng = AuthenticateInfo.fromResponse("<Result><Status>1</Status><ErrorCode>E0002</ErrorCode></Result>");
		assertEquals(1, ng.getStatus());
		assertEquals("E0002", ng.getErrorCode());
	}

	@Test
	public void userKeyStatusIsReadFromResponseStatus() throws Exception {
		// 空の ErrorCode があっても ResponseStatus の値
		UserKeyAcquisitionInfo ok = UserKeyAcquisitionInfo.fromResponse("<UserKeyAcquisition>"
				+ "<ResponseStatus>0</ResponseStatus><ErrorCode></ErrorCode><UserKey>k</UserKey></UserKeyAcquisition>");
		assertEquals(0, ok.getResponseStatus());
		assertEquals("k", ok.getUserKey());
	}
}
