/*
 * Measures login and post times under concurrent independent sessions. main only starts the
 * threads and returns, with no join and no summary, so rows simply accumulate under the version it
 * set first. Each thread's doLogin and doPost time just their POST and record it through that
 * instance's Reporter, switching module before each write; doLogout goes untimed. Requests go
 * through sendGet and sendPost on the instance's client, which draws connections from the static
 * pool configured once in the static block.
 */
package com.talvalix.phpwind;

import com.talvalix.core.HttpRequestor;
import com.talvalix.core.Reporter;

import java.io.IOException;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Runs 50 threads. Each one logs in, posts and logs out ten times through its own client and
 * cookies, over one shared static connection pool.
 */
public class PhpwindFour implements Runnable {
	private HttpRequestor hr = new HttpRequestor();
	private Reporter report = new Reporter();
	
	public static void main(String[] args) {
		// Set before the first thread starts, so all 500 login and 500 post rows (50 threads × 10)
		// carry it.
		Reporter.version = "1.0.2";
		
		for(int i = 0; i < 50; i++){
			// The threads are not kept. They are non-daemon, so the JVM stays up until all of them
			// end.
			Thread t = new Thread(new PhpwindFour());
			t.start();
		}
	}
	
	@Override
	public void run() {
		for(int i = 0; i < 10; i++){
			// Each instance has its own client and cookies, so one thread's login or logout
			// leaves the session the others post with alone.
			doLogin();
			doPost();
			doLogout();
			try {
				// The 1-second pause follows logout; an interrupt only shortens it.
				Thread.sleep(1*1000);
			} catch (Exception e) {					
			}
		}
	}

	public void doLogin(){
		report.module = "用户认证";
		String function = "登录";
		// Usernames testuser_1 to testuser_100 are drawn at random, so two threads can log in as
		// the same account at once.
		int randomInt = new Random().nextInt(100) + 1;
		String username = "testuser_" + randomInt;
		//发送登录请求
		String postUrl = "http://localhost/phpwind/login.php?";
		String postData = "jumpurl=http%3A%2F%2Flocalhost%2Fphpwind%2F";
		postData += "&step=2&forward=&lgt=0&pwuser=" + username;
		postData +="&pwpwd=123456&hideid=0&cktime=31536000";
		// Timing brackets only sendPost, and duration is the difference in milliseconds narrowed
		// to int. A failed request returns an empty body, giving size 0 and a failure row.
		long startTime = System.currentTimeMillis();
		String response = sendPost(postUrl, postData);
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
		// Picks one of the eight fids 2 to 9; the sequence, 0 to 999999, tags the title and
		// content.
		int randomIndex = new Random().nextInt(fidArray.length);
		int fid = fidArray[randomIndex];
		int sequence = (int)(Math.random() * 1000000);		
		String headline = "这是一个帖子的标题-" + sequence;
		String content = "这是一个帖子的内容 " + sequence;
		
		String getUrl = "http://localhost/phpwind/post.php?fid=" + fid;
		// The form page must come first, because the verify token lifted from it is sent with the
		// post.
		String respForum = sendGet(getUrl);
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
		String respPost = sendPost(postUrl, postData);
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
		String response = sendGet("http://localhost/phpwind/");
		// The quit token comes from this thread's own session, so only this client's login is
		// ended.
		String verifyLogout = hr.findSingleData(response, "quit&verify=", "\">");
		sendGet("http://localhost/phpwind/login.php?action=quit&verify=" + verifyLogout);
	}
	
	//设置连接池
	private static PoolingHttpClientConnectionManager connManager = null;
	private static RequestConfig requestConfig ;
	/**
	 * Instance initialisers run at construction, after the static block has set connManager, so
	 * every instance's client uses the one pool despite the field order.
	 */
	private CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(connManager).build();// 每个实例自己的客户端和Cookie
	static {
		connManager = new PoolingHttpClientConnectionManager();
		connManager.setMaxTotal(100);// 设置连接池最大是100个连接
		// Per-route matches the total since every request goes to one host, so all 100 pooled
		// connections can serve it.
		connManager.setDefaultMaxPerRoute(connManager.getMaxTotal());// 设置每个路由最大是100个连接
		RequestConfig.Builder configBuilder = RequestConfig.custom();
		// 设置连接超时
		configBuilder.setConnectTimeout(20000);
		// 设置读取超时
		configBuilder.setSocketTimeout(20000);
		// 设置从连接池获取连接实例的超时
		configBuilder.setConnectionRequestTimeout(20000);
		// The three 20000 ms timeouts cover connecting, reading and waiting for a pooled
		// connection. They reach requests only through setConfig in sendGet and sendPost.
		requestConfig = configBuilder.build();
	}

	/**
	 * 按照完整URL发送GET请求
	 */
	public String sendGet(String getUrl) {
		String result = "";
		try {
			// A malformed URL throws IllegalArgumentException here, outside what the IOException
			// catch handles.
			HttpGet request = new HttpGet(getUrl);
			request.addHeader(new BasicHeader("Connection", "keep-alive"));
			request.setConfig(requestConfig);
			CloseableHttpResponse response = httpClient.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// Reading the entity fully lets its connection return to the pool. With no entity
				// the result stays empty.
				result = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 发送POST请求(提交表单数据)
	 * 
	 * @param postUrl
	 *            请求的URL
	 * @param postData
	 *            名值对表示的表单信息数据
	 */
	public String sendPost(String postUrl, String postData) {
		HttpPost request = new HttpPost(postUrl);
		CloseableHttpResponse response = null;
		String result = "";
		try {
			request.setConfig(requestConfig);
			StringEntity entity = new StringEntity(postData, "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
			request.setEntity(entity);
			response = httpClient.execute(request);
			// A null entity makes toString throw. That and any I/O error are caught, leaving an
			// empty result that callers log as a failure.
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
