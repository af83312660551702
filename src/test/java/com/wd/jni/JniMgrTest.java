/*
 * Each test drives JniMgr through its static entry points, as the native side would, and judges it
 * by the lines that its callbacks and GameServer print. The cases cover login through dispatch and
 * gate, refusals, sending and echo, close and out-play notices, heartbeats, reconnecting and the
 * send-thread modes. One test instead runs JniMgr's main in a child JVM and types commands on its
 * stdin.
 */
package com.wd.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** One test a job of JniMgr, as the native side drives it. */
public class JniMgrTest extends JniHarness
{
	private static final byte[] HELLO = "hello".getBytes(StandardCharsets.US_ASCII);
	/**
	 * The echo's callback line: typeIdx 7, cmd 100, then the body "hello" as lowercase hex, 68 for
	 * 'h' and so on.
	 */
	private static final String HELLO_ECHO = "OnCommand 7 100 68656c6c6f";

	@Test
	public void startCommandRunsTypedCommands() throws Exception
	{
		// The child runs only target/classes and gets this JVM's java.library.path; stderr is
		// merged into stdout, which a thread copies line by line into out.
		final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED", "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", "target/classes", "com.wd.jni.JniMgr").redirectErrorStream(true).start();
		final BlockingQueue<String> out = new LinkedBlockingQueue<String>();
		new Thread()
		{
			@Override
			public void run()
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
				try
				{
					for (String line; (line = reader.readLine()) != null;)
						out.add(line);
				} catch (Exception e)
				{
				}
			}
		}.start();
		Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.US_ASCII);
		type(in, "connect 127.0.0.1 " + DISPATCH + " alice secret");
		expect(out, "OnReady");
		type(in, "send 100 7 1 hello");
		expect(out, HELLO_ECHO);
		type(in, "quit");
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
	}

	@Test
	public void aMissingLibraryStillBuildsTheManagers() throws Exception
	{
		ConnectorMgr before = conMgr();
		JniMgr.loadLibrary(true, "NoSuchLibrary");
		assertNotSame(before, conMgr());
	}

	private static void type(Writer in, String line) throws Exception
	{
		in.write(line + "\n");
		in.flush();
	}

	private static void expect(BlockingQueue<String> out, String line) throws Exception
	{
		// Lines other than the wanted one are skipped; the wait gives up once 10 seconds pass with
		// no new line at all.
		for (String got; (got = out.poll(10, TimeUnit.SECONDS)) != null;)
			if (got.equals(line))
				return;
		fail("no line " + line);
	}

	@Test
	public void loginGoesToTheGateWithTheCheckkeyThatDispatchIssued() throws Exception
	{
		login("secret");
		await("OnConnect", 5000);
		await("OnReady", 5000);
		String issued = awaitAny("dispatch recv 11 alice secret -> 1 checkkey ");
		// The checkkey is the last word of the dispatch line, and the gate line must carry the
		// same value.
		String checkkey = issued.substring(issued.lastIndexOf(' ') + 1);
		awaitAny("gate recv 1 alice secret version " + GameData.version + " checkkey " + checkkey + " -> 1");
		assertTrue(conMgr().selector.selectedKeys() instanceof SelectedSelectionKeySet);
	}

	@Test
	public void refusedLoginGivesTheServersCode()
	{
		login("wrong");
		await("OnAccessDenied 5", 5000);
		// Version 2 must differ from GameData.version: dispatch accepts the password, and the
		// gate's version refusal, code 9, also arrives as OnAccessDenied.
		JniMgr.Connect(2, "alice", "secret", "127.0.0.1", DISPATCH, true);
		await("OnAccessDenied 9", 5000);
	}

	@Test
	public void sendDataWaitsForLoginAndTheEchoComesBack()
	{
		login("secret");
		assertFalse(JniMgr.SendData(100, 7, 1, HELLO));
		await("OnReady", 5000);
		assertTrue(JniMgr.SendData(100, 7, 1, HELLO));
		await(HELLO_ECHO, 5000);
	}

	@Test
	public void closeAndNotFindServerCommandsGiveOutPlay()
	{
		login("secret");
		await("OnReady", 5000);
		// The gate echoes whatever a logged-in client sends, so these commands come back to the
		// client, which reports them as OnOutPlay with their typeIdx.
		JniMgr.SendData(GameData.CMD_CLOSEU, 9, 1, HELLO);
		await("OnOutPlay 9", 5000);
		JniMgr.SendData(GameData.CMD_NotFindServer, 6, 1, HELLO);
		await("OnOutPlay 6", 5000);
	}

	@Test
	public void heartbeatGoesOutAndItsAnswerReachesNoCallback()
	{
		login("secret");
		// cmd 1 with typeIdx 0 is the gate's login reply. After it and the gate's print of the
		// heartbeat (cmd 2), any On line in the next 300 ms fails the test.
		await("OnCommand 0 1", 5000);
		awaitAny("gate recv 2");
		for (String line : pump(300))
			assertFalse(line, line.startsWith("On"));
	}

	@Test
	public void lostGateReconnectsThroughDispatchOnceTheServerIsBack() throws Exception
	{
		login("secret");
		await("OnReady", 5000);
		server.stop();
		await("OnDisconnect", 5000);
		await("OnReconnect", 8000);
		server.start();
		await("OnReady", 10000);
	}

	@Test
	public void closeEndsTheConnectionForGood()
	{
		login("secret");
		await("OnCommand 0 1", 5000);
		JniMgr.Close();
		awaitAny("gate closed");
		for (String line : pump(500))
			assertFalse(line, line.startsWith("On"));
		// A single dispatch request over the whole test shows that Close started no reconnect.
		assertEquals(1, count("dispatch recv 11"));
		assertFalse(JniMgr.SendData(100, 7, 1, HELLO));
	}

	@Test
	public void sendThreadCarriesLoginAndCommands() throws Exception
	{
		for (ConnectorMgr.SendType type : new ConnectorMgr.SendType[] { ConnectorMgr.SendType.sendprocess2, ConnectorMgr.SendType.sendprocess3 })
		{
			// A fresh load gives a new ConnectorMgr, and the send type is set on it before login,
			// so both the login and the command go through that mode.
			JniMgr.loadLibrary(true, "JniMgr");
			conMgr().setProcessType(type);
			login("secret");
			await("OnReady", 5000);
			assertTrue(JniMgr.SendData(100, 7, 1, HELLO));
			await(HELLO_ECHO, 5000);
			JniMgr.Close();
		}
	}
}
