package com.wd.stub;

import com.wd.jni.GameData;
import com.wd.jni.JniConnectFace;
import com.wd.nio.DataPacket;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's dispatch and gate servers, which are not part of this project and are
 * not rebuilt here. It listens on loopback, one thread a connection, and speaks the wire format
 * of ../shared/PROTOCOL.md: dispatch hands a listed user a fresh checkkey and the gate's address,
 * the gate logs in with that checkkey and then echoes every command back to its sender, and both
 * answer a heartbeat. Each packet it gets is printed as one line through System.out.
 *
 * Start: GameServer DISPATCH_PORT GATE_PORT USER:PASSWORD...
 */
public class GameServer
{
	private final int dispatchPort;
	private final int gatePort;
	private final Map<String, String> users;
	private final Map<String, Integer> checkkeys = new ConcurrentHashMap<String, Integer>();
	private final Set<Closeable> open = ConcurrentHashMap.<Closeable>newKeySet();
	private final List<Thread> acceptors = new ArrayList<Thread>();
	private final SecureRandom random = new SecureRandom();

	public GameServer(int dispatchPort, int gatePort, Map<String, String> users)
	{
		this.dispatchPort = dispatchPort;
		this.gatePort = gatePort;
		this.users = users;
	}

	public static void main(String[] args) throws IOException
	{
		Map<String, String> users = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++)
		{
			String[] pair = args[i].split(":", 2);
			users.put(pair[0], pair[1]);
		}
		new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), users).start();
		System.out.println("dispatch on " + args[0] + ", gate on " + args[1]);
	}

	public void start() throws IOException
	{
		listen(dispatchPort, "dispatch");
		listen(gatePort, "gate");
	}

	/**
	 * Closes both ports and every connection; start() opens them again. It waits for the accepting
	 * threads to end, since a port stays open until a blocked accept has returned.
	 */
	public void stop() throws InterruptedException
	{
		for (Closeable c : open)
		{
			try
			{
				c.close();
			} catch (IOException e)
			{
			}
		}
		for (Thread acceptor : acceptors)
		{
			acceptor.join();
		}
		acceptors.clear();
		open.clear();
	}

	private void listen(int port, final String name) throws IOException
	{
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		open.add(server);
		Thread acceptor = new Thread(name + "-" + port)
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket socket = server.accept();
						if (server.isClosed())
						{
							socket.close();
							break;
						}
						open.add(socket);
						new Thread(name + "-connection")
						{
							@Override
							public void run()
							{
								serve(socket, name);
							}
						}.start();
					}
				} catch (IOException e)
				{
					// stopped
				}
			}
		};
		acceptors.add(acceptor);
		acceptor.start();
	}

	private void serve(Socket socket, String name)
	{
		boolean loggedIn = false;
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] head = new byte[GameData.MIN_PACKET_SIZE];
			while (true)
			{
				in.readFully(head);
				ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				if (header.getShort() != GameData.HEADER)
				{
					System.out.println(name + " bad marker");
					break;
				}
				int length = header.getInt();
				int cmdId = header.getInt();
				byte[] rest = new byte[length - GameData.MIN_PACKET_SIZE];
				in.readFully(rest);
				int bodyAt = GameData.HEADER_PACKET_SIZE - GameData.MIN_PACKET_SIZE;
				int typeIdx = rest.length >= bodyAt ? ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN).getInt() : 0;
				byte[] body = new byte[Math.max(0, rest.length - bodyAt)];
				for (int i = 0; i < body.length; i++)
				{
					body[i] = (byte) (rest[bodyAt + i] ^ cmdId ^ 0xFF);
				}
				DataPacket request = new DataPacket(cmdId, body);
				String seen = name + " recv " + cmdId;
				DataPacket reply = null;
				if (cmdId == GameData.CMD_HEARTBEAT)
				{
					reply = new DataPacket(cmdId, ByteBuffer.allocate(GameData.MIN_PACKET_SIZE).order(ByteOrder.LITTLE_ENDIAN)
							.putShort(GameData.HEADER).putInt(GameData.MIN_PACKET_SIZE).putInt(cmdId).array());
				}
				else if (name.equals("dispatch") && cmdId == GameData.CMD_DISPATCH)
				{
					request.readByte();
					request.readByte();
					String user = request.readString();
					String password = request.readString();
					reply = begin(cmdId, typeIdx);
					if (password.equals(users.get(user)))
					{
						int checkkey = random.nextInt();
						checkkeys.put(user, checkkey);
						reply.writeByte(JniConnectFace.TYPE_OK);
						reply.writeString("ok");
						reply.writeInt(1);
						reply.writeString(socket.getLocalAddress().getHostAddress());
						reply.writeInt(gatePort);
						reply.writeInt(checkkey);
						seen += " " + user + " " + password + " -> 1 checkkey " + checkkey;
					}
					else
					{
						reply.writeByte(JniConnectFace.TYPE_ACCESS_DENIED);
						reply.writeString("access denied");
						seen += " " + user + " " + password + " -> " + JniConnectFace.TYPE_ACCESS_DENIED;
					}
					reply.writeEnd();
				}
				else if (name.equals("gate") && cmdId == GameData.CMD_LOGIN)
				{
					request.readByte();
					request.readShort();
					int version = request.readInt();
					String user = request.readString();
					String password = request.readString();
					int checkkey = request.readInt();
					Integer issued = checkkeys.get(user);
					byte state = version != GameData.version ? JniConnectFace.TYPE_VERSION_FAILED
							: issued == null || issued != checkkey ? JniConnectFace.TYPE_ACCESS_DENIED : JniConnectFace.TYPE_OK;
					loggedIn = state == JniConnectFace.TYPE_OK;
					reply = begin(cmdId, typeIdx);
					reply.writeByte(state);
					reply.writeEnd();
					seen += " " + user + " " + password + " version " + version + " checkkey " + checkkey + " -> " + state;
				}
				else if (loggedIn)
				{
					reply = begin(cmdId, typeIdx);
					reply.putBytes(body);
					reply.writeEnd();
				}
				System.out.println(seen);
				if (reply != null)
				{
					out.write(reply.array(), 0, reply.limit());
				}
			}
		} catch (IOException e)
		{
			// the client left, or the server was stopped
		} finally
		{
			try
			{
				socket.close();
			} catch (IOException e)
			{
			}
			open.remove(socket);
			System.out.println(name + " closed");
		}
	}

	private static DataPacket begin(int cmdId, int typeIdx)
	{
		DataPacket reply = new DataPacket(cmdId, 10240);
		reply.empty1 = typeIdx;
		reply.writeBegin();
		return reply;
	}
}
