/*
 * Sends requests through the app's HttpController to a MusicServer on a free port and checks which
 * event each outcome posts. setUp points both host constants at the server and registers for codes
 * 3003 through 3008. The callback copies each Message into mEvents, and awaitEvent pumps the main
 * looper until one arrives or the time runs out. The tests cover a reply, a missing file, a closed
 * port, a server that never answers, a cancelled task, and how the request builder forms URLs.
 */
package com.cylevia.lib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;
import android.os.Message;

import com.cylevia.lib.Controller;
import com.cylevia.lib.MobileMusicApplication;
import com.cylevia.lib.business.MusicBusinessDefine_Net;
import com.cylevia.lib.business.MusicBusinessDefine_WAP;
import com.cylevia.lib.util.XMLParser;

import server.MusicServer;

/**
 * Round trips through the app's HttpController to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpControllerTest implements MMHttpEventListener {
	private MusicServer mServer;
	private Controller mController;
	private List<Message> mEvents = new ArrayList<Message>();

	@Before
	public void setUp() throws Exception {
		mServer = MusicServer.start(0);
		MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:" + mServer.getPort() + "/";
		MusicBusinessDefine_WAP.CMWAP_HOST_IP = MusicBusinessDefine_Net.NET_HOST_IP;
		mController = MobileMusicApplication.getInstance().getController();
		for (int event = 3003; event <= 3008; event++) {
			mController.addHttpEventListener(event, this);
		}
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	public void handleMMHttpEvent(Message msg) {
		mEvents.add(Message.obtain(msg));
	}

	/**
	 * Returns the oldest event, not a chosen code, so callers assert msg.what; when time runs out
	 * it returns null, and the caller's msg.what then throws and fails the test.
	 */
	private Message awaitEvent(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (mEvents.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return mEvents.isEmpty() ? null : mEvents.remove(0);
	}

	@Test
	public void replyArrivesAsEvent3003WithItsTask() throws Exception {
		HttpController http = mController.getHttpController();
		MMHttpTask first = http.sendRequest(MMHttpRequestBuilder.buildRequest(5004));
		Message msg = awaitEvent(10000);
		assertEquals(3003, msg.what);
		// The posted task is matched by transaction id, and each request gets a new id, as checked
		// below.
		assertEquals(first.getTransId(), ((MMHttpTask) msg.obj).getTransId());
		// The reply body can be read from the task returned by sendRequest once the event has
		// come.
		assertEquals("000000", new XMLParser(first.getResponseBody()).getValueByTag("code"));
		MMHttpTask second = http.sendRequest(MMHttpRequestBuilder.buildRequest(1008));
		assertNotEquals(first.getTransId(), second.getTransId());
		assertEquals(3003, awaitEvent(10000).what);
	}

	@Test
	public void missingFileAndClosedPortFail() throws Exception {
		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(5004);
		// A file path the server has no file for posts 3004, the same code as a stopped server.
		req.setURL(MusicBusinessDefine_Net.NET_HOST_IP + "rdp2/v5.5/file/img/none.png");
		mController.getHttpController().sendRequest(req);
		assertEquals(3004, awaitEvent(10000).what);
		mServer.stop();
		mController.getHttpController().sendRequest(MMHttpRequestBuilder.buildRequest(5004));
		assertEquals(3004, awaitEvent(10000).what);
	}

	@Test
	public void silentServerTimesOutAndCancelledTaskPostsOnly3005() throws Exception {
		// This socket is bound but never accepts, so connections wait in its backlog and no reply
		// ever comes.
		ServerSocket silent = new ServerSocket(0);
		try {
			MusicBusinessDefine_Net.NET_HOST_IP = "http://localhost:" + silent.getLocalPort() + "/";
			HttpController http = mController.getHttpController();
			MMHttpTask cancelled = http.sendRequest(MMHttpRequestBuilder.buildRequest(5004));
			MMHttpTask waiting = http.sendRequest(MMHttpRequestBuilder.buildRequest(5011));
			// Cancelled right after sending: only 3005 is posted for it, within two seconds, while
			// the other request ends with 3006 within 30 s and nothing follows.
			http.cancelTask(cancelled);
			Message msg = awaitEvent(2000);
			assertEquals(3005, msg.what);
			assertEquals(cancelled.getTransId(), ((MMHttpTask) msg.obj).getTransId());
			msg = awaitEvent(30000);
			assertEquals(3006, msg.what);
			assertEquals(waiting.getTransId(), ((MMHttpTask) msg.obj).getTransId());
			assertTrue(mEvents.isEmpty());
		} finally {
			silent.close();
		}
	}

	@Test
	public void builderPutsEachKindOnItsHost() {
		// Two distinct hosts show which one each kind uses: 1000 goes to the WAP host and 5014 to
		// the net host.
		MusicBusinessDefine_WAP.CMWAP_HOST_IP = "http://wap.localhost:1/";
		MusicBusinessDefine_Net.NET_HOST_IP = "http://net.localhost:2/";
		assertEquals("http://wap.localhost:1/rdp2/v5.5/init.do", MMHttpRequestBuilder.buildRequest(1000).getUrlWithParams());
		MMHttpRequest req = MMHttpRequestBuilder.buildRequest(5014);
		req.addUrlParams("title", "a b");
		req.addUrlParams("searchtype", "1");
		// Params are form-encoded in the order added, so a space becomes +.
		assertEquals("http://net.localhost:2/rdp2/v5.5/search.do?title=a+b&searchtype=1", req.getUrlWithParams());
		req.setURL("http://net.localhost:2/rdp2/v5.5/songs.do?groupcode=G1");
		// When the URL already has a query, the params follow it after & instead of replacing it.
		assertEquals("http://net.localhost:2/rdp2/v5.5/songs.do?groupcode=G1&title=a+b&searchtype=1", req.getUrlWithParams());
		assertEquals(5014, req.getReqType());
	}
}
