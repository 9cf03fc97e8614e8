package com.elredor.core.framework;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NativeApplication
{
	private static final NativeApplication instance = new NativeApplication();

	// The native event thread: runs the events one at a time, in the order given, and does not keep the process alive.
	private final ExecutorService eventThread = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "NativeEventThread");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static NativeApplication getInstance()
	{
		return instance;
	}

	public void processEvent(Runnable event)
	{
		eventThread.execute(event);
	}
}
