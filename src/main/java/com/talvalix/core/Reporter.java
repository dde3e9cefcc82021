/*
 * Stores one timing row per measured request in the ptdata table over JDBC, then prints
 * per-function averages and success rates from those rows. writeLog stamps each row with the
 * shared static version, this instance's module, the caller's values and the local time.
 * getTestSummary reads back only rows whose version matches, so callers set version before logging
 * and summarise under the same value. Each call opens its own connection through getConnection and
 * closes it when done.
 */
package com.talvalix.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;


public class Reporter {
	/**
	 * Static, so one assignment tags the rows of every Reporter and filters every summary.
	 */
	public static String version = "1.0.1";
	/**
	 * Per instance and overwritten by callers just before each writeLog; a row takes whatever
	 * value is current at that call.
	 */
	public String module = "公共模块";
	private String driverClassName = "com.mysql.jdbc.Driver";
	private String url = "jdbc:mysql://localhost:3306/learn?user=root&password=" + "&useUnicode=true&characterEncoding=UTF8";

	/**
	 * Returns null when loading the driver or connecting fails, after printing the message.
	 */
	public  Connection getConnection() {
		Connection conn = null;
		
		try {
			Class.forName(driverClassName).newInstance();
			conn = DriverManager.getConnection(url);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} 
		return conn;
	}

	public  void writeLog(String function, String thread, int duration, String result, int size) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String runtime = formatter.format(new Date());
		String sql = "insert into ptdata(version, module, function, thread, duration, result, size, runtime) values(?,?,?,?,?,?,?,?)";
		try (Connection conn = getConnection()) {
			 // With a null connection this throws, the catch prints the message and no row is
			 // stored, yet the console line below still prints.
			 PreparedStatement ps = conn.prepareStatement(sql);
			 ps.setString(1, version);
			 ps.setString(2, module);
			 ps.setString(3, function);
			 ps.setString(4, thread);
			 ps.setInt(5, duration);
			 ps.setString(6, result);
			 ps.setInt(7, size);
			 ps.setString(8, runtime);
			 ps.executeUpdate();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		System.out.println("正在测试模块：" + module + "，功能：" + function + "，耗时：" + duration +" 毫秒，结果："+ result);
	}
	
	public void getTestSummary(){
        String[] function = {"登录","发帖"};
        for (int i = 0; i < function.length; i++) {
        	try (Connection conn = getConnection()) {
				//获取平均响应时间
				// Only rows of the current static version count, so rows written under other
				// versions are excluded.
				String sql = "select avg(duration) from ptdata where version=? and function=?";
				PreparedStatement ps = conn.prepareStatement(sql);
				ps.setString(1, version);
				ps.setString(2, function[i]);
				ResultSet rs = ps.executeQuery();
				// avg over no matching rows is SQL NULL, which getInt reads as 0.
				rs.first();
				int duration = rs.getInt(1);
				System.out.println("功能："+ function[i] +" 的平均响应时间为："+duration);
				
				//获取成功率
				sql = "select count(result) from ptdata where result='成功' and version=? and function=?";
				PreparedStatement ps2 = conn.prepareStatement(sql);
				ps2.setString(1, version);
				ps2.setString(2, function[i]);
				ResultSet rs2 = ps2.executeQuery();
				rs2.first();
				int passCount = rs2.getInt(1);
				sql = "select count(result) from ptdata where version=? and function=? and result='失败'";
				ps = conn.prepareStatement(sql);
				ps.setString(1, version);
				ps.setString(2, function[i]);
				rs = ps.executeQuery();
				rs.first();
				int failCount = rs.getInt(1);
				DecimalFormat df = new DecimalFormat("##.00%");
				// Rows with any other result are ignored. For example, 3 successes and 1 failure
				// give 0.75, printed as 75.00%. With no rows both counts are 0, and 0.0/0 is NaN.
				String rate = df.format((double) passCount/(passCount + failCount));
				System.out.println("功能："+ function[i] +" 的事务成功率为："+rate);
			
        	} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
}
