/*
 * Drives each runner's login, post and logout against the local forum and checks the results only
 * through the rows Reporter wrote to ptdata. count filters by Reporter.version, and @Before sets a
 * fresh one, so rows from earlier runs or tests never enter a count. phpwindThreeMain instead
 * fixes the version and compares counts before and after.
 */
package com.talvalix.phpwind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvalix.core.HttpRequestor;
import com.talvalix.core.Reporter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the runners' own login, post and logout against the forum stand-in and MariaDB that
 * services.sh starts, and counts the rows they wrote into ptdata.
 */
public class RunnersTest {

	@Before
	public void freshVersion() {
		Reporter.version = "test-" + System.nanoTime();
	}

	/** Rows of the current version with this function and result. */
	static int count(String function, String result) throws Exception {
		try (Connection conn = new Reporter().getConnection()) {
			PreparedStatement ps = conn.prepareStatement("select count(*) from ptdata where version=? and function=? and result=?");
			ps.setString(1, Reporter.version);
			ps.setString(2, function);
			ps.setString(3, result);
			ResultSet rs = ps.executeQuery();
			// count(*) always yields exactly one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Login, post and logout succeed; a post after the logout fails, so the logout took. */
	private void cycle(Runnable login, Runnable post, Runnable logout) throws Exception {
		login.run();
		post.run();
		logout.run();
		post.run();
		// Exact counts of 1 catch both missing and extra writeLog calls, since the version is new
		// for each test.
		assertEquals(1, count("登录", "成功"));
		assertEquals(1, count("发帖", "成功"));
		assertEquals(1, count("发帖", "失败"));
	}

	@Test
	public void phpwindOneCycle() throws Exception {
		PhpwindOne one = new PhpwindOne();
		cycle(one::doLogin, one::doPost, one::doLogout);
	}

	@Test
	public void phpwindFourCycle() throws Exception {
		PhpwindFour four = new PhpwindFour();
		cycle(four::doLogin, four::doPost, four::doLogout);
	}

	@Test
	public void phpwindFivePostsOnTheSharedSession() throws Exception {
		PhpwindFive loginOwner = new PhpwindFive();
		PhpwindFive poster = new PhpwindFive();
		// The post comes from a second instance, so it succeeds only if that instance sees the
		// session the first one logged in; the later logout must also make the poster's next post
		// fail.
		cycle(loginOwner::doLogin, poster::doPost, loginOwner::doLogout);
	}

	@Test
	public void phpwindSixCycle() throws Exception {
		PhpwindSix six = new PhpwindSix();
		cycle(six::doLogin, six::doPost, six::doLogout);
	}

	@Test
	public void phpwindSevenCycle() throws Exception {
		PhpwindSeven seven = new PhpwindSeven();
		cycle(seven::doLogin, seven::doPost, seven::doLogout);
	}

	@Test
	public void phpwindSevenMainWaitsForItsTasks() throws Exception {
		// The count runs right after main returns, so 100 rows are seen only if main waits for
		// every task.
		PhpwindSeven.main(new String[0]);
		assertEquals(100, count("登录", "成功"));
	}

	@Test
	public void phpwindEightCycle() throws Exception {
		PhpwindEight eight = new PhpwindEight();
		cycle(eight::doLogin, eight::doPost, eight::doLogout);
	}

	@Test
	public void phpwindThreeMain() throws Exception {
		// Rows of this fixed version may remain from earlier runs, so the test takes counts before
		// and after and expects a rise of 1 each.
		Reporter.version = "1.0.2";
		int logins = count("登录", "成功");
		int posts = count("发帖", "成功");
		PhpwindThree.main(new String[0]);
		assertEquals(logins + 1, count("登录", "成功"));
		assertEquals(posts + 1, count("发帖", "成功"));
	}

	@Test
	public void registeredAccountLogsIn() {
		// The login below uses a fresh requestor with testuser_530 and 123456, so doRegister is
		// expected to have created that account.
		new PhpwindEight().doRegister();
		String page = new HttpRequestor().sendPost("http://localhost/phpwind/login.php?",
				"step=2&pwuser=testuser_530&pwpwd=123456");
		assertTrue(page, page.contains("您已经顺利登录"));
	}

	@Test
	public void eachRunnerInstanceHasItsOwnSession() throws Exception {
		PhpwindOne loggedIn = new PhpwindOne();
		loggedIn.doLogin();
		// A fresh instance carries no cookie from the other instance's login, so its post is
		// logged as failed; the second check expects 2 because both failures share this test's
		// version.
		new PhpwindOne().doPost();
		assertEquals(1, count("发帖", "失败"));
		PhpwindFour fourLoggedIn = new PhpwindFour();
		fourLoggedIn.doLogin();
		new PhpwindFour().doPost();
		assertEquals(2, count("发帖", "失败"));
	}
}
