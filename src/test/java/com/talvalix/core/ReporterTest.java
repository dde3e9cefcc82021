/*
 * Tests Reporter only by what it prints to standard output and by writeLog returning normally.
 */
package com.talvalix.core;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.Test;

public class ReporterTest {

	@Test
	public void summaryAveragesAndRatesTheVersionsRows() throws Exception {
		// The expected averages hold only if just these four rows are counted: (10+20+30+40)/4 =
		// 25, and 3 successes out of 4 rows give 75.00%.
		Reporter.version = "test-" + System.nanoTime();
		Reporter report = new Reporter();
		report.writeLog("登录", "t1", 10, "成功", 100);
		report.writeLog("登录", "t2", 20, "成功", 100);
		report.writeLog("登录", "t3", 30, "失败", 100);
		report.writeLog("登录", "t4", 40, "成功", 100);

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer so the printed summary can be searched; finally
		// restores it even if getTestSummary throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			report.getTestSummary();
		} finally {
			System.setOut(stdout);
		}
		String summary = printed.toString("UTF-8");
		assertTrue(summary, summary.contains("功能：登录 的平均响应时间为：25"));
		assertTrue(summary, summary.contains("功能：登录 的事务成功率为：75.00%"));
	}

	@Test
	public void writeLogWithoutADatabaseDoesNotStopTheWorker() {
		// A null connection makes the database unreachable; the test passes as long as writeLog
		// returns without throwing.
		Reporter unreachable = new Reporter() {
			@Override
			public Connection getConnection() {
				return null;
			}
		};
		unreachable.writeLog("登录", "t1", 10, "成功", 100);
	}
}
