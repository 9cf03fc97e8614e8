/*
 * Walks an EngineWebView through one run and prints each outcome: creation over a layout, a page
 * load finished through the view's WebViewClient, placement, scripts with and without a result,
 * page messages through the CocoonJS bridge, and removal. Calls that reach the engine come through
 * the native event thread, so the run drains that thread before reading them. It ends by parsing a
 * score and an achievement response.
 */
package com.elredor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.com.elredor.service.social.Achievement;
import android.com.elredor.service.social.UserScore;
import android.graphics.Rect;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.gui.EngineWebView;
import com.elredor.core.gui.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: under Robolectric it plays the engine's and the platform's part, drives the web view
 * through each of its jobs, and prints what the engine stand-in received. Run it with
 * mvn -B -q test -Dtest=WebViewExample
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewExample
{
	@Test
	public void run() throws Exception
	{
		// Sends android.util.Log output, including the page's log call, to the console.
		ShadowLog.stream = System.out;
		// The engine lays the web view over its own view.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		// The 1 passed here is the engine handle that appears first in every recorded call.
		EngineWebView webView = new EngineWebView(activity, layout, 1);
		System.out.println("created: " + layout.getChildCount() + " view in the layout, visible " + webView.isVisible());

		// Load a page; the platform finishes it through the view's WebViewClient.
		webView.loadFromPath("file:///android_asset/index.html");
		// Fetched only after loadFromPath, because loading replaces the view with a new one.
		android.webkit.WebView view = (android.webkit.WebView) layout.getChildAt(0);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// No page is really loaded, so the run calls the client's start and finish callbacks
		// itself, as the platform would.
		client.onPageStarted(view, webView.getURL(), null);
		client.onPageFinished(view, webView.getURL());
		System.out.println("loaded: " + webView.getURL());

		webView.setRectangle(new Rect(0, 0, 320, 240));
		webView.show();
		System.out.println("placed: " + webView.getRectangle() + ", " + view.getLayoutParams().width + "x"
				+ view.getLayoutParams().height + " px, visible " + webView.isVisible());

		webView.evaluateJSScript("startGame()");
		System.out.println("script: " + shadowOf(view).getLastLoadedUrl());

		// The engine asks for a result on its own thread; the page answers through the bridge.
		FutureTask<String> engine = new FutureTask<>(() -> webView.evaluateJSScriptForResult("getScore()"));
		// Drains the event thread so the load events are handled before the engine asks for a
		// result, as the tests do before a script for result.
		waitForEvents();
		new Thread(engine).start();
		// Runs the main looper's pending work until the result script shows up in the view, so
		// that the answer follows the script.
		while (!shadowOf(view).getLastLoadedUrl().startsWith("javascript:var __ret"))
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		WebView.JSCallbackObject page = (WebView.JSCallbackObject) shadowOf(view).getJavascriptInterface("CocoonJS");
		// Unblocks the engine thread, whose evaluateJSScriptForResult then returns 1200.
		page.CocoonJSResult("1200");
		System.out.println("script result: " + engine.get(10, TimeUnit.SECONDS));

		page.CocoonJSMessage("cocoonjs://levelComplete");
		page.CocoonJSMessageBinary("cocoonjb://save", "\u0102A");
		waitForEvents();
		// Answered on this thread: EngineWebView returns "handled " plus the text after the
		// prefix, here "handled nextLevel".
		System.out.println("message for result answered: " + page.CocoonJSMessageForResult("cocoonjs://nextLevel"));
		page.log("page says hello");
		System.out.println("the engine received:");
		for (String call : webView.getCalls())
		{
			System.out.println("  " + call);
		}

		webView.end();
		System.out.println("ended: " + layout.getChildCount() + " views in the layout");

		// The score's application ID is read from the application's name, here "Racer".
		UserScore score = UserScore.instanceFromJSONObject(new JSONObject(
				"{\"user\":{\"id\":\"u1\",\"name\":\"Ana\"},\"application\":{\"name\":\"Racer\"},\"score\":420}"));
		System.out.println("score: " + score.getUser().getUserName() + " (" + score.getUser().getUserID() + ") has "
				+ score.getScore() + " in " + score.getApplicationID());
		Achievement achievement = Achievement.instanceFromJSONObject(new JSONObject(
				"{\"from\":{\"id\":\"u1\"},\"application\":{\"id\":\"app9\"},\"publish_time\":1700000000,"
				+ "\"achievement\":{\"id\":\"a3\",\"title\":\"First win\"}}"));
		System.out.println("achievement: " + achievement.getAchievementTitle() + " (" + achievement.getAchievementInfoID()
				+ ") by " + achievement.getUserID() + " in " + achievement.getApplicationID() + " at " + achievement.getCreationTime());
	}

	private static void waitForEvents() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// The event thread runs events one at a time in order, so the latch opens only after every
		// earlier event; the wait gives up after ten seconds.
		NativeApplication.getInstance().processEvent(done::countDown);
		done.await(10, TimeUnit.SECONDS);
	}
}
