/*
 * Runs one login, post and logout pass on the main thread through the HttpRequestor field, logs
 * the timed login and post through its Reporter, then closes a static connection pool and requests
 * the test summary. A static initializer also builds a pooled Apache HttpClient with 20-second
 * timeouts. sendGet and sendPost send requests through that client and return the body decoded as
 * UTF-8, or an empty string when an exception is caught. The login, post and logout steps call the
 * requestor field's methods, not these static-client ones.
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

public class PhpwindThree {

        //申明一个HttpRequestor类型的变量hr，并初始化
    private HttpRequestor hr = new HttpRequestor();
    /**
     * Instance Reporter; the summary at the end is requested from this same object.
     */
    private Reporter report = new Reporter();

        /**
         * main()，实现主功能
         * @param args 程序运行参数
         */
        public static void main(String[] args) {

            // The static version is set before any of the three steps logs anything.
            Reporter.version = "1.0.2";
            //创建PhpwindThree的对象
            PhpwindThree pwt = new PhpwindThree();

            //调用doLogin()方法，实现登录
            pwt.doLogin();
            //调用doPost()方法，实现发帖
            pwt.doPost();
            //调用doLogout()方法，实现登出
            pwt.doLogout();

            // Closes the pool the static client was built on. Static initializers run in textual
            // order, so connManager exists before the static block sets 100 total connections and,
            // through getMaxTotal, 100 per route. The close runs after logout and before the
            // summary.
            connManager.close();

            pwt.report.getTestSummary();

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
            // Elapsed ms of the login POST, e.g. start 400 and end 1150 give 750.
            int rtime=(int)(end-start);

            int bytes = response.length();
            String tname=Thread.currentThread().getName();
            String status="失败";
            // Success means only that the fixed login phrase is present; an empty body leaves the
            // failure text.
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
            // The index from nextInt(8) is 0 to 7, so index 7 gives board 9, the last id.
            int fid = fidArray[new Random().nextInt(fidArray.length)];
            int sequence = (int) (Math.random() * 1000000);
            String headline = "这是一个帖子的标题-" + sequence;
            String content = "这是一个帖子的内容 " + sequence;
            String getUrl = "http://localhost/phpwind/post.php?fid=" + fid;
            String respForum = hr.sendGet(getUrl);
            // The post form of that board is read first, so its verify token can be sent in the
            // POST below.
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
            // fid appears in both the form URL and this body, so the token and the post target the
            // same board.
            postData += "&step=2&pid=&action=new&fid=" + fid + "&tid=&article=0&special=0";

            long start=System.currentTimeMillis();
            // Timing covers only this POST, not the form GET above.
            String respPost = hr.sendPost(postUrl, postData);
            long end=System.currentTimeMillis();
            int rtime=(int)(end-start);

            int bytes = respPost.length();
            String tname=Thread.currentThread().getName();
            String status="失败";

            // Status depends only on the fixed completion phrase in the reply.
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
            // The quit token comes from the home page and is read through the requestor field that
            // performed the login.
            String verifyLogout = hr.findSingleData(response, "quit&verify=", "\">");
            //通过请求http://localhost/phpwind/login.php?action=quit&verify=xxx地址，完成用户登出操作
            hr.sendGet("http://localhost/phpwind/login.php?action=quit&verify=" + verifyLogout);
        }

        // 客户端请求参数类
        private static RequestConfig requestConfig;
        //连接池类
        private static PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        //HttpClient类
        private static CloseableHttpClient httpClient;

        // 静态代码块，完成连接池和客户端请求参数的初始化操作
        static {
            // 设置最大并发连接数 ，100个
            connManager.setMaxTotal(100);
            // 设置每个路由的默认最大并发连接数
            connManager.setDefaultMaxPerRoute(connManager.getMaxTotal());

            // 请求配置，设置连接超时、响应超时，从连接池获取连接的超时
            RequestConfig.Builder configBuilder = RequestConfig.custom();
            // 设置连接超时限制20秒
            configBuilder.setConnectTimeout(20 * 1000);
            // 设置读取超时限制20秒
            configBuilder.setSocketTimeout(20 * 1000);
            // 设置从连接池获取连接的限制
            configBuilder.setConnectionRequestTimeout(20 * 1000);
            // 实例化配置对象
            requestConfig = configBuilder.build();
            // 创建HttpClient
            httpClient = HttpClients.custom()
                    .setConnectionManager(connManager)
                    .build();
        }

        /**
         * 发送HTTP Get请求，获取对应的反馈数据
         * @param getUrl Get请求的地址
         * @return String类型，服务器反馈回来的数据
         */
        public String sendGet(String getUrl) {

            //设置Get请求的返回数据对象
            String result = "";

            // The GET adds a keep-alive header, applies the static request config and runs on the
            // pooled client; result stays empty when there is no entity.
            try {
                //初始化一个请求头HttpGet
                HttpGet request = new HttpGet(getUrl);
                //设置Get请求的头信息
                request.addHeader(new BasicHeader("Connection", "keep-alive"));
                //设置客户端请求参数
                request.setConfig(requestConfig);
                //模拟用户请求，发起请求，获取服务器反馈回来的数据
                CloseableHttpResponse response = httpClient.execute(request);

                //使用response对象调用getEntity()获取请求正文(body)数据，使用HttpEntity类型的对象接收
                HttpEntity entity = response.getEntity();
                //当Get反馈回来的数据不为空
                if(entity != null) {
                    //使用EntityUtils.toString()方法，把信息反馈回来的body数据转化为字符串类型，使用UTF-8编码格式
                    result = EntityUtils.toString(entity, "UTF-8");
                }
            } catch (IOException e) {
                // After an IOException the trace is printed and the initial empty string is
                // returned, since result is assigned only after the body has been read in full.
                e.printStackTrace();
            }
            //返回Get请求反馈回来的数据
            return result;
        }

        /**
         * 发送HTTP Post请求，获取对应的反馈数据
         * @param postUrl Post请求的地址
         * @param postData Post请求的数据
         * @return String类型，服务器反馈回来的数据
         */
        public String sendPost(String postUrl, String postData) {
            //初始化一个请求头HttpPost
            HttpPost request = new HttpPost(postUrl);
            //返回CloseableHttpResponse对象数据
            CloseableHttpResponse response = null;
            //请求的返回数据
            String result = "";

            // Unlike sendGet, this catches any Exception, not just IOException.
            try {
                // These limits come from the static block: 20000 ms each for connecting, socket
                // reads and leasing a pooled connection.
                request.setConfig(requestConfig);
                //设置Post请求的文件数据正文
                StringEntity entity = new StringEntity(postData, "UTF-8");
                //设置文件正文的格式类型和编码格式
                entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
                //把Post请求的文件数据正文，设置到请求头的正文数据中
                request.setEntity(entity);

                //发起请求，获取服务器反馈回来的数据
                response = httpClient.execute(request);

                //使用EntityUtils.toString()方法，把信息反馈回来的body数据转化为字符串类型，使用UTF-8编码格式
                result = EntityUtils.toString(response.getEntity(), "UTF-8");

            } catch(Exception e){
                // The trace goes to standard error and the empty result is returned; no exception
                // reaches the caller.
                e.printStackTrace();
            }
            //返回Post请求反馈回来的数据
            return result;
        }

    }
