/*
 * Runs the ping command over and over on a background thread and keeps a rolling, timestamped log
 * of every line it prints. start launches one outer thread that starts the process and spawns two
 * reader threads, one for stdout and one for stderr. It then waits for the process to exit, pauses
 * a second and starts it again. Both readers feed putLog, which is synchronized because they call
 * it concurrently; it trims the log, rebuilds the full text and passes it to the listener. stop
 * interrupts the outer thread, which destroys the running process and interrupts the readers.
 */
package dorreren.me;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Pinger {

	/**
	 * Maximum number of log entries kept; once the list holds this many, the oldest is dropped
	 * before each new one is added.
	 */
	private int logSize;
	private List list = new LinkedList();
	private Thread pinger;
	private String host;
	private PingListener listener;
	/**
	 * Prefixes each log entry with the time of day, formatted in the application's locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Application.getContext().getLocale());
	private String output;
	private  String pingComand;

	public Pinger(String host, int logSize, PingListener listener)
	{
		this.host = host;
		this.logSize = logSize;
		this.listener = listener;
		// Built once, with the host appended after a space, and reused for every run.
		pingComand = "/system/bin/ping " + host;
	}

	public void start()
	{
		// Calling start again while a thread exists does nothing, so only one ping loop runs at a
		// time.
		if(pinger != null) return;

		pinger = new Thread("Pinger thread")
				{
					Thread pingerErr;
					Thread pingerStd;


					@Override
					public void run()
					{
								while(!isInterrupted()) {
									try {
										Process pingProc = Runtime.getRuntime().exec(pingComand);

										InputStreamReader pingReader = new InputStreamReader(pingProc.getInputStream());
										BufferedReader readerStd = new BufferedReader(pingReader);

										InputStreamReader pingReaderErr = new InputStreamReader(pingProc.getErrorStream());
										BufferedReader readerErr = new BufferedReader(pingReaderErr);

										// Readers from the previous run are interrupted before new
										// ones replace the references.
										if(pingerErr != null) pingerErr.interrupt();
										pingerErr = new Thread("pinger (error)")
												{
													@Override
													public void run()
													{
														while(!isInterrupted())
														{
															try {
																String line = readerErr.readLine();
																// A null line means end of stream; the reader sleeps
																// and retries instead of exiting, so it only ends
																// when interrupted.
																if(line != null)
																	putLog(line);
																else
																	Thread.sleep(1000);
															}
															catch (InterruptedException ignored) {break;}
															catch (IOException e) {
																e.printStackTrace();
															}
														}
													}
												};
										pingerErr.start();

										if(pingerStd != null) pingerStd.interrupt();
										pingerStd= new Thread("pinger (std)")
												{
													@Override
													public void run()
													{
														while(!isInterrupted())
														{
															try {
																String line = readerStd.readLine();
																if(line != null)
																	putLog(line);
																else
																	Thread.sleep(1000);
															}
															catch (IOException e) {
																e.printStackTrace();
															}
															catch (InterruptedException e) {break;}
														}
													}
												};
										pingerStd.start();

										try {
											// Blocks until ping exits; an interrupt from stop
											// lands here, kills the process and leaves the loop.
											pingProc.waitFor();
										}
										catch (InterruptedException e) {pingProc.destroy(); break;}
									}
									catch (IOException e) {
										e.printStackTrace();
									}
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {break;}
								}

						// Runs once the loop has ended, so the reader threads do not outlive the
						// outer thread.
						if(pingerErr != null) pingerErr.interrupt();
						if(pingerStd != null) pingerStd.interrupt();
					}
				};
				pinger.start();
	}
	public void stop()
	{
		if(pinger != null)
		{
			pinger.interrupt();
			// Clearing the reference lets a later start create a fresh thread.
			pinger = null;
		}
	}
	public synchronized void putLog(String data)
	{
		StringBuffer sb = new StringBuffer();
		if(list.size() == logSize) list.remove(0);
		list.add(dateFormat.format(new Date())+" : " + data);
		// The whole text is rebuilt on each call; with logSize 3 and entries a, b, c, adding d
		// yields b, c, d.
		for(Object line : list)
		{
			sb.append(line);
			sb.append('\n');
		}
		output = sb.toString();
		// Called on a reader thread while this object's lock is held.
		listener.onPingEvent(output, data);
	}
}
