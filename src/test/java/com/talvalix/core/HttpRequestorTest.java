/*
 * Checks HttpRequestor against the forum on localhost: a wrong password leaves no session, the
 * right one gives a session that clearCookie ends, and findSingleData is also tested offline.
 */
package com.talvalix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpRequestorTest {
	private static final String LOGIN = "http://localhost/phpwind/login.php?";
	private static final String FORM = "http://localhost/phpwind/post.php?fid=2";

	/**
	 * The verify field only shows on the post form of a logged-in session, so an empty result is
	 * read as "no session".
	 */
	private String verify(HttpRequestor hr) {
		return hr.findSingleData(hr.sendGet(FORM), "verify\" value=\"", "\" />");
	}

	@Test
	public void sessionFollowsTheRightPasswordUntilClearCookie() {
		HttpRequestor hr = new HttpRequestor();
		assertFalse(hr.sendPost(LOGIN, "step=2&pwuser=testuser_7&pwpwd=wrong").contains("您已经顺利登录"));
		assertEquals("", verify(hr));

		assertTrue(hr.sendPost(LOGIN, "step=2&pwuser=testuser_7&pwpwd=123456").contains("您已经顺利登录"));
		assertFalse(verify(hr).isEmpty());
		hr.clearCookie();
		assertEquals("", verify(hr));
	}

	@Test
	public void findSingleDataCutsBetweenMarkers() {
		HttpRequestor hr = new HttpRequestor();
		String page = "<a href=\"login.php?action=quit&verify=ab12\">退出</a> <a href=\"x\">";
		assertEquals("ab12", hr.findSingleData(page, "quit&verify=", "\">"));
		assertEquals("", hr.findSingleData(page, "verify\" value=\"", "\" />"));
		// The left marker is found but no "\">" follows it, so the result is "".
		assertEquals("", hr.findSingleData("quit&verify=ab12", "quit&verify=", "\">"));
	}
}
