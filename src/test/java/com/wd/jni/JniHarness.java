/*
 * Gives each test a fresh GameServer on two fixed loopback ports and a reloaded JniMgr, and turns
 * everything printed to System.out into a list of lines. The await methods scan that list and,
 * until a match, pump MainProcess in 5 ms slices, so callbacks only run inside these waits. The
 * cursor makes successive await calls match in print order, while awaitAny searches from the
 * start.
 */
package com.wd.jni;

import static org.junit.Assert.fail;

import com.wd.stub.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * Drives JniMgr as the native side does: loadLibrary with the stand-in library, Connect, then
 * MainProcess in a loop, against the stand-in servers on loopback. Both stand-ins print through
 * System.out, which is swapped here so that their lines can be read.
 */
public abstract class JniHarness
{
	protected static final int DISPATCH = 17001;
	protected static final int GATE = 17002;
	protected GameServer server;
	private PrintStream realOut;
	private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Index just past the last line that await matched; pump returns the lines from here on, and
	 * awaitAny neither uses nor moves it.
	 */
	private int cursor = 0;

	@Before
	public void startServer() throws Exception
	{
		realOut = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public synchronized void write(int b)
			{
				// Bytes gather until a newline and are only then decoded as UTF-8, so a character
				// split over several write calls stays whole; a '\r' before the newline would stay
				// in the line.
				if (b != '\n')
					line.write(b);
				else
				{
					lines.add(new String(line.toByteArray(), StandardCharsets.UTF_8));
					line.reset();
				}
			}
		}, true, "UTF-8"));
		server = new GameServer(DISPATCH, GATE, Collections.singletonMap("alice", "secret"));
		server.start();
		JniMgr.loadLibrary(true, "JniMgr");
	}

	@After
	public void stopServer() throws InterruptedException
	{
		JniMgr.Close();
		server.stop();
		System.setOut(realOut);
	}

	protected static ConnectorMgr conMgr() throws Exception
	{
		Field field = JniMgr.class.getDeclaredField("conMgr");
		field.setAccessible(true);
		// The field is static, hence get(null); each loadLibrary call replaces it, so call this
		// after the load that matters.
		return (ConnectorMgr) field.get(null);
	}

	protected void login(String password)
	{
		JniMgr.Connect(GameData.version, "alice", password, "127.0.0.1", DISPATCH, true);
	}

	/** Runs MainProcess until a line after the last awaited one starts with prefix. */
	protected String await(String prefix, long ms)
	{
		return waitFor(prefix, true, ms);
	}

	/** Runs MainProcess until any line printed so far starts with prefix. */
	protected String awaitAny(String prefix)
	{
		return waitFor(prefix, false, 5000);
	}

	private String waitFor(String prefix, boolean ordered, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (true)
		{
			// Iterating a synchronizedList needs its lock held by the caller.
			synchronized (lines)
			{
				for (int i = ordered ? cursor : 0; i < lines.size(); i++)
				{
					if (lines.get(i).startsWith(prefix))
					{
						if (ordered)
							cursor = i + 1;
						return lines.get(i);
					}
				}
				// The deadline is checked only after a scan, so a line already printed is found
				// even when ms is 0.
				if (System.currentTimeMillis() > end)
					fail("no line " + prefix + " in " + lines);
			}
			pump(5);
		}
	}

	protected int count(String prefix)
	{
		int n = 0;
		synchronized (lines)
		{
			for (String line : lines)
				if (line.startsWith(prefix))
					n++;
		}
		return n;
	}

	/** Runs MainProcess for ms, then the lines printed since the last awaited one. */
	protected List<String> pump(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			JniMgr.MainProcess();
			try
			{
				Thread.sleep(1);
			} catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
		synchronized (lines)
		{
			return new ArrayList<String>(lines.subList(cursor, lines.size()));
		}
	}
}
