/*
 * Load-tests a forum on localhost with 30 threads started in groups: before starting thread i,
 * main pauses 10 s whenever i is a multiple of 5. Each thread runs its own PhpwindSix, with its
 * own HttpRequestor and Reporter, for 20 cycles of cookie reset, login, post and logout, with a 2
 * s pause after each. Login and post are timed and logged through writeLog. main joins every
 * thread before asking a Reporter for the test summary.
 */
package com.talvalix.phpwind;

import com.talvalix.core.HttpRequestor;
import com.talvalix.core.Reporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PhpwindSix implements Runnable{
	//申明一个HttpRequestor类型的变量hr，初始化为null
	private HttpRequestor hr = null;
	private Reporter report = new Reporter();
	//声明一个无参数的构造方法
	public PhpwindSix() {
		//使用new关键字，初始化一个 HttpRequestor 对象，且用变量hr指向该对象
		hr = new HttpRequestor();
	}

	/**
	 * main()，实现主功能，主要用于启动线程
	 * @param args 程序运行参数
	 */
	public static void main(String[] args) {

		Reporter.version = "1.0.5";
		
		//创建一个List对象，用于存放已启动的线程
		List<Thread> list = new ArrayList<Thread>();

		//使用循环，根据设计启动30个线程，每5个线程暂停10s
		for (int i = 1; i <= 30; i++) {
			// The pauses fall before threads 5, 10, 15, 20, 25 and 30. Threads 1 to 4 start at
			// once, then five start per group, and thread 30 starts alone after the last pause,
			// for 60 s of pausing in all.
			if (i%5==0){
				try {
					Thread.sleep(10000);
				} catch (Exception e) {
				}
			}


			//初始化一个Thread对象，对象的目标实现是PhpwindSix类
			Thread t = new Thread(new PhpwindSix());
			//调用Thread对象的start()方法，启动一个线程
			t.start();
			//把已启动的线程添加到列表中
			list.add(t);
		}
		//等待所有已启动的线程执行结束
		
		try{
			for (Thread t: list){
				t.join();
			}
		}catch (Exception e){

		}
		// This object is created only after the joins, so the summary follows every worker's last
		// log entry.
		PhpwindSix six=new PhpwindSix();
		six.report.getTestSummary();

	}

	@Override
	public void run() {
		//用于循环的控制变量
		int i=0;
		// 30 threads of 20 cycles each give 600 cycles, each followed by a 2 s sleep.
		while(i<20){

			i=i+1;
			//重置 HttpClient 对象中的 Cookie
			hr.clearCookie();
			//调用doLogin()方法，实现登录
			doLogin();
			//调用doPost()方法，实现发帖
			doPost();
			//调用doLogout()方法，实现退出
			doLogout();
			//让当前线程暂停2s
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * 登录的功能实现
	 */
	public void doLogin() {
		this.report.module = "用户认证";
		String function="登录";
		//使用Random()方法，获取1-100中的一个随机数，该随机数作为虚拟用户账户
		int randomInt = new Random().nextInt(100) + 1;
		//通过randomInt的随机数，获取用户账号：例如，随机数为91，username的值为testuser_91
		String username = "testuser_" + randomInt;
		//登录请求的 URL
		String postUrl = "http://localhost/phpwind/login.php?";
		//请求参数
		String postData = "jumpurl=http%3A%2F%2Flocalhost%2Fphpwind%2F";
		postData += "&step=2&forward=&lgt=0&pwuser=" + username;
		postData += "&pwpwd=123456&hideid=0&cktime=31536000";

		//发送POST请求，获取服务器反馈回来的数据
		long start=System.currentTimeMillis();
		String response = hr.sendPost(postUrl, postData);
		long end=System.currentTimeMillis();
		// Only the POST falls inside the timing window, e.g. start 2000 and end 2480 give rtime
		// 480 ms.
		int rtime=(int)(end-start);
		
		int bytes = response.length();
		String tname=Thread.currentThread().getName();
		String status="失败";
		// status stays the failure text unless the page holds the fixed success phrase.
		if (response.contains("您已经顺利登录")) {
			// 登录成功
			status="成功";
		}

		this.report.writeLog(function,tname,rtime,status,bytes);

	}

	public void doPost() {
		this.report.module = "帖子管理";
		String function="发帖";
		int[] fidArray = new int[] { 2, 3, 4, 5, 6, 7, 8, 9 };
		int fid = fidArray[new Random().nextInt(fidArray.length)];
		// The cast truncates to 0..999999, e.g. 0.000057 × 1000000 gives 57 and the title suffix
		// -57.
		int sequence = (int) (Math.random() * 1000000);
		String headline = "这是一个帖子的标题-" + sequence;
		String content = "这是一个帖子的内容 " + sequence;
		String getUrl = "http://localhost/phpwind/post.php?fid=" + fid;
		String respForum = hr.sendGet(getUrl);
		// The form GET for the chosen board supplies the verify token that the POST sends back.
		String verifyCode = hr.findSingleData(respForum, "verify\" value=\"", "\" />");
		//请求 URL
		String postUrl = "http://localhost/phpwind/post.php?";
		//请求参数
		String postData = "magicname=&magicid=&verify=" + verifyCode + "&atc_title=" + headline + "&atc_iconid=0";
		postData += "&atc_content=" + content + "&atc_autourl=1";
		postData += "&atc_usesign=1&atc_convert=1&digest=0&topped=0";
		postData += "&atc_rvrc=0&atc_enhidetype=rvrc&atc_money=0";
		postData += "&atc_credittype=money&atc_desc1=&attachment_1=";
		postData += "&att_special1=0&att_ctype1=money&atc_needrvrc1=0";
		postData += "&step=2&pid=&action=new&fid=" + fid + "&tid=&article=0&special=0";

		long start=System.currentTimeMillis();
		String respPost = hr.sendPost(postUrl, postData);
		long end=System.currentTimeMillis();
		int rtime=(int)(end-start);

		int bytes = respPost.length();
		String tname=Thread.currentThread().getName();
		String status="失败";

		if (respPost.contains("发帖完毕点击进入主题列表")) {
			// 发帖成功
			status="成功";
		}

		this.report.writeLog(function,tname,rtime,status,bytes);

	}

	/**
	 * 登出的功能实现
	 */
	public void doLogout() {
		//获取论坛的首页，解析返回数据，获取登出链接参数的关键数据verifyLogout
		String response = hr.sendGet("http://localhost/phpwind/");
		// The quit token comes from the home page and is read with the requestor that did the
		// login.
		String verifyLogout = hr.findSingleData(response, "quit&verify=", "\">");
		//通过请求http://localhost/phpwind/login.php?action=quit&verify=xxx地址，完成用户登出操作
		hr.sendGet("http://localhost/phpwind/login.php?action=quit&verify=" + verifyLogout);
	}

	public void doRegister() {
		HttpRequestor hr = new HttpRequestor();
		String postUrl = "http://localhost/phpwind/register.php?";
		// 511 to 555 inclusive is 45 accounts; the local requestor shadows the field, and run
		// never calls this method.
		for (int i = 511; i <= 555; i++) {
			String postData = "forward=&step=2&regname=testuser_" + i;
			postData += "&regpwd=123456&regpwdrepeat=123456";
			//这里邮箱地址的@需要使用URL编码格式
			postData += "&regemail=testuser_" + i + "%40mail.example&rgpermit=1";
			hr.sendPost(postUrl, postData);
		}
	}

	
}
