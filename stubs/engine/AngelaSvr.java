/*
 * Stand-in for the engine's native settings and app database server angelasvr (not in the
 * sources). It listens on 127.0.0.1:33151, speaks AngelaClient's protocol and runs the SQL it is
 * sent on an H2 database in the data dir. Requests that act on the phone itself (package
 * enable/disable, apply rule, restart filter, uninstall protect, boot image) are answered as the
 * client expects and change nothing. Started as stubs/angelasvr <dataDir> <externalDir>, or
 * inside a JVM with start(). See README.md, "Stand-ins".
 */
package engine;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AngelaSvr {
	static final int PORT = 33151;
	static final int MAGIC = 0x55aa5aa5;
	// not "angela": that is the engine's file in the data dir, and H2 would follow its link
	static final String DB_NAME = "angelasvr-db";

	static final String[] SCHEMA = {
		"create table if not exists appinfo (id int auto_increment primary key,"
			+ " pkgname varchar(255) not null default '', applabel varchar(255) not null default '',"
			+ " uid int not null default 0, disablewifi int not null default 0,"
			+ " disablecelluar int not null default 0, disableimage int not null default 0,"
			+ " disablepkg int not null default 0, filterSetting int not null default 1,"
			+ " tags varchar(255) not null default '', state varchar(255) not null default '')",
		"create table if not exists syssetting (username varchar(64) primary key,"
			+ " psw varchar(64) not null default '', netsetting int not null default 0,"
			+ " imagesetting int not null default 0, filtersetting int not null default 1,"
			+ " pkgsetting int not null default 0, usepsw int not null default 0,"
			+ " useappsetting int not null default 1, usegooddomain int not null default 1,"
			+ " useuserbadurl int not null default 1, usesysbadurl int not null default 1,"
			+ " useuserbadword int not null default 1, usesysbadword int not null default 1,"
			+ " hideappicon int not null default 0, uninstallprotect int not null default 0,"
			+ " gateway varchar(64) not null default '', newappsetting int not null default 0,"
			+ " useadblock int not null default 0, usemalware int not null default 0,"
			+ " usebadhttpsdomain int not null default 0, freeoptions int not null default 0)",
	};

	private final File dataDir;
	private final File externalDir;
	private final ServerSocket listener;
	private Connection db;
	private int dataVersion = 1;

	public static void main(String[] args) throws Exception {
		File data = new File(args[0]);
		new AngelaSvr(data, args.length > 1 ? new File(args[1]) : data).serve();
		System.exit(0);
	}

	/** Starts the server on a thread of this JVM; stop() or a stop request ends it. */
	public static AngelaSvr start(File dataDir, File externalDir) throws Exception {
		final AngelaSvr svr = new AngelaSvr(dataDir, externalDir);
		Thread t = new Thread(new Runnable() {
			public void run() {
				svr.serve();
			}
		}, "angelasvr");
		t.setDaemon(true);
		t.start();
		return svr;
	}

	AngelaSvr(File dataDir, File externalDir) throws IOException, SQLException {
		this.dataDir = dataDir;
		this.externalDir = externalDir;
		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		openDatabase();
	}

	public synchronized void stop() {
		try {
			listener.close();
			db.close();
		} catch (Exception e) {
			// already closed
		}
	}

	void serve() {
		while (!listener.isClosed()) {
			try {
				final Socket client = listener.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						talk(client);
					}
				}, "angelasvr-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// listener closed
			}
		}
	}

	private void openDatabase() throws SQLException {
		db = DriverManager.getConnection("jdbc:h2:file:" + new File(dataDir, DB_NAME).getAbsolutePath());
		try (Statement st = db.createStatement()) {
			for (String sql : SCHEMA)
				st.execute(sql);
		}
		try (PreparedStatement ps = db.prepareStatement(
				"insert into syssetting (username) select ? where not exists (select 1 from syssetting where username = ?)")) {
			ps.setString(1, "admin");
			ps.setString(2, "admin");
			ps.executeUpdate();
		}
	}

	/** Serves the requests of one connection until the client closes it. */
	private void talk(Socket client) {
		try (Socket s = client) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			// whole replies per write: the client reads each header field with a single read()
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			int[] req = new int[7];
			while (true) {
				for (int i = 0; i < 7; i++)
					req[i] = in.readInt();
				synchronized (this) {
					if (!handle(req, in, out))
						return;
				}
			}
		} catch (IOException e) {
			// client gone
		}
	}

	/**
	 * Answers one request whose header is req (magic, type, dbDataVersion, dataLen, number,
	 * count, checksum). Returns false when the connection is to close.
	 */
	private boolean handle(int[] req, DataInputStream in, DataOutputStream out) throws IOException {
		int type = req[1];
		int dataLen = req[3];
		if (req[0] != MAGIC) {
			reply(out, -1002, 0, 0, 0);
			return false;
		}
		switch (type) {
			case 0x20000006: // stop server: nothing is answered
				stop();
				return false;
			case 0x20000010: // uninstall protect on / off
			case 0x20000016:
			case 0x40000002: // settings changed
			case 0x20000002: // restart filter
				reply(out, 1, 0, 0, 0);
				return true;
			case 0x20000009: // boot image check: this host shows none of ours
				reply(out, 6, 0, 0, 0);
				return true;
			case 0x80000005: // reinstall database
				try (Statement st = db.createStatement()) {
					st.execute("drop table if exists appinfo");
					st.execute("drop table if exists syssetting");
				} catch (SQLException e) {
					reply(out, -1006, 0, 0, 0);
					return true;
				}
				reopen();
				dataVersion++;
				reply(out, 1, 0, 0, 0);
				return true;
			case 0x20000012: // enable / disable package, payload the package name
			case 0x20000013:
			case 0x20000004: // apply rule, payload the uid
				reply(out, 1, 0, 0, 0);
				readPayload(in, dataLen);
				reply(out, 1, 0, 0, 0);
				return true;
			case 0x20000007: // restore / save database, payload the uid
			case 0x20000008:
				reply(out, 1, 0, 0, 0);
				readPayload(in, dataLen);
				reply(out, copyDatabase(type == 0x20000008) ? 1 : -10000, 0, 0, 0);
				return true;
			case 0x80000001:
			case 0x80000002:
			case 0x80000003:
			case 0x80000004:
				if (req[2] != dataVersion) {
					reply(out, -1001, 0, 0, 0);
					return true;
				}
				reply(out, 1, 0, 0, 0);
				String sql = new String(readPayload(in, dataLen), StandardCharsets.UTF_8);
				if (type == 0x80000001)
					query(out, sql);
				else
					change(out, sql);
				return true;
			default:
				reply(out, -10000, 0, 0, 0);
				return true;
		}
	}

	private void change(DataOutputStream out, String sql) throws IOException {
		try (Statement st = db.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			System.err.println("angelasvr: " + e.getMessage());
			reply(out, -10000, 0, 0, 0);
			return;
		}
		dataVersion++;
		reply(out, 2, 0, 0, 0);
	}

	/** One reply of type 3 per column of the first row, then a reply of type 4. */
	private void query(DataOutputStream out, String sql) throws IOException {
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			if (rs.next()) {
				int count = rs.getMetaData().getColumnCount();
				for (int i = 1; i <= count; i++) {
					String v = rs.getString(i);
					byte[] value = (v == null ? "" : v).getBytes(StandardCharsets.UTF_8);
					reply(out, 3, value.length, i, count);
					out.write(value);
				}
			}
		} catch (SQLException e) {
			System.err.println("angelasvr: " + e.getMessage());
		}
		reply(out, 4, 0, 0, 0);
	}

	private boolean copyDatabase(boolean save) {
		File inData = new File(dataDir, DB_NAME + ".mv.db");
		File inExternal = new File(externalDir, DB_NAME + ".mv.db");
		try {
			db.close();
			if (save)
				Files.copy(inData.toPath(), inExternal.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else if (inExternal.exists())
				Files.copy(inExternal.toPath(), inData.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception e) {
			System.err.println("angelasvr: " + e.getMessage());
			return false;
		} finally {
			reopen();
			dataVersion++;
		}
	}

	private void reopen() {
		try {
			db.close();
			openDatabase();
		} catch (SQLException e) {
			System.err.println("angelasvr: " + e.getMessage());
		}
	}

	private byte[] readPayload(DataInputStream in, int len) throws IOException {
		byte[] data = new byte[len];
		in.readFully(data);
		return data;
	}

	private void reply(DataOutputStream out, int type, int dataLen, int number, int count) throws IOException {
		out.writeInt(MAGIC);
		out.writeInt(type);
		out.writeInt(dataVersion);
		out.writeInt(dataLen);
		out.writeInt(number);
		out.writeInt(count);
		out.writeInt(0);
		out.flush();
	}
}
