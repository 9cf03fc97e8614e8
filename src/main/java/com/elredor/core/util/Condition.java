/*
 * A boolean flag that threads wait on: wait_for_true blocks until set_true, and reset clears it
 * for the next wait.
 */
package com.elredor.core.util;

public class Condition
{
	private boolean value;

	public Condition(boolean value_)
	{
		value = value_;
	}

	public synchronized void reset()
	{
		value = false;
	}

	public synchronized void set_true()
	{
		value = true;
		notifyAll();
	}

	public synchronized void wait_for_true() throws InterruptedException
	{
		while (!value)
		{
			wait();
		}
	}
}
