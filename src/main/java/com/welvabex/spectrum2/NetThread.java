/*
 * Runs HTTP GET requests on a background thread with its own message loop and posts each response
 * body back to a caller's handler. The constructor builds one client, a context holding a cookie
 * store, and 3-second connect and read timeouts. After start(), run() creates the handler that
 * getHandler() returns. Callers send it messages whose what is an opcode, whose data holds "msg"
 * and "url" strings, and whose obj is the reply handler.
 */
package com.welvabex.spectrum2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

public class NetThread extends Thread {
	private Handler handler = null;
	// 返回的响应信息
	HttpResponse httpResponse = null;
	// 返回的响应信息
	HttpEntity httpEntity = null;
	// Http Client
	DefaultHttpClient mHttpClient = null;
	// Http上下文
	BasicHttpContext mHttpContext = null;
	// Cookie存储
	CookieStore mCookieStore = null;
/*
 * HTTP client 相关接口初始化
 */
	public NetThread() {
		mHttpClient = new DefaultHttpClient();
		mHttpContext = new BasicHttpContext();
		mCookieStore = new BasicCookieStore();
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
		HttpParams httpParams=mHttpClient.getParams();//超时设置
		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 3000);
	}

	/*
	 * 重写run()函数，run函数中启动的消息循环
	 */
	@Override
	public void run() {
		// prepare() must come before the Handler is created so the handler binds to this thread's
		// queue; getHandler() returns null until this point has run.
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.obj must be a Handler or null, otherwise the cast throws.
				GetHttp(msg.what, msg.getData().getString("msg"), msg.getData().getString("url"),(Handler)msg.obj);
			}
		};
		// loop() blocks, so requests are handled one at a time, in arrival order.
		Looper.loop();
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

    /*
     * GetHttp--发送HTTP请求
     * command-- 操作码
     * msg -- 发送的HTTP请求
     * url -- 服务器地址
     * UIhandler -- 用来传递结果的UI线程Handler
     */
	public void GetHttp(int command, String msg, String url, Handler UIhandler) {
		InputStream inputStream = null;
		BufferedReader bufferedReader;
		String line;
		String result = "";
		/* 创建HTTP 请求 */
        String murl = String.format("%s/%s", url,msg);
        System.out.printf("net thread murl=[%s]\n",murl);
		HttpGet httpGet = null;
		try {
			httpGet = new HttpGet(murl);
			// 传送Get 请求
			httpResponse = mHttpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 接受服务器返回的数据
				httpEntity = httpResponse.getEntity();

				// 读取内容
				inputStream = httpEntity.getContent();
				bufferedReader = new BufferedReader(new InputStreamReader(
						inputStream));
				// Lines are concatenated without newline separators.
				while ((line = bufferedReader.readLine()) != null)
					result += line;
			} else // releases the client's one connection for the next request
				EntityUtils.consume(httpResponse.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("gethttp time out");
			// Any failure reports the literal string "null", while a non-200 status leaves result
			// empty.
			result = "null";
		}
		 finally{
			// inputStream is still null unless a 200 body was opened; this catch absorbs that
			// case.
			try{inputStream.close();} catch (Exception e) {e.printStackTrace();};
		 }
		if (command == config.URL_GETVER)
			System.out.println(result);

		System.out.println(result);

		// The reply reuses the request's opcode as what, so the UI side can tell responses apart.
		Message m = new Message();
		Bundle b = new Bundle();
		m.what = command;
		b.putString("response", result);
		m.setData(b);
		if (UIhandler != null)
			UIhandler.sendMessage(m);
	}

}
