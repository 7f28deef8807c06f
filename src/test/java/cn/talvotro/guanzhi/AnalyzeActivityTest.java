/*
 * Checks AnalyzeActivity via Share.start while a local HttpServer, set as the JVM's HTTP proxy,
 * answers its lookups; each test sets status and body first, then checks the URIs in asked and the
 * downloads queued.
 */
package cn.talvotro.guanzhi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AnalyzeActivityTest {

	/**
	 * QUEUED starts with a space because Share.downloads joins each URI and its description with
	 * one.
	 */
	static final String LINK = "https://www.zhihu.com/question/1", A = "https://v.example/a.mp4", B = "https://v.example/b.mp4", QUEUED = " 正在下载知乎视频";

	HttpServer server;
	/**
	 * Written on the server's thread and read by the test, hence a synchronized Vector.
	 */
	Vector<String> asked = new Vector<String>();
	int status = 200;
	byte[] body = ("[\"" + A + "\"]").getBytes();

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Requests to any http host, such as api.example, now reach this server, which records the
		// proxied request's full absolute URL.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void zhihuLinksAreLookedUpAndDownloaded() throws Exception {
		assertTrue(Share.start("看看 " + LINK + " 这个").isFinishing());
		assertTrue(Share.start(LINK).isFinishing());
		// Text without a Zhihu link makes no lookup, so only the two shares above are recorded.
		Share.start("https://www.example.com/1 没有知乎");
		String api = "http://api.example/letter/api/v1/zhihu.php?url=https%3A%2F%2Fwww.zhihu.com%2Fquestion%2F1";
		assertEquals(asList(api, api), asked);
		assertEquals(asList(A + QUEUED, A + QUEUED), Share.downloads());
	}

	@Test
	public void admTakesTheLinkWhenInstalled() throws Exception {
		// With either ADM package installed, the link is handed to its AEditor activity instead of
		// being queued.
		assertEquals("com.dv.adm/com.dv.adm.AEditor " + A, Share.started(Share.start(LINK, "com.dv.adm")));
		assertEquals("com.dv.adm.pay/com.dv.adm.pay.AEditor " + A, Share.started(Share.start(LINK, "com.dv.adm.pay")));
		assertEquals(0, Share.downloads().size());
	}

	@Test
	public void severalLinksAreChosenInADialog() throws Exception {
		body = ("[\"" + A + "\",\"" + B + "\"]").getBytes();
		Share.start(LINK);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new String[] {"下载第 1 个视频", "下载第 2 个视频"}, shadowOf(dialog).getItems());
		// Item 1 is zero-based, so the second entry, B, is queued; the positive button below
		// queues both A and B, and cancelling queues nothing.
		shadowOf(dialog).clickOnItem(1);
		Share.start(LINK);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AnalyzeActivity cancelled = Share.start(LINK);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
		assertEquals(asList(B + QUEUED, A + QUEUED, B + QUEUED), Share.downloads());
	}

	@Test
	public void failedAnswersCloseAndGzipIsRead() throws Exception {
		// A 500 and a non-JSON body each finish the activity without queuing anything.
		status = 500;
		assertTrue(Share.start(LINK).isFinishing());
		status = 200;
		body = "<html>".getBytes();
		assertTrue(Share.start(LINK).isFinishing());
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write(("[\"" + B + "\"]").getBytes());
		}
		// No Content-Encoding header is sent, so the gzip-compressed array must be recognised from
		// the body itself.
		body = gzip.toByteArray();
		Share.start(LINK);
		assertEquals(asList(B + QUEUED), Share.downloads());
	}
}
