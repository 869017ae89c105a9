package SolleNix.Custom;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**Runs tasks on threads of a given factory, at most a given number at once, the rest waiting in order*/
public class ThreadController
{
	private ExecutorService pool;
	/**Runs at most <code>max</code> tasks at once on threads made by <code>tf</code>*/
	public ThreadController (int max,ThreadFactory tf)
	{
		this.pool=Executors.newFixedThreadPool (max,tf);
	}
	/**Runs the task once a thread is free*/
	public void run (Runnable r)
	{
		pool.execute (r);
	}
}
