// Stand-in for the native engine's half of WebView. The engine is a host program that is not here:
// this subclass takes the place of its seven JNI callbacks, records each call with its arguments in
// the order received, and answers a message for result from the message itself.
package com.elredor.core.gui;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EngineWebView extends WebView
{
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public EngineWebView(Activity activity_, ViewGroup parentLayout_, long nativePtr_)
	{
		super(activity_, parentLayout_, nativePtr_);
	}

	/** The calls that the engine received so far, each as "name(arguments)". */
	public List<String> getCalls()
	{
		synchronized (calls)
		{
			return new ArrayList<String>(calls);
		}
	}

	private void record(String name, Object... arguments)
	{
		String text = Arrays.deepToString(arguments);
		calls.add(name + "(" + text.substring(1, text.length() - 1) + ")");
	}

	@Override
	void nativeWebViewOnPageStarted(long nativePtr)
	{
		record("nativeWebViewOnPageStarted", nativePtr);
	}

	@Override
	void nativeWebViewOnPageLoaded(long nativePtr)
	{
		record("nativeWebViewOnPageLoaded", nativePtr);
	}

	@Override
	void nativeWebViewOnPageFailed(long nativePtr, int errorCode, String description, String failingUrl)
	{
		record("nativeWebViewOnPageFailed", nativePtr, errorCode, description, failingUrl);
	}

	@Override
	void nativeWebViewProcessMessageBinary(long nativePtr, String message_, byte[] data_)
	{
		record("nativeWebViewProcessMessageBinary", nativePtr, message_, data_);
	}

	@Override
	void nativeWebViewProcessMessage(long nativePtr, String message_)
	{
		record("nativeWebViewProcessMessage", nativePtr, message_);
	}

	@Override
	String nativeWebViewProcessMessageForResult(long nativePtr, String message_)
	{
		record("nativeWebViewProcessMessageForResult", nativePtr, message_);
		return "handled " + message_.substring("cocoonjs://".length());
	}

	@Override
	void nativeWebViewRestoreAllJSBindingsAndDependencies(long nativePtr)
	{
		record("nativeWebViewRestoreAllJSBindingsAndDependencies", nativePtr);
	}
}
