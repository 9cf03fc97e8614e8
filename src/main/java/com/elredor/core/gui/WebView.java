/*
 * Wraps an Android WebView inside a parent layout and bridges it to native code through the handle
 * given to the constructor. Every change to the view is posted to the UI thread with
 * runOnUiThread, while page events and messages from JavaScript reach the native side through
 * NativeApplication.processEvent. The page calls back into Java through JSCallbackObject;
 * evaluateJSScriptForResult uses that path, blocking on a shared condition until the page posts
 * its result. Loading a URL or path replaces the whole view with a new one, re-registers the
 * JavaScript interface and asks native code to restore its bindings.
 */
package com.elredor.core.gui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.util.Condition;
import com.elredor.core.util.Log;

public class WebView{
	/**
	 * Handle passed unchanged to every native call, so the native side can tell which wrapper an
	 * event belongs to.
	 */
	private long nativePtr;
	private Activity activity;
	private ViewGroup parentLayout;
	private android.webkit.WebView webView = null;
	private String currentURL;
	/**
	 * Last visibility requested through show, hide or setFullScreen; each newly built view is
	 * given this value, so a reload keeps it shown or hidden.
	 */
	private int visibility;
	/**
	 * Display density; setRectangle multiplies rectangle values by it to get pixels.
	 */
	private float scale;
	private Rect rect;
	/**
	 * Written by CocoonJSResult and read by evaluateJSScriptForResult after its wait ends; null is
	 * returned to callers as an empty string.
	 */
	private String cocoonJSResult;
	private String cocoonJSMessageForResultResult;
	/**
	 * Blocks evaluateJSScriptForResult until the page posts its result: reset before the script is
	 * posted, set_true from CocoonJSResult.
	 */
	private Condition condition = new Condition(false);
	/**
	 * Set only after native code has handled a finished page; evaluateJSScriptForResult skips
	 * scripts on other threads while it is false.
	 */
	private boolean pageLoaded;
	private JSCallbackObject jsCallbackObject;

	public WebView(Activity activity_, ViewGroup parentLayout_, long nativePtr_)
	{
		parentLayout = parentLayout_;
		activity = activity_;
		this.nativePtr = nativePtr_;
		
		jsCallbackObject = new JSCallbackObject();
		
		scale = activity.getResources().getDisplayMetrics().density;
		visibility = View.GONE;

		// The view is built asynchronously, so webView stays null until this runnable has run; the
		// methods that check for null do nothing in that window.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run(){
				webView = new android.webkit.WebView(activity);
				webView.setBackgroundColor(Color.TRANSPARENT);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setLoadsImagesAutomatically(true);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setBlockNetworkLoads(false);
				webView.getSettings().setBuiltInZoomControls(false);
				
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				
			    webView.getSettings().setDomStorageEnabled(true);
			    
			    webView.clearCache(true);
			    
			    webView.setScrollbarFadingEnabled(false);
			    webView.setScrollBarStyle(android.webkit.WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				
				webView.setNetworkAvailable(true);
				webView.setWebViewClient(new WebViewClient());
				webView.setWebChromeClient(new WebChromeClient());

				// Exposes the callback object to page scripts, which reach it as window.CocoonJS,
				// the name the wrapped scripts below call.
				webView.addJavascriptInterface(jsCallbackObject, "CocoonJS");
				// Starts from an empty HTML document, so script calls have a page to run in before
				// any URL is loaded.
				webView.loadData("<html></html>", "text/html", "UTF-8");
				webView.setVisibility(visibility);
				
				parentLayout.addView(webView);
			}
		});		
	}

	
	public void init()
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "init (Thread:" + Thread.currentThread().getName() + ")");
		activity.runOnUiThread(new Runnable()
		{		
			@Override
			public void run()
			{
				webView = new android.webkit.WebView(activity);
				webView.setBackgroundColor(Color.TRANSPARENT);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setLoadsImagesAutomatically(true);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setBlockNetworkLoads(false);
				webView.getSettings().setBuiltInZoomControls(false);
				
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				
			    webView.getSettings().setDomStorageEnabled(true);
			    
			    webView.clearCache(true);
			    
			    webView.setScrollbarFadingEnabled(false);
			    webView.setScrollBarStyle(android.webkit.WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				
				webView.setNetworkAvailable(true);
				webView.setWebViewClient(new WebViewClient());
				webView.setWebChromeClient(new WebChromeClient());

				webView.addJavascriptInterface(jsCallbackObject, "CocoonJS");
				webView.loadData("<html></html>", "text/html", "UTF-8");
				webView.setVisibility(visibility);
				
				parentLayout.addView(webView);
			}
		});		
	}

	public void end()
	{
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "end (Thread:" + Thread.currentThread().getName() + ")");
		activity.runOnUiThread(new Runnable()
		{		
			@Override
			public void run(){
				parentLayout.removeView(webView);
				webView.destroy();
				webView = null;
			}
		});		
	}

	public void loadURL(final String url)
	{
		// Recorded on the calling thread at once, so getURL returns the new address even before
		// the UI thread has swapped the view.
		currentURL = url;
		activity.runOnUiThread(new Runnable()
		{		
			@Override
			public void run(){
				// The old view is removed and destroyed and a new one is built with the same
				// settings, so nothing from the previous page carries over.
				parentLayout.removeView(webView);
				webView.destroy();
				webView = new android.webkit.WebView(activity);
				webView.setBackgroundColor(Color.TRANSPARENT);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setLoadsImagesAutomatically(true);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setBlockNetworkLoads(false);
				webView.getSettings().setBuiltInZoomControls(false);
				
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				
			    webView.getSettings().setDomStorageEnabled(true);
			    
			    webView.clearCache(true);
			    
			    webView.setScrollbarFadingEnabled(false);
			    webView.setScrollBarStyle(android.webkit.WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				
				webView.setNetworkAvailable(true);
				webView.setWebViewClient(new WebViewClient());
				webView.setWebChromeClient(new WebChromeClient());

				webView.addJavascriptInterface(jsCallbackObject, "CocoonJS");
				
				// The new view has no page state yet, so native code is asked to restore its
				// JavaScript bindings and dependencies before the URL is loaded.
				NativeApplication.getInstance().processEvent(new Runnable()
				{
					@Override
					public void run()
					{							
						nativeWebViewRestoreAllJSBindingsAndDependencies(nativePtr);
					}
				});
				
				webView.loadUrl(url);
				webView.setVisibility(visibility);
				
				// Added to the layout only after loading starts and visibility is applied.
				parentLayout.addView(webView);
			}
		});		
	}
	
	/**
	 * Same view replacement as loadURL; the path is passed to loadUrl unchanged.
	 */
	public void loadFromPath(final String path)
	{
		currentURL = path;
		activity.runOnUiThread(new Runnable()
		{		
			@Override
			public void run(){
				parentLayout.removeView(webView);
				webView.destroy();
				webView = new android.webkit.WebView(activity);
				webView.setBackgroundColor(Color.TRANSPARENT);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setLoadsImagesAutomatically(true);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setBlockNetworkLoads(false);
				webView.getSettings().setBuiltInZoomControls(false);

				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				
			    webView.getSettings().setDomStorageEnabled(true);
			    
			    webView.clearCache(true);
				
			    webView.setScrollbarFadingEnabled(false);
			    webView.setScrollBarStyle(android.webkit.WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				
				webView.setNetworkAvailable(true);
				webView.setWebViewClient(new WebViewClient());
				webView.setWebChromeClient(new WebChromeClient());

				webView.addJavascriptInterface(jsCallbackObject, "CocoonJS");
				
				NativeApplication.getInstance().processEvent(new Runnable()
				{
					@Override
					public void run()
					{							
						nativeWebViewRestoreAllJSBindingsAndDependencies(nativePtr);
					}
				});
				
				webView.loadUrl(path);
				webView.setVisibility(visibility);
				
				parentLayout.addView(webView);
			}
		});		
	}

	public String getURL()
	{
		return currentURL;
	}

	public void show()
	{
		if (webView!=null)
		{
			activity.runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					visibility = View.VISIBLE;
					webView.setVisibility(visibility);
				}
			});
		}
	}

	public void hide()
	{
		if (webView!=null)
		{
			activity.runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					visibility = View.GONE;
					webView.setVisibility(visibility);
				}
			});
		}
	}

	/**
	 * Reads the view's own state rather than the visibility field, and reports false once end has
	 * cleared the view.
	 */
	public boolean isVisible()
	{
		if (webView!=null)
		{
			return (webView.getVisibility()==View.VISIBLE);
		}
		return false;
	}

	public void setFullScreen()
	{
		if (webView!=null)
		{
			activity.runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					visibility = View.VISIBLE;
					webView.setVisibility(visibility);
					webView.setLayoutParams(params);
				}
			});
		}
	}

	/**
	 * The rectangle is in density-independent units: with density 1.5 and a rectangle at left 10
	 * and width 101, the margin is 15 pixels and the width 151, since 151.5 is truncated by the
	 * int cast.
	 */
	public void setRectangle(final Rect rect_)
	{
		if (webView!=null)
		{
			activity.runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					rect = rect_;
					int width = (int)(rect.width() * scale);
					int height = (int)(rect.height() * scale);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
					params.leftMargin = (int)(rect.left * scale);
					params.topMargin = (int)(rect.top * scale);
					webView.setLayoutParams(params);
	
					// Posts another UI runnable, so placing the view also makes it visible.
					show();
				}
			});
		}
	}

	public Rect getRectangle()
	{
		return rect;
	}

	public void evaluateJSScript(final String script)
	{
		if (webView!=null)
		{
			activity.runOnUiThread(new Runnable()
			{		
				@Override
				public void run()
				{
					// A javascript: URL runs the script in the current page without waiting for or
					// returning any value.
					webView.loadUrl("javascript:" + script);
				}
			});
		}							
	}

	/**
	 * Returns the script's value as a string, or an empty string when the view is null, the script
	 * is skipped or the page sends null.
	 */
	public String evaluateJSScriptForResult(final String script)
	{
		cocoonJSResult = null;
		if (webView!=null)
		{
			// Runs on a thread named main, for scripts that start a new page load, or once a page
			// is loaded; in any other case it returns an empty string at once.
			if((Thread.currentThread().getName().equalsIgnoreCase("main")) || (script.contains("loadPath")) || (script.contains("loadURL")) || pageLoaded)
			{
				// A new page is about to load, so wait for it to finish again.
				if(script.contains("loadPath") || script.contains("loadURL"))
				{
					pageLoaded = false;
				}
				
				condition.reset();	
				activity.runOnUiThread(new Runnable()
				{		
					@Override
					public void run()
					{
						// Wraps the script so the page hands its value back; for the script "a+b"
						// the page runs var __ret=a+b; then calls CocoonJSResult with __ret.
						webView.loadUrl("javascript:var __ret=" + script + "; window.CocoonJS.CocoonJSResult(__ret);");
					}
				});
				try
				{
					// Blocks until CocoonJSResult sets the condition; if interrupted it logs the
					// trace and returns whatever result was stored.
					condition.wait_for_true();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		return cocoonJSResult==null?"":cocoonJSResult;
	}
	
	/**
	 * Methods callable from page scripts; the JavascriptInterface annotation is what exposes each
	 * one to JavaScript on newer Android versions.
	 */
	public class JSCallbackObject
    {
        @JavascriptInterface
        public void log(String message)
        {
        	Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "CocoonJS.log: " + message);
        }

        @JavascriptInterface
        public void CocoonJSResult(String message_)
        {
        	// Stored before set_true so the waiting caller sees the value when it wakes.
        	cocoonJSResult = message_;
        	condition.set_true();
        }
        
        @JavascriptInterface
        public void CocoonJSMessageBinary(final String message_, final String data_)
        {
            // Accepted only when longer than the 11-character scheme prefix, matched
            // case-insensitively, so a message that is just the prefix is dropped.
            if ((message_!=null) && (message_.length()>11) && message_.substring(0, 11).equalsIgnoreCase("cocoonjb://"))
			{
            	NativeApplication.getInstance().processEvent(new Runnable()
				{					
					@Override
					public void run()
					{
						// Split each UTF-16 char into two bytes, high byte first.
						char[] c = data_.toCharArray();
						byte[] b = new byte[c.length*2];
						for (int i=0; i<c.length; i++)
						{
							// For the char 0x0141 this writes 0x01 then 0x41, so the array is
							// always twice the string's length.
							b[i*2] = (byte)(c[i] >> 8);
							b[i*2 + 1] = (byte)(c[i]);
						}
    		            
            			nativeWebViewProcessMessageBinary(nativePtr, message_, b);
					}
				});
			}
        }

        @JavascriptInterface
        public void CocoonJSMessage(final String message_)
        {
            // Same prefix rule as CocoonJSMessageBinary; messages that fail it are ignored
            // silently.
            if ((message_!=null) && (message_.length()>11) && message_.substring(0, 11).equalsIgnoreCase("cocoonjs://"))
			{
            	NativeApplication.getInstance().processEvent(new Runnable()
				{					
					@Override
					public void run()
					{
            			nativeWebViewProcessMessage(nativePtr, message_);
					}
				});
			}
        }

        @JavascriptInterface
        public String CocoonJSMessageForResult(String message_)
        {
        	// Reset on each call, so a message that fails the prefix check returns null to the
        	// page.
        	cocoonJSMessageForResultResult = null;
            if ((message_!=null) && (message_.length()>11) && message_.substring(0, 11).equalsIgnoreCase("cocoonjs://"))
			{
            	// Called directly on the thread invoking the bridge rather than through
            	// processEvent, since the page needs the value as this method's return.
            	cocoonJSMessageForResultResult = nativeWebViewProcessMessageForResult(nativePtr, message_);
			}
            return cocoonJSMessageForResultResult;
        }
    }

	
	
	private class WebViewClient extends android.webkit.WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
		{
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "shouldOverrideUrlLoading (Thread:" + Thread.currentThread().getName() + "): " + url);
			// Returning false lets the view load every navigation itself instead of handing it
			// off.
			return false;
		}
		
		@Override
		public void onLoadResource(android.webkit.WebView view, String url)
		{
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "onLoadResource: " + url);
		}
		
		@Override
		public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon)
		{
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "onPageStarted (Thread:" + Thread.currentThread().getName() + "): " + url);
			NativeApplication.getInstance().processEvent(new Runnable()
			{
				@Override
				public void run()
				{
					nativeWebViewOnPageStarted(nativePtr);
				}
			});
		}
	    
		@Override
		public void onPageFinished(android.webkit.WebView view, String url)
		{
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "onPageFinished (Thread:" + Thread.currentThread().getName() + "): " + url);
			
			// URLs containing '#' do not notify native code or set pageLoaded, so in-page fragment
			// navigation is not reported as a new page load.
			if(!url.contains("#"))
			{
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
                   
	        	NativeApplication.getInstance().processEvent(new Runnable()
				{					
					@Override
					public void run()
					{
	        			nativeWebViewOnPageLoaded(nativePtr);
	        			// Set after native code has handled the load, inside the same queued
	        			// event.
	        			pageLoaded = true;
					}
				});
			}
		}
		
	    @Override
		public void onReceivedError(android.webkit.WebView view, final int errorCode, final String description, final String failingUrl)
		{
			Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "onReceivedError (Thread:" + Thread.currentThread().getName() + "): " + failingUrl);
	    	NativeApplication.getInstance().processEvent(new Runnable()
			{					
				@Override
				public void run()
				{
			    	// Forwards the code, description and failing URL unchanged; pageLoaded is not
			    	// changed here.
			    	nativeWebViewOnPageFailed(nativePtr, errorCode, description, failingUrl);
				}
			});
		}
	}

	/**
	 * Each native callback takes the handle from the constructor as its first argument.
	 */
	native void nativeWebViewOnPageStarted(long nativePtr);
	native void nativeWebViewOnPageLoaded(long nativePtr);
	native void nativeWebViewOnPageFailed(long nativePtr, int errorCode, String description, String failingUrl);
	native void nativeWebViewProcessMessageBinary(long nativePtr, String message_, byte[] data_);
	native void nativeWebViewProcessMessage(long nativePtr, String message_);
	native String nativeWebViewProcessMessageForResult(long nativePtr, String message_);
	native void nativeWebViewRestoreAllJSBindingsAndDependencies(long nativePtr);
}
