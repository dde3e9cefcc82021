/*
 * Wraps one Apache HttpClient per instance for form-based HTTP work: sendGet and sendPost return
 * the response body as text, findSingleData cuts a token out of that text, and clearCookie ends
 * the session. The constructor ties the client to this instance's cookie store, so cookies set by
 * a login response go out with every later request until clearCookie. I/O failures are printed and
 * become "", so callers judge success only by the page content.
 */
package com.talvalix.core;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Sends GET and POST requests through its own HttpClient and cookie store, so the session of a
 * login carries over to this instance's next requests and to no other instance.
 */
public class HttpRequestor {
	// 客户端请求参数：连接超时、读取超时、从连接池获取连接的超时，都是20秒
	private static RequestConfig requestConfig = RequestConfig.custom()
			.setConnectTimeout(20 * 1000)
			.setSocketTimeout(20 * 1000)
			.setConnectionRequestTimeout(20 * 1000)
			.build();
	// 本对象的Cookie存储
	private CookieStore cookieStore = new BasicCookieStore();
	// 本对象的HttpClient
	private CloseableHttpClient httpClient;

	public HttpRequestor() {
		httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build();
	}

	/**
	 * 发送HTTP Get请求，获取对应的反馈数据；出错时打印错误并返回""
	 */
	public String sendGet(String getUrl) {
		// Stays "" both on an I/O error and when the response has no body, so callers cannot tell
		// these two cases apart.
		String result = "";
		try {
			HttpGet request = new HttpGet(getUrl);
			request.addHeader(new BasicHeader("Connection", "keep-alive"));
			request.setConfig(requestConfig);
			// The status code is not checked, so the body of an error page is returned like any
			// other.
			CloseableHttpResponse response = httpClient.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				result = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 发送HTTP Post请求(提交表单数据)，获取对应的反馈数据；出错时打印错误并返回""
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
			// The catch takes every Exception, so runtime failures here also leave "" instead of
			// propagating.
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 返回text中第一个left与其后第一个right之间的文本；任一个找不到时返回""
	 */
	public String findSingleData(String text, String left, String right) {
		int start = text.indexOf(left);
		if (start < 0) {
			return "";
		}
		start += left.length();
		// Searching from start ignores right markers that come before left; in the test, left
		// "quit&verify=" and right "\">" give "ab12".
		int end = text.indexOf(right, start);
		if (end < 0) {
			return "";
		}
		return text.substring(start, end);
	}

	/**
	 * 清空本对象的Cookie，之后的请求不再带有会话
	 */
	public void clearCookie() {
		// The client holds this same store object, so its next requests send no cookie.
		cookieStore.clear();
	}
}
