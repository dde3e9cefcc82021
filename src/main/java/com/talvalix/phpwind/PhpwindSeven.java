/*
 * Runs the login, post and logout cycle as a load test through a cached thread pool. main submits
 * ten tasks in two waves of five, ten seconds apart, and each task builds its own PhpwindSeven and
 * calls startRun for ten cycles. After shutdown, main waits for the pool to terminate and only
 * then requests the test summary. Each instance keeps its own HttpRequestor and Reporter, and no
 * Reporter version is set here.
 */
package com.talvalix.phpwind;

import com.talvalix.core.HttpRequestor;
import com.talvalix.core.Reporter;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PhpwindSeven {
	//申明一个HttpRequestor类型的变量hr，初始化为null
	private HttpRequestor hr = null;
	private Reporter report = new Reporter();
	//声明一个无参数的构造方法
	public PhpwindSeven() {
		//使用new关键字，初始化一个 HttpRequestor 对象，且用变量hr指向该对象
		hr = new HttpRequestor();
	}

	/**
	 * main()，实现主功能
	 * @param args 程序运行参数
	 */
	public static void main(String[] args) {

		//创建可缓存的线程池
		ExecutorService esCached=Executors.newCachedThreadPool();

		for (int i = 0; i < 10; i++) {
			// i%5==0 holds for i=0 and i=5, so main sleeps 10 s before the first task and again
			// before the sixth.
			if (i%5==0){
				try {
					Thread.sleep(10000);
				} catch (Exception e) {
				}
			}

			//向线程池提交任务
			esCached.execute(new Runnable() {
				// A fresh PhpwindSeven per task keeps the requestor and report unshared, even when
				// the cached pool reuses a thread for a later task.
				@Override
				public void run() {
					//创建PhpwindSeven对象
					PhpwindSeven ps7 = new PhpwindSeven();
					//用变量ps7启动测试
					ps7.startRun();
				}
			});
		}

		//关闭线程池，不再接收新任务
		esCached.shutdown();
		//等待所有任务执行结束，再输出测试汇总
		try {
			// Long.MAX_VALUE ms makes the wait effectively unbounded; shutdown alone does not
			// block, so this wait is what places the summary after all tasks.
			esCached.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		PhpwindSeven seven=new PhpwindSeven();
		seven.report.getTestSummary();

	}

	/**
	 * 线程启动的方法
	 */
	public void startRun() {
		//用于循环的控制变量
		int i=0;
		// Ten tasks of ten cycles each give 100 cycles, each ending in a 2 s sleep.
		while(i<10){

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
		int rtime=(int)(end-start);

		int bytes = response.length();
		String tname=Thread.currentThread().getName();
		String status="失败";

		// Only a response containing the fixed success phrase sets the success status.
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
		// nextInt(fidArray.length) is 0 to 7, so any of boards 2 to 9 can be picked, e.g. index 0
		// gives 2.
		int fid = fidArray[new Random().nextInt(fidArray.length)];
		int sequence = (int) (Math.random() * 1000000);
		String headline = "这是一个帖子的标题-" + sequence;
		String content = "这是一个帖子的内容 " + sequence;
		String getUrl = "http://localhost/phpwind/post.php?fid=" + fid;
		String respForum = hr.sendGet(getUrl);
		// The token is taken from the post form of the chosen board, then sent in the POST for
		// that same fid.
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
		// Logout reuses the requestor that logged in and reads the quit token from the home page
		// link.
		String verifyLogout = hr.findSingleData(response, "quit&verify=", "\">");
		//通过请求http://localhost/phpwind/login.php?action=quit&verify=xxx地址，完成用户登出操作
		hr.sendGet("http://localhost/phpwind/login.php?action=quit&verify=" + verifyLogout);
	}

	public void doRegister() {
		HttpRequestor hr = new HttpRequestor();
		String postUrl = "http://localhost/phpwind/register.php?";
		// The inclusive range 511 to 555 registers 45 accounts; a local requestor shadows the
		// field.
		for (int i = 511; i <= 555; i++) {
			String postData = "forward=&step=2&regname=testuser_" + i;
			postData += "&regpwd=123456&regpwdrepeat=123456";
			//这里邮箱地址的@需要使用URL编码格式
			postData += "&regemail=testuser_" + i + "%40mail.example&rgpermit=1";
			hr.sendPost(postUrl, postData);
		}
	}

}
