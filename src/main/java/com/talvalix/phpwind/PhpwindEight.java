/*
 * Drives a forum load test with a pool of tasks. Each task repeats clearCookie, login, post and
 * logout through its own request helper and its own Reporter, which records each timed login and
 * post. main sets the shared report version, runs 20 tasks to completion through invokeAll, then
 * prints the summary for that version. Logout is sent but neither timed nor logged, and doRegister
 * is not called here.
 */
package com.talvalix.phpwind;

import com.talvalix.core.HttpRequestor;
import com.talvalix.core.Reporter;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhpwindEight {
	private HttpRequestor hr = null;
	private Reporter report = new Reporter();
	
	public PhpwindEight(){
		hr = new HttpRequestor();
	}
	
	public static void main(String[] args) {
		// Set before any task runs, so every row and the final summary carry the same version.
		Reporter.version = "1.0.2";
		ExecutorService esCached = Executors.newCachedThreadPool();
		ArrayList<Callable<Integer>> callers = new ArrayList<Callable<Integer>>();
		
		for(int i = 0; i < 20; i++){
			if(i % 5 == 0){
				try {
					Thread.sleep(10*1000);
				} catch (Exception e) {					
				}
			}
			callers.add(new Callable<Integer>(){
				@Override
				public Integer call(){
					new PhpwindEight().startRun();
					return null;
				}
			});
		}
		try {
			// Blocks until all 20 tasks finish. At 20 iterations each, that is up to 400 login and
			// 400 post rows before the summary.
			esCached.invokeAll(callers);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		esCached.shutdown();			
		// A fresh instance's Reporter is enough, since the summary filters only on the static
		// version.
		new PhpwindEight().report.getTestSummary();
	}
	
	/**
	 * Each iteration ends with a 2-second pause; an interrupt only cuts that pause short.
	 */
	public void startRun(){
		for(int i = 0; i < 20; i++){
			hr.clearCookie();
			doLogin();
			doPost();
			doLogout();
			try {
				Thread.sleep(2 * 1000);
			} catch (Exception e) {					
			}
		}
	}

	public void doLogin(){
		report.module = "用户认证";
		String function = "登录";
		// nextInt(100) + 1 gives 1 to 100, so usernames run from testuser_1 to testuser_100.
		int randomInt = new Random().nextInt(100) + 1;
		String username = "testuser_" + randomInt;
		//发送登录请求
		String postUrl = "http://localhost/phpwind/login.php?";
		String postData = "jumpurl=http%3A%2F%2Flocalhost%2Fphpwind%2F";
		postData += "&step=2&forward=&lgt=0&pwuser=" + username;
		postData +="&pwpwd=123456&hideid=0&cktime=31536000";
		// Only the login POST is timed. duration is wall-clock milliseconds narrowed to int, and
		// size counts the characters of the response.
		long startTime = System.currentTimeMillis();
		String response = hr.sendPost(postUrl, postData);
		long endTime = System.currentTimeMillis();
		int duration = (int) (endTime - startTime);
		int size = response.length();
		String thread = Thread.currentThread().getName();
		//写入日志
		String result = "失败";
		if (response.contains("您已经顺利登录")) {
			result = "成功";
		}
		report.writeLog(function, thread, duration, result, size);
	}
	
	public void doPost(){
		//发送一个帖子
		report.module = "帖子管理";
		String function = "发帖";
		int[] fidArray = {2,3,4,5,6,7,8,9};
		// fid is drawn uniformly from the eight values 2 to 9; sequence lies in 0 to 999999 and
		// tags the title and content.
		int randomIndex = new Random().nextInt(fidArray.length);
		int fid = fidArray[randomIndex];
		int sequence = (int)(Math.random() * 1000000);		
		String headline = "这是一个帖子的标题-" + sequence;
		String content = "这是一个帖子的内容 " + sequence;
		
		String getUrl = "http://localhost/phpwind/post.php?fid=" + fid;
		// The form page is fetched first to lift the verify token between the two markers. The
		// POST carries that token, and only the POST is timed.
		String respForum = hr.sendGet(getUrl);
		String verifyCode = hr.findSingleData(respForum, "verify\" value=\"", "\" />");
		String postUrl = "http://localhost/phpwind/post.php?";
		String postData = "magicname=&magicid=&verify=" + verifyCode;
		postData += "&atc_title=" + headline + "&atc_iconid=0";
		postData += "&atc_content=" + content + "&atc_autourl=1";
		postData += "&atc_usesign=1&atc_convert=1&digest=0&topped=0";
		postData += "&atc_rvrc=0&atc_enhidetype=rvrc&atc_money=0";
		postData += "&atc_credittype=money&atc_desc1=&attachment_1=";
		postData += "&att_special1=0&att_ctype1=money&atc_needrvrc1=0";
		postData += "&step=2&pid=&action=new&fid=" + fid;
		postData += "&tid=&article=0&special=0";
		long startTime = System.currentTimeMillis();
		String respPost = hr.sendPost(postUrl, postData);
		long endTime = System.currentTimeMillis();
		int duration = (int) (endTime - startTime);
		int size = respPost.length();
		String thread = Thread.currentThread().getName();
		String result = "失败";
		if (respPost.contains("发帖完毕点击进入主题列表")) {
			result = "成功";
		}				
		report.writeLog(function, thread, duration, result, size);
		
	}
	
	public void doLogout(){
		//发送退出请求
		String response = hr.sendGet("http://localhost/phpwind/");
		// The quit link's verify token is read from the home page and sent back with the quit
		// request; neither response is checked.
		String verifyLogout = hr.findSingleData(response, "quit&verify=", "\">");
		hr.sendGet("http://localhost/phpwind/login.php?action=quit&verify=" + verifyLogout);
	}
	
	public void doRegister(){
		//注册账号
		HttpRequestor hr = new HttpRequestor();
		String postUrl = "http://localhost/phpwind/register.php?";
		for(int i = 511; i <= 555; i++){
			String postData = "forward=&step=2&regname=testuser_" + i;
			postData += "&regpwd=123456&regpwdrepeat=123456";
			postData += "&regemail=testuser_" + i +"%40mail.example&rgpermit=1";
			hr.sendPost(postUrl, postData);
		}
		
	}

}
