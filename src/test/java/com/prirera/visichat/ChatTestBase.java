package com.prirera.visichat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.red5.client.net.rtmp.RTMPClient;
import org.red5.client.net.rtmp.codec.RTMPClientProtocolDecoder;
import org.red5.io.object.Deserializer;
import org.red5.server.api.IClient;
import org.red5.server.api.IConnection;
import org.red5.server.api.IConnection.Encoding;
import org.red5.server.net.ICommand;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.RTMPMinaConnection;
import org.red5.server.net.rtmp.codec.RTMPMinaProtocolDecoder;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Invoke;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.service.PendingCall;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Test harness: starts the stand-in Red5 host (stubs/red5) once per test JVM against MariaDB, then
 * opens the licence gate (test code only) and connects RTMP clients that record every
 * server-to-client call by name.
 */
public abstract class ChatTestBase {

	static final int PORT = Integer.getInteger("rtmp.port", 1935);
	static final String[] TABLES = { "setting", "members", "members_info", "online_users", "rooms", "room_users", "friend_list", "block_list", "banip", "bancountry",
			"ip2country", "gallery_movies", "transactions", "reports", "log_history" };
	static Connection db;
	static File streams;
	static Application app;
	private static boolean started;
	private final List<Client> clients = new ArrayList<>();

	@BeforeClass
	public static synchronized void startServer() throws Exception {
		if (started) {
			return;
		}
		db = DriverManager.getConnection("jdbc:mysql://localhost/visichat?useUnicode=true&characterEncoding=utf8", "visichat", "visichat");
		for (String table : TABLES) {
			sql("delete from vc_" + table);
		}
		// what a previous run left behind, for the start job to clean
		sql("insert into vc_setting values ('log_save_time', '5')");
		sql("insert into vc_members (id, username, passmd5) values (900, 'leftover', 'x')");
		sql("insert into vc_members_info (visi_chat_user_id, visi_chat_is_online) values (900, 1)");
		sql("insert into vc_online_users values (900, 'leftover', 1, 's', '77', 0)");
		sql("insert into vc_rooms (room_id, room_name, room_type) values (901, 'old user room', 'u'), (902, 'lobby', 'c')");
		sql("insert into vc_gallery_movies values ('kept')");
		streams = new File(System.getProperty("red5.root"), "webapps/visichat2/streams");
		streams.mkdirs();
		long old = System.currentTimeMillis() - 2 * 3600 * 1000;
		for (String name : new String[] { "stale.flv", "kept.flv", "kept.flv.meta", "fresh.flv" }) {
			File f = new File(streams, name);
			f.createNewFile();
			f.setLastModified(name.startsWith("fresh") ? System.currentTimeMillis() : old);
		}
		// as Red5's Launcher does, without its logging set-up; kept to reach the webapp's handler
		FileSystemXmlApplicationContext root = new FileSystemXmlApplicationContext("classpath:red5.xml");
		app = ((FileSystemXmlApplicationContext) root.getBean("visichat2")).getBean("web.handler", Application.class);
		DatabaseConfig.getInstance().enabledFlag = true;
		started = true;
	}

	/** The chat open to guests, with no user limit and no swf check; each test class adds its own settings. */
	@Before
	public void openToGuests() throws Exception {
		settings("allow_guest", "yes", "allow_guest_no_moderator", "", "user_limit", "0", "visichat_swf_path", "");
	}

	@After
	public void disconnectAll() throws Exception {
		for (Client c : clients) {
			c.disconnect();
		}
		clients.clear();
		for (int i = 0; i < 100 && !ChatApplication.getInstance().connectionsById.isEmpty(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
	}

	static PreparedStatement prepare(String query, Object... args) throws Exception {
		PreparedStatement st = db.prepareStatement(query);
		for (int i = 0; i < args.length; i++) {
			st.setObject(i + 1, args[i]);
		}
		return st;
	}

	static void sql(String query, Object... args) throws Exception {
		try (PreparedStatement st = prepare(query, args)) {
			st.execute();
		}
	}

	static String value(String query, Object... args) throws Exception {
		try (PreparedStatement st = prepare(query, args)) {
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** Stores settings and reloads them the way the settings refresh does. */
	static void settings(String... pairs) throws Exception {
		for (int i = 0; i < pairs.length; i += 2) {
			sql("replace into vc_setting values (?, ?)", pairs[i], pairs[i + 1]);
		}
		SettingsManager.getInstance().loadFromDatabase();
	}

	/** A registered member with its members_info row; returns the password a client sends. */
	static String member(int id, String name, int isMod) throws Exception {
		sql("delete from vc_members where id=?", id);
		sql("delete from vc_members_info where visi_chat_user_id=?", id);
		sql("insert into vc_members (id, username, passmd5) values (?, ?, 'secret')", id, name);
		sql("insert into vc_members_info (visi_chat_user_id, visi_chat_is_mod, visi_chat_email_verified) values (?, ?, 1)", id, isMod);
		return HashUtils.md5Hex("secret" + id);
	}

	/** Connects with the given connect parameters and waits for onLogin or the rejection. */
	Client connect(Object... params) throws Exception {
		return connectFrom(null, params);
	}

	/** Connects as a client loaded from swfUrl. */
	Client connectFrom(String swfUrl, Object... params) throws Exception {
		Client c = new Client();
		clients.add(c);
		Map<String, Object> connectParams = c.makeDefaultConnectionParams("127.0.0.1", PORT, "visichat2");
		// AMF3, the ActionScript 3 default
		connectParams.put("objectEncoding", 3);
		if (swfUrl != null) {
			connectParams.put("swfUrl", swfUrl);
		}
		c.connect("127.0.0.1", PORT, connectParams, call -> {
		}, params);
		for (int i = 0; i < 200 && c.rejection == null && c.find("_result") == null; i++) {
			Thread.sleep(25);
		}
		return c;
	}

	/** Polls a query until it answers the expected value. */
	static void await(String expected, String query, Object... args) throws Exception {
		String found = null;
		for (int i = 0; i < 100 && !expected.equals(found = value(query, args)); i++) {
			Thread.sleep(50);
		}
		assertEquals(query, expected, found);
	}

	/** The server's side of an online user. */
	static IClient serverSide(String name) {
		for (Object conn : ChatApplication.getInstance().connectionsById.values()) {
			IClient client = ((IConnection) conn).getClient();
			if (name.equals(client.getAttribute("username"))) {
				return client;
			}
		}
		return null;
	}

	/** Joins the room (its id given as room and room id, as the application's own rejoin does) and waits until in. */
	static void enter(Client c, String room) throws InterruptedException {
		join(c, room);
		c.await("onHistory");
	}

	static void join(Client c, String room) {
		c.call("user_cmd", "join", room, "yes", room, "");
	}

	Client guest(String name) throws Exception {
		return login(0, name, "");
	}

	Client login(int id, String name, String password) throws Exception {
		Client c = connect(name, password, String.valueOf(id), "m", "30");
		c.await("onLogin");
		return c;
	}

	String rejected(Object... params) throws Exception {
		Client c = connect(params);
		assertNotNull("expected a rejection", c.rejection);
		return c.rejection;
	}

	/** An RTMP client that keeps every call the server makes on it. */
	static class Client extends RTMPClient {
		final List<Object[]> calls = new ArrayList<>();
		volatile String rejection;

		/** Decodes the AMF3 values that the server sends after the connect with an AMF3 marker each. */
		@Override
		public void connectionOpened(RTMPConnection conn) {
			try {
				IoSession session = ((RTMPMinaConnection) conn).getIoSession();
				Field factory = ProtocolCodecFilter.class.getDeclaredField("factory");
				factory.setAccessible(true);
				ProtocolCodecFactory codec = (ProtocolCodecFactory) factory.get(session.getFilterChain().get("protocolFilter"));
				((RTMPMinaProtocolDecoder) codec.getDecoder(session)).setDecoder(new Amf3InvokeDecoder());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			super.connectionOpened(conn);
		}

		@Override
		protected void onCommand(RTMPConnection conn, Channel channel, Header header, ICommand command) {
			String name = command.getCall().getServiceMethodName();
			Object[] args = command.getCall().getArguments();
			if ("_error".equals(name) && args != null && args.length > 0 && args[0] instanceof Map) {
				Object description = ((Map<?, ?>) args[0]).get("description");
				rejection = String.valueOf(description);
			}
			// only the answers to this client's own calls go on to Red5's handler; the server's calls get no
			// answer, since Red5 1.2.12 spins its reader thread on one that comes while it closes the connection
			if (name.startsWith("_") || "onStatus".equals(name)) {
				super.onCommand(conn, channel, header, command);
				// the connect result switched the client to AMF3; it keeps sending AMF0, as the server reads it
				conn.getState().setEncoding(Encoding.AMF0);
			}
			record(name, args == null ? new Object[0] : args);
		}

		/** Records the closed socket as a call named "closed". */
		@Override
		public void connectionClosed(RTMPConnection conn) {
			super.connectionClosed(conn);
			record("closed", new Object[0]);
		}

		private void record(String name, Object[] args) {
			synchronized (calls) {
				calls.add(new Object[] { name, args });
				calls.notifyAll();
			}
		}

		/**
		 * Waits until the server drops this client; checks the reason when its onDisconnect call came. Red5
		 * closes the socket at once (MINA's closeNow), which discards a call not yet flushed to it.
		 */
		void dropped(String reason) throws InterruptedException {
			await("closed");
			Object[] call = find("onDisconnect");
			if (call != null) {
				assertEquals(reason, ((Object[]) call[1])[0]);
			}
		}

		Object[] find(String name) {
			synchronized (calls) {
				for (Object[] call : calls) {
					if (call[0].equals(name)) {
						return call;
					}
				}
				return null;
			}
		}

		/** Waits for the next call of that name, takes it from the list and returns its arguments. */
		Object[] await(String name) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			synchronized (calls) {
				while (true) {
					Object[] call = find(name);
					if (call != null) {
						calls.remove(call);
						return (Object[]) call[1];
					}
					if (System.currentTimeMillis() > end) {
						fail("no " + name + " call; got " + names());
					}
					calls.wait(100);
				}
			}
		}

		/** The error code of the next onError call. */
		String error() throws InterruptedException {
			return String.valueOf(((Map<?, ?>) await("onError")[0]).get("code"));
		}

		/** True when no call of that name arrived within a short wait. */
		boolean none(String name) throws InterruptedException {
			Thread.sleep(300);
			return find(name) == null;
		}

		List<Object> names() {
			List<Object> names = new ArrayList<>();
			synchronized (calls) {
				for (Object[] call : calls) {
					names.add(call[0]);
				}
			}
			return names;
		}

		/** Waits until the server has handled this client's earlier calls, then forgets what it was sent. */
		void forget() throws InterruptedException {
			sync();
			synchronized (calls) {
				calls.clear();
			}
		}

		/** Waits until the server has handled this client's earlier calls. */
		void sync() throws InterruptedException {
			call("ping");
			await("pong");
		}

		void call(String method, Object... args) {
			invoke(method, args, call -> {
			});
		}
	}

	/** The client's decoder, reading each invoke argument as AMF0 or, behind its 0x11 marker, as AMF3. */
	static class Amf3InvokeDecoder extends RTMPClientProtocolDecoder {
		static int readU29(IoBuffer in) {
			int value = 0;
			for (int i = 0; i < 4; i++) {
				int b = in.get() & 0xFF;
				if (i == 3) {
					return (value << 8) | b;
				}
				value = (value << 7) | (b & 0x7F);
				if ((b & 0x80) == 0) {
					break;
				}
			}
			return value;
		}

		@Override
		public IRTMPEvent decodeMessage(RTMPConnection conn, Header header, IoBuffer in) {
			if (header.getDataType() != Constants.TYPE_INVOKE) {
				return super.decodeMessage(conn, header, in);
			}
			org.red5.io.amf.Input amf0 = new org.red5.io.amf.Input(in);
			String action = Deserializer.deserialize(amf0, String.class);
			int transactionId = Deserializer.<Number> deserialize(amf0, Number.class).intValue();
			List<Object> args = new ArrayList<>();
			org.red5.io.amf3.Input afterVector = null;
			for (boolean first = true; in.hasRemaining(); first = false) {
				Object arg;
				byte marker = in.get(in.position());
				if (afterVector != null) {
					arg = Deserializer.deserialize(afterVector, Object.class);
				} else if (marker == 0x11) {
					in.get();
					org.red5.io.amf3.Input amf3 = new org.red5.io.amf3.Input(in);
					amf3.enforceAMF3();
					arg = Deserializer.deserialize(amf3, Object.class);
				} else if (marker == 0x10) {
					// Red5 writes a java.util.Vector as an AMF3 object vector without the marker, and what
					// follows it in AMF3 too
					in.get();
					int count = readU29(in) >> 1;
					in.get();
					in.skip(readU29(in) >> 1);
					org.red5.io.amf3.Input amf3 = new org.red5.io.amf3.Input(in);
					amf3.enforceAMF3();
					List<Object> items = new ArrayList<>();
					for (int i = 0; i < count; i++) {
						items.add(Deserializer.deserialize(amf3, Object.class));
					}
					arg = items;
					afterVector = amf3;
				} else {
					arg = Deserializer.deserialize(amf0, Object.class);
				}
				// the command object in front of the arguments is left out when it is null
				if (!first || arg != null) {
					args.add(arg);
				}
			}
			Invoke invoke = new Invoke(new PendingCall(action, args.toArray()));
			invoke.setTransactionId(transactionId);
			invoke.setHeader(header);
			return invoke;
		}
	}
}
