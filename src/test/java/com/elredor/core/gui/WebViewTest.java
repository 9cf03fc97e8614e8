/*
 * Tests the engine-facing web view under Robolectric at xhdpi, calling the view's WebViewClient
 * and the page's JavaScript bridge directly as the platform and the page would. Each test gets a
 * fresh view over a new layout. Helpers fetch the single child view, finish a load, call the
 * bridge only through methods the page could see, and drain the native event thread before reading
 * what EngineWebView recorded. Load callbacks and page messages reach the engine through that
 * thread, so assertions on them must wait for it.
 */
package com.elredor.core.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.elredor.core.framework.NativeApplication;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WebViewTest
{
	private RelativeLayout layout;
	private EngineWebView webView;

	@Before
	public void createOverEngineView()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		// The handle 7 appears as the first argument of every expected engine call.
		webView = new EngineWebView(activity, layout, 7);
	}

	private android.webkit.WebView view()
	{
		// Exactly one child is expected at every point, so a load that left the old view in place
		// fails here.
		assertEquals(1, layout.getChildCount());
		return (android.webkit.WebView) layout.getChildAt(0);
	}

	/** What the engine got, once the native event thread has run every event handed to it before. */
	private List<String> engineCalls() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		NativeApplication.getInstance().processEvent(done::countDown);
		// The event thread is single and in order, so once this latch opens every earlier event
		// has run; a ten-second timeout fails the test instead of hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return webView.getCalls();
	}

	/** Calls the bridge as the page does: Android hands the page only the methods marked @JavascriptInterface. */
	private Object fromPage(String name, Object... arguments) throws Exception
	{
		Object bridge = shadowOf(view()).getJavascriptInterface("CocoonJS");
		// getMethods sees only public methods, and the first one with the name is invoked, so
		// overloads are not told apart. A bridge method without @JavascriptInterface fails the
		// test, because Android would not show it to the page.
		for (Method method : bridge.getClass().getMethods())
		{
			if (method.getName().equals(name))
			{
				assertNotNull(name + " is hidden from the page", method.getAnnotation(JavascriptInterface.class));
				return method.invoke(bridge, arguments);
			}
		}
		throw new AssertionError("no bridge method " + name);
	}

	private void finishLoad(String url)
	{
		WebViewClient client = shadowOf(view()).getWebViewClient();
		client.onPageStarted(view(), url, null);
		client.onPageFinished(view(), url);
	}

	/** Runs evaluateJSScriptForResult on an engine thread, and answers it from the page once the script is in it. */
	private String answerScript(String script, String answer) throws Exception
	{
		FutureTask<String> engine = new FutureTask<>(() -> webView.evaluateJSScriptForResult(script));
		new Thread(engine).start();
		long deadline = System.currentTimeMillis() + 10000;
		// Waits for the exact result script in the view, running the main looper's pending work
		// between checks, so the page's answer is sent only after the script arrived; the deadline
		// bounds the wait to ten seconds.
		while (!("javascript:var __ret=" + script + "; window.CocoonJS.CocoonJSResult(__ret);").equals(shadowOf(view()).getLastLoadedUrl()))
		{
			assertTrue("the script never reached the page", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		fromPage("CocoonJSResult", answer);
		return engine.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void createsHiddenConfiguredViewWithBridge()
	{
		android.webkit.WebView view = view();
		// A new view starts hidden (GONE), with a transparent background, JavaScript on and the
		// bridge registered as CocoonJS.
		assertEquals(View.GONE, view.getVisibility());
		assertFalse(webView.isVisible());
		assertEquals(Color.TRANSPARENT, shadowOf(view).getBackgroundColor());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertTrue(shadowOf(view).getJavascriptInterface("CocoonJS") instanceof WebView.JSCallbackObject);
	}

	@Test
	public void loadFromPathReplacesViewAndTellsEngine() throws Exception
	{
		android.webkit.WebView old = view();
		String path = "file:///android_asset/index.html";
		webView.loadFromPath(path);

		// Loading destroys the current view and puts a new one in its place, so view() must be
		// fetched again afterwards.
		assertTrue(shadowOf(old).wasDestroyCalled());
		assertNotSame(old, view());
		assertEquals(path, shadowOf(view()).getLastLoadedUrl());
		assertEquals(path, webView.getURL());
		finishLoad(path);
		// The bindings are restored first, before the page start and load are reported.
		assertEquals(Arrays.asList("nativeWebViewRestoreAllJSBindingsAndDependencies(7)", "nativeWebViewOnPageStarted(7)",
				"nativeWebViewOnPageLoaded(7)"), engineCalls());
	}

	@Test
	public void loadURLReportsNoLoadForAnchorAndReportsFailure() throws Exception
	{
		String url = "http://localhost/game.html#level2";
		webView.loadURL(url);
		assertEquals(url, shadowOf(view()).getLastLoadedUrl());
		finishLoad(url);
		// Unlike the loadFromPath test, no nativeWebViewOnPageLoaded is expected here; the failure
		// reaches the engine with code -2, the description and the URL as received.
		shadowOf(view()).getWebViewClient().onReceivedError(view(), -2, "host lookup failed", url);

		assertEquals(Arrays.asList("nativeWebViewRestoreAllJSBindingsAndDependencies(7)", "nativeWebViewOnPageStarted(7)",
				"nativeWebViewOnPageFailed(7, -2, host lookup failed, " + url + ")"), engineCalls());
	}

	@Test
	public void placesView()
	{
		webView.show();
		assertTrue(webView.isVisible());
		webView.hide();
		assertFalse(webView.isVisible());

		webView.setFullScreen();
		assertTrue(webView.isVisible());
		// Full screen fills the parent in both directions and also shows the view.
		assertEquals(LayoutParams.MATCH_PARENT, view().getLayoutParams().width);
		assertEquals(LayoutParams.MATCH_PARENT, view().getLayoutParams().height);

		webView.hide();
		Rect rect = new Rect(10, 20, 110, 70);
		webView.setRectangle(rect);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view().getLayoutParams();
		// At xhdpi the density is 2, so the 100x50 rectangle at (10, 20) becomes 200x100 px with
		// margins 20 and 40, and setting it shows the hidden view again.
		assertEquals(200, params.width);
		assertEquals(100, params.height);
		assertEquals(20, params.leftMargin);
		assertEquals(40, params.topMargin);
		assertTrue(webView.isVisible());
		assertEquals(rect, webView.getRectangle());
	}

	@Test
	public void runsScriptsAndReturnsThePageAnswer() throws Exception
	{
		webView.evaluateJSScript("start()");
		assertEquals("javascript:start()", shadowOf(view()).getLastLoadedUrl());

		finishLoad("file:///android_asset/index.html");
		engineCalls();
		assertEquals("1200", answerScript("getScore()", "1200"));
		// A null answer from the page comes back to the engine as an empty string.
		assertEquals("", answerScript("getPlayer()", null));

		// Until the page that a script loads has finished, an engine thread's script isn't run and has no result.
		assertEquals("true", answerScript("loadPath('level2.html')", "true"));
		// Returns "" at once, with no answer from the page, because the level2 load that the
		// previous script started has not finished.
		assertEquals("", webView.evaluateJSScriptForResult("getScore()"));
	}

	@Test
	public void pageMessagesReachEngine() throws Exception
	{
		fromPage("CocoonJSMessage", "cocoonjs://start");
		fromPage("CocoonJSMessageBinary", "cocoonjb://save", "\u0102A");
		assertEquals(Arrays.asList("nativeWebViewProcessMessage(7, cocoonjs://start)",
				"nativeWebViewProcessMessageBinary(7, cocoonjb://save, [1, 2, 0, 65])"), engineCalls());

		// EngineWebView answers "handled " plus the text after the prefix.
		assertEquals("handled ask", fromPage("CocoonJSMessageForResult", "cocoonjs://ask"));
		// The for-result call runs before fromPage returns its answer, so it is already recorded
		// as the third call, with no drain needed.
		assertEquals("nativeWebViewProcessMessageForResult(7, cocoonjs://ask)", webView.getCalls().get(2));

		fromPage("log", "ready");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("IDTK");
		// The bridge's log call writes under tag IDTK with the prefix "CocoonJS.log: ".
		assertEquals("CocoonJS.log: ready", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void messagesWithoutTheirPrefixAreDropped() throws Exception
	{
		fromPage("CocoonJSMessage", "start");
		fromPage("CocoonJSMessage", "cocoonjb://start");
		fromPage("CocoonJSMessage", "cocoonjs://");
		fromPage("CocoonJSMessage", (Object) null);
		fromPage("CocoonJSMessageBinary", "cocoonjs://save", "A");
		assertNull(fromPage("CocoonJSMessageForResult", "ask"));
		assertEquals(Collections.emptyList(), engineCalls());
	}

	@Test
	public void endRemovesAndDestroysView()
	{
		android.webkit.WebView view = view();
		// end takes the view out of the layout and destroys it.
		webView.end();
		assertEquals(0, layout.getChildCount());
		assertTrue(shadowOf(view).wasDestroyCalled());
	}
}
