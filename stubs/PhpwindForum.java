/*
 * Stand-in of the phpwind forum that the runners test, on localhost port 80. Run it with
 * `java stubs/PhpwindForum.java`. It serves only what the runners call: register, login, the home
 * page with its logout link, logout, the new-post form and the post. Accounts, sessions (the
 * cookie sid), verify tokens and posts are kept in memory; it starts with testuser_1 to
 * testuser_100, password 123456.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

/**
 * Sends every request under /phpwind/ to handle, which reads the form from the POST body or the
 * query string, finds the session through the sid cookie, and wraps whichever page it picks in a
 * bare html body. The verify token made at login has to come back unchanged with logout and with a
 * new post. Any fid from 2 to 9 counts as an existing board.
 */
public class PhpwindForum {
	// 账号：用户名 -> 密码
	private static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	// 会话：sid -> {用户名, verify}
	private static final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();
	// 帖子：{fid, 用户名, 标题, 内容}
	private static final Queue<String[]> posts = new ConcurrentLinkedQueue<String[]>();
	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws IOException {
		for (int i = 1; i <= 100; i++) {
			accounts.put("testuser_" + i, "123456");
		}
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 200);
		server.createContext("/phpwind/", PhpwindForum::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("phpwind stand-in listening on http://localhost/phpwind/");
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean post = "POST".equals(ex.getRequestMethod());
		Map<String, String> form = parse(post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: ex.getRequestURI().getRawQuery());
		String sid = cookie(ex);
		String[] session = sid == null ? null : sessions.get(sid);
		String page;
		int code = 200;
		if (path.equals("/phpwind/") || path.equals("/phpwind/index.php")) {
			page = session == null ? "您还没有登录，<a href=\"login.php\">登录</a>"
					: "欢迎您，" + session[0] + " 论坛共有 " + posts.size() + " 篇帖子 <a href=\"login.php?action=quit&verify=" + session[1] + "\">退出</a>";
		} else if (path.equals("/phpwind/register.php") && post) {
			page = register(form);
		} else if (path.equals("/phpwind/login.php") && post) {
			String user = form.getOrDefault("pwuser", "");
			if (!form.getOrDefault("pwpwd", "").equals(accounts.get(user))) {
				page = "登录失败：用户名或密码错误";
			} else {
				sid = token(16);
				sessions.put(sid, new String[] { user, token(8) });
				ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
				page = user + "，您已经顺利登录，<a href=\"index.php\">进入首页</a>";
			}
		} else if (path.equals("/phpwind/login.php") && "quit".equals(form.get("action"))) {
			if (session != null && session[1].equals(form.get("verify"))) {
				sessions.remove(sid);
				page = "您已经成功退出";
			} else {
				page = "退出失败：verify 不正确或您还没有登录";
			}
		} else if (path.equals("/phpwind/post.php")) {
			page = post ? newPost(session, form) : postForm(session, form.get("fid"));
		} else {
			code = 404;
			page = "页面不存在";
		}
		byte[] body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String register(Map<String, String> form) {
		String name = form.getOrDefault("regname", "");
		String pwd = form.getOrDefault("regpwd", "");
		if (name.isEmpty()) {
			return "注册失败：用户名不能为空";
		}
		if (!pwd.equals(form.get("regpwdrepeat"))) {
			return "注册失败：两次输入的密码不一致";
		}
		if (accounts.putIfAbsent(name, pwd) != null) {
			return "注册失败：用户名 " + name + " 已经被注册";
		}
		return "注册成功，欢迎您 " + name;
	}

	private static String postForm(String[] session, String fid) {
		if (session == null) {
			return "您还没有登录，请先登录";
		}
		if (!forumExists(fid)) {
			return "该版块不存在";
		}
		return "<form action=\"post.php?\" method=\"post\"><input type=\"hidden\" name=\"verify\" value=\"" + session[1] + "\" />"
				+ "<input type=\"hidden\" name=\"fid\" value=\"" + fid + "\" /><input name=\"atc_title\" />"
				+ "<textarea name=\"atc_content\"></textarea><input type=\"hidden\" name=\"action\" value=\"new\" />"
				+ "<input type=\"hidden\" name=\"step\" value=\"2\" /><input type=\"submit\" value=\"发表帖子\" /></form>";
	}

	private static String newPost(String[] session, Map<String, String> form) {
		if (session == null) {
			return "发帖失败：您还没有登录";
		}
		if (!session[1].equals(form.get("verify"))) {
			return "发帖失败：verify 不正确";
		}
		if (!forumExists(form.get("fid")) || !"new".equals(form.get("action"))) {
			return "发帖失败：该版块不存在";
		}
		String title = form.getOrDefault("atc_title", "");
		String content = form.getOrDefault("atc_content", "");
		if (title.isEmpty() || content.isEmpty()) {
			return "发帖失败：标题和内容不能为空";
		}
		posts.add(new String[] { form.get("fid"), session[0], title, content });
		return "帖子 " + title + " 发帖完毕点击进入主题列表 <a href=\"thread.php?fid=" + form.get("fid") + "\">主题列表</a>";
	}

	private static boolean forumExists(String fid) {
		return fid != null && fid.matches("[2-9]");
	}

	// 解析表单或查询串；值里的中文和空格原样到达，%xx 和 + 按URL编码解码
	private static Map<String, String> parse(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null) {
			return map;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
			for (String c : header.split(";")) {
				c = c.trim();
				if (c.startsWith("sid=")) {
					return c.substring(4);
				}
			}
		}
		return null;
	}

	private static String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}
