package com.cylevia.lib.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.dispatcher.Dispatcher;
import com.cylevia.lib.net.NetUtil;
import com.cylevia.lib.util.MyLogger;

/**
 * Sends requests on worker threads and posts their outcome as HTTP events (msg.obj the task).
 */
public class HttpController {
	private static final MyLogger logger = MyLogger.getLogger("HttpController");

	// reply in
	private static final int EVENT_RESPONSE = 3003;

	// IO error or a status other than 200
	private static final int EVENT_FAIL = 3004;

	private static final int EVENT_CANCELED = 3005;

	private static final int EVENT_TIMEOUT = 3006;

	// started on WAP, now on another network: offer the switch
	private static final int EVENT_WAP_MISMATCH = 3007;

	// connect and read timeout, ms
	private static final int TIMEOUT = 20000;

	private MobileMusicApplication mApp;

	public HttpController(MobileMusicApplication app) {
		mApp = app;
	}

	public MMHttpTask sendRequest(MMHttpRequest req) {
		logger.v("sendRequest() ---> Enter");
		if (req == null) {
			logger.e("sendRequest() no request");
			return null;
		}
		final MMHttpTask task = new MMHttpTask(req);
		Thread worker = new Thread(new Runnable() {
			public void run() {
				doSend(task);
			}
		}, "MMHttpTask-" + task.getTransId());
		worker.setDaemon(true);
		worker.start();
		logger.v("sendRequest() ---> Exit " + task.getTransId());
		return task;
	}

	// the flag is passed on first-page and init requests; no caller shows that it changes the
	// send, so it is the same send
	public MMHttpTask sendRequest(MMHttpRequest req, boolean isFirstRequest) {
		return sendRequest(req);
	}

	// a cancelled task posts 3005 and no other event
	public void cancelTask(MMHttpTask task) {
		logger.v("cancelTask() ---> Enter");
		if (task != null && task.finish()) {
			HttpURLConnection conn = task.getConnection();
			if (conn != null) {
				conn.disconnect();
			}
			post(EVENT_CANCELED, task);
		}
		logger.v("cancelTask() ---> Exit");
	}

	// runs on the worker thread
	private void doSend(MMHttpTask task) {
		logger.v("doSend() ---> Enter " + task.getTransId());
		// the app was started on WAP, but a network other than WAP is up now (with none up the
		// send just fails)
		if (NetUtil.isNetStateWap()) {
			int state = NetUtil.getNetWorkState(mApp);
			if (state != NetUtil.NET_STATE_CMWAP && state != NetUtil.NET_STATE_NONE) {
				finish(task, EVENT_WAP_MISMATCH);
				return;
			}
		}
		MMHttpRequest req = task.getRequest();
		HttpURLConnection conn = null;
		int event;
		try {
			String url = req.getUrlWithParams();
			logger.d("doSend() type " + req.getReqType());
			conn = (HttpURLConnection) new URL(url).openConnection();
			task.setConnection(conn);
			if (task.isDone()) {
				// cancelled before the connection was kept
				conn.disconnect();
				return;
			}
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setUseCaches(false);
			for (String[] header : req.getHeaders()) {
				conn.setRequestProperty(header[0], header[1] == null ? "" : header[1]);
			}
			String body = req.getReqBodyString();
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = conn.getOutputStream();
				out.write(bytes);
				out.close();
			} else {
				conn.setRequestMethod("GET");
			}
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				task.setResponseBody(readAll(conn.getInputStream()));
				event = EVENT_RESPONSE;
			} else {
				logger.e("doSend() status " + status);
				event = EVENT_FAIL;
			}
		} catch (SocketTimeoutException e) {
			logger.e("doSend() timeout: " + e);
			event = EVENT_TIMEOUT;
		} catch (Exception e) {
			// IO errors, and a missing or bad URL
			logger.e("doSend() failed: " + e);
			event = EVENT_FAIL;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		finish(task, event);
		logger.v("doSend() ---> Exit " + task.getTransId());
	}

	// posts the event unless the task was cancelled meanwhile
	private void finish(MMHttpTask task, int event) {
		if (task.finish()) {
			post(event, task);
		}
	}

	private void post(int event, MMHttpTask task) {
		logger.v("post() " + event + " transId " + task.getTransId());
		Dispatcher d = mApp.getEventDispatcher();
		d.sendMessage(d.obtainMessage(event, task));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
