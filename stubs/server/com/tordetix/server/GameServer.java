package com.tordetix.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Game server stand-in for tests and the start command, on loopback: socket (segments both ways) and
 * HTTP (a POST body holds the client's segments, the reply body the server's; all HTTP clients share
 * one session). It answers each request with the reply the client reads, computed from the request;
 * no game rules. A reply carries the request's serial, a segment sent to other clients serial 0.
 * request: body -> reply: body ("others": the other connected players of the map or team)
 * -87 version: UTF ver, UTF model, UTF uiModel, int n, n*(UTF name, int ver)
 *     -> -87: int n, n*(UTF name, int ver) where the model folder's client.data has a newer ver
 * -86 file: UTF name -> -86: UTF name, int ver, int 100, bytes data (-1 length: file not there); the
 *     stand-in's own files (map_2.dat, in its model folders beside this class) are version 1
 *   7 login: UTF name -> 8: int id, UTF name, int 0, short map, short x, short y, bytes backup (empty),
 *     int 0, int 0, bytes skill (empty), UTF tip, byte camp 0
 *   9 relogin: UTF name -> 10: byte 0 (name logged in before) or 1
 *  90 sync time: - -> 90: int seconds    -79 net speed: any -> -79: bytes (the request body)
 *  11 goto: short map, x, y -> 11: same    55 upload: short map, x, y, boolean exit -> 56: -
 *  12 position: short map, x, y -> 12: short n, n*(int id, short map, x, y) of others; others get it
 *  80 refresh: - -> 80: short n, n*(int id, UTF name, short x, y, byte face, short level) of others
 *  38 team create: - -> 39: int team
 *  40 invite: int id -> team gets 42: int team, byte n, n*(int id, byte follow 0, UTF name), leader
 *     first; unknown id -> 43: int id.    41 invite answer: int team, byte yes -> (yes) as 40
 *  44 leave: int team, int id (0 = me), byte mode -> team gets 44: int team, int id, byte mode;
 *     mode 2 takes the member out (the leader: the team ends)
 *  45 battle: any -> 46: int battle, the request body
 *  47 join: int monster -> 48: byte 1, UTF cause if that monster is beaten, else 48: byte 0, "" and
 *     46: int battle, int monster (the battle's id is the monster's; both sides start with 100 HP)
 *  51 fight: int battle, int dealt, int taken -> 52: int battle, int dealt, and in a monster's
 *     battle the monster's hit (1004 hits 50 a round, others 10), else taken
 *  52 round end: int battle -> 34: int battle, boolean lost (the monster kept HP), short map, x, y
 *     (where to revive: the start), UTF reason; a battle not lost is over (its monster beaten)
 *  60 PK: int id -> 61: int pk, int id; then 65 to both: int pk, int from, int to
 *  66 PK fight: any -> 67: same body
 *  23 touch NPC: int npc -> 23: int npc, UTF its words (NPC 1001 gives task 1: offer, open or done),
 *     short task it offers (0 none, or done), UTF question (title, options: a line each), byte answer
 * 108 task done: short task -> 108: short task, short level 2, boolean level up (the first time)
 *  95 gather: int resource -> 96: int resource, UTF what was gathered; the second time 97: int
 *     resource, UTF that it is gone
 *  72 chat: byte channel, UTF text -> everyone gets 72: byte channel, int id, UTF name, UTF text
 */
public class GameServer {
	public short startMap = 1, startX = 64, startY = 64;

	private ServerSocket ss;
	private Thread acceptor;
	private HttpServer http;
	private Client httpClient = new Client(null);
	private boolean httpDrop;
	private Vector clients = new Vector();
	private Hashtable players = new Hashtable(), teams = new Hashtable(), received = new Hashtable();
	private Vector ended = new Vector(), gathered = new Vector();
	private Hashtable fights = new Hashtable(); // battle -> HP of the monster, of the player
	private Hashtable files = new Hashtable();
	private int nextId = 1000;

	class Player {
		int id, team;
		String name;
		short map, x, y;
		Client client;
		Vector tasks = new Vector(), done = new Vector();
	}

	class Client {
		Socket s;
		DataOutputStream out;
		ByteArrayOutputStream box = new ByteArrayOutputStream();
		Player p;
		String model;

		Client(Socket s) {
			this.s = s;
		}

		synchronized void send(int type, int serial, byte[] body) {
			try {
				DataOutputStream d = out != null ? out : new DataOutputStream(box);
				d.writeInt(5 + body.length);
				d.writeByte(type);
				d.writeInt(serial);
				d.write(body);
				d.flush();
			} catch (IOException e) {
			}
		}
	}

	public static GameServer start(int socketPort, int httpPort) throws IOException {
		final GameServer g = new GameServer();
		InetAddress lo = InetAddress.getLoopbackAddress();
		g.ss = new ServerSocket(socketPort, 50, lo);
		g.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		g.http.createContext("/", ex -> {
			byte[] req = ex.getRequestBody().readAllBytes(), out;
			synchronized (g) {
				if (g.httpDrop) {
					g.httpDrop = false;
					ex.sendResponseHeaders(500, -1);
					ex.close();
					return;
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(req));
				while (in.available() > 0)
					g.read(g.httpClient, in);
				out = g.httpClient.box.toByteArray();
				g.httpClient.box.reset();
			}
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		g.http.start();
		g.acceptor = daemon(() -> {
			try {
				while (true) {
					final Client c = g.new Client(g.ss.accept());
					c.out = new DataOutputStream(c.s.getOutputStream());
					g.clients.addElement(c);
					daemon(() -> {
						try {
							DataInputStream in = new DataInputStream(c.s.getInputStream());
							while (true)
								g.read(c, in);
						} catch (IOException e) {
							g.clients.removeElement(c);
						}
					});
				}
			} catch (IOException e) {
			}
		});
		return g;
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "game-server");
		t.setDaemon(true);
		t.start();
		return t;
	}

	public int socketPort() {
		return ss.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		try {
			ss.close();
			acceptor.join(); // the port is free only once accept returned
		} catch (Exception e) {
		}
		dropConnections();
	}

	/** closes every socket; the next HTTP request fails */
	public synchronized void dropConnections() {
		for (int i = 0; i < clients.size(); i++)
			try {
				((Client) clients.elementAt(i)).s.close();
			} catch (IOException e) {
			}
		httpDrop = true;
	}

	/** sends a segment (serial 0) to every connected client */
	public synchronized void push(int type, Object... fields) {
		for (int i = 0; i < clients.size(); i++)
			((Client) clients.elementAt(i)).send(type, 0, body(fields));
		httpClient.send(type, 0, body(fields));
	}

	/** a player with no client, who takes every invite */
	public synchronized void addPlayer(int id, String name, int map, int x, int y) {
		Player p = new Player();
		p.id = id;
		p.name = name;
		p.map = (short) map;
		p.x = (short) x;
		p.y = (short) y;
		players.put(new Integer(id), p);
	}

	/** served as version 1 before the classpath model folder's files */
	public synchronized void putFile(String name, byte[] data) {
		files.put(name, data);
	}

	/** how many requests of this type arrived */
	public synchronized int count(int type) {
		Integer n = (Integer) received.get(new Integer((byte) type));
		return n == null ? 0 : n.intValue();
	}

	/** Integer, Short, Byte, Boolean, String as DataOutput writes them; byte[] as int length + bytes */
	public static byte[] body(Object... f) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		try {
			for (Object o : f) {
				if (o instanceof Integer) d.writeInt((Integer) o);
				else if (o instanceof Short) d.writeShort((Short) o);
				else if (o instanceof Byte) d.writeByte((Byte) o);
				else if (o instanceof Boolean) d.writeBoolean((Boolean) o);
				else if (o instanceof String) d.writeUTF((String) o);
				else {
					byte[] a = (byte[]) o;
					d.writeInt(a == null ? -1 : a.length);
					if (a != null) d.write(a);
				}
			}
		} catch (IOException e) {
		}
		return b.toByteArray();
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	void read(Client c, DataInputStream in) throws IOException {
		byte[] body = new byte[in.readInt() - 5];
		byte type = in.readByte();
		int serial = in.readInt();
		in.readFully(body);
		synchronized (this) {
			received.put(new Integer(type), new Integer(count(type) + 1));
			try {
				handle(c, type, serial, body, new DataInputStream(new ByteArrayInputStream(body)));
			} catch (RuntimeException e) {
			}
		}
	}

	void handle(Client c, byte type, int serial, byte[] req, DataInputStream in) throws IOException {
		Player p = c.p;
		switch (type) {
		case -87: {
			in.readUTF();
			c.model = in.readUTF();
			in.readUTF();
			Hashtable mine = new Hashtable();
			for (int n = in.readInt(); n > 0; n--)
				mine.put(in.readUTF(), new Integer(in.readInt()));
			Hashtable all = versions(serverModel(c));
			Vector v = new Vector();
			for (java.util.Enumeration e = mine.keys(); e.hasMoreElements();) {
				Object name = e.nextElement();
				if (all.containsKey(name) && (Integer) all.get(name) > (Integer) mine.get(name)) {
					v.addElement(name);
					v.addElement(all.get(name));
				}
			}
			v.insertElementAt(new Integer(v.size() / 2), 0);
			c.send(type, serial, body(v.toArray()));
			break;
		}
		case -86: {
			String name = in.readUTF();
			InputStream s = GameServer.class.getResourceAsStream(serverModel(c) + "/" + name); // the stand-in's own
			Integer ver = files.containsKey(name) || s != null ? new Integer(1) : (Integer) versions(serverModel(c)).get(name);
			if (s == null)
				s = GameServer.class.getResourceAsStream("/" + serverModel(c) + "/" + name);
			byte[] data = files.containsKey(name) ? (byte[]) files.get(name) : s == null ? null : s.readAllBytes();
			c.send(type, serial, body(name, ver == null ? 0 : ver, 100, data));
			break;
		}
		case 7: {
			String name = in.readUTF();
			p = find(name);
			if (p == null) {
				addPlayer(nextId++, name, startMap, startX, startY);
				p = find(name);
			}
			bind(c, p);
			c.send(8, serial, body(p.id, name, 0, p.map, p.x, p.y, new byte[0], 0, 0, new byte[0], "", (byte) 0));
			break;
		}
		case 9:
			p = find(in.readUTF());
			if (p != null)
				bind(c, p);
			c.send(10, serial, body((byte) (p == null ? 1 : 0)));
			break;
		case 90:
			c.send(type, serial, body((int) (System.currentTimeMillis() / 1000)));
			break;
		case -79:
			c.send(type, serial, body(req));
			break;
		case 11:
		case 55:
		case 12:
			p.map = in.readShort();
			p.x = in.readShort();
			p.y = in.readShort();
			if (type == 11)
				c.send(type, serial, req);
			else if (type == 55)
				c.send(56, serial, new byte[0]);
			else {
				Vector v = others(p, p.map, null);
				byte[] b = body((short) v.size());
				for (int i = 0; i < v.size(); i++) {
					Player o = (Player) v.elementAt(i);
					b = cat(b, body(o.id, o.map, o.x, o.y));
					if (o.client != null)
						o.client.send(type, 0, body((short) 1, p.id, p.map, p.x, p.y));
				}
				c.send(type, serial, b);
			}
			break;
		case 80: {
			Vector v = others(p, p.map, null);
			byte[] b = body((short) v.size());
			for (int i = 0; i < v.size(); i++) {
				Player o = (Player) v.elementAt(i);
				b = cat(b, body(o.id, o.name, o.x, o.y, (byte) 0, (short) 1));
			}
			c.send(type, serial, b);
			break;
		}
		case 38: {
			Vector t = new Vector();
			t.addElement(p);
			p.team = nextId++;
			teams.put(new Integer(p.team), t);
			c.send(39, serial, body(p.team));
			break;
		}
		case 40:
		case 41: {
			int id = in.readInt();
			Player o = type == 40 ? (Player) players.get(new Integer(id)) : p;
			int team = type == 40 ? p.team : id;
			Vector t = (Vector) teams.get(new Integer(team));
			if (type == 41 && in.readByte() == 0)
				break;
			if (o == null || t == null) {
				c.send(43, serial, body(id));
				break;
			}
			o.team = team;
			t.addElement(o);
			byte[] b = body(team, (byte) t.size());
			for (int i = 0; i < t.size(); i++) {
				Player m = (Player) t.elementAt(i);
				b = cat(b, body(m.id, (byte) 0, m.name));
			}
			for (int i = 0; i < t.size(); i++) {
				Player m = (Player) t.elementAt(i);
				if (m.client != null)
					m.client.send(42, m == p ? serial : 0, b);
			}
			break;
		}
		case 44: {
			int team = in.readInt(), id = in.readInt();
			byte mode = in.readByte();
			Player o = id == 0 ? p : (Player) players.get(new Integer(id));
			Vector t = (Vector) teams.get(new Integer(team));
			if (o == null || t == null)
				break;
			Vector v = others(p, -1, t);
			v.addElement(p);
			for (int i = 0; i < v.size(); i++) {
				Player m = (Player) v.elementAt(i);
				if (m.client != null)
					m.client.send(type, m == p ? serial : 0, body(team, o.id, mode));
			}
			if (mode == 2 && t.indexOf(o) == 0) {
				for (int i = 0; i < t.size(); i++)
					((Player) t.elementAt(i)).team = 0;
				teams.remove(new Integer(team));
			} else if (mode == 2) {
				t.removeElement(o);
				o.team = 0;
			}
			break;
		}
		case 45:
			c.send(46, serial, cat(body(nextId++), req));
			break;
		case 47: {
			Integer id = new Integer(in.readInt());
			boolean over = ended.contains(id);
			c.send(48, serial, body((byte) (over ? 1 : 0), over ? "这只怪物已经被打败了。" : ""));
			if (!over) {
				fights.put(id, new int[] { 100, 100 });
				c.send(46, 0, body(id, id));
			}
			break;
		}
		case 51: {
			Integer id = new Integer(in.readInt());
			int dealt = in.readInt(), taken = in.readInt();
			int[] f = (int[]) fights.get(id);
			if (f != null) {
				taken = id.intValue() == 1004 ? 50 : 10;
				f[0] -= dealt;
				f[1] -= taken;
			}
			c.send(52, serial, body(id, dealt, taken));
			break;
		}
		case 66:
			c.send(67, serial, req);
			break;
		case 52: {
			Integer id = new Integer(in.readInt());
			int[] f = (int[]) fights.remove(id);
			boolean lost = f != null && f[0] > 0;
			if (!lost)
				ended.addElement(id);
			c.send(34, serial, body(id, lost, startMap, startX, startY, lost ? "你被打败了，回到村口复活吧。" : ""));
			break;
		}
		case 23: {
			int id = in.readInt();
			Short task = new Short((short) (id == 1001 ? 1 : 0));
			boolean done = p.done.contains(task), has = p.tasks.contains(task);
			String text = id == 1002 ? "箱子里只有一张纸条：小心狼王！" : task.shortValue() == 0 ? "……"
					: done ? "谢谢你，村子安全多了。" : has ? "问题想好了吗？" : "我有个问题要考考你。";
			if (task.shortValue() != 0 && !has)
				p.tasks.addElement(task);
			c.send(23, serial, body(id, text, done ? new Short((short) 0) : task, "村口的路通向哪里？\n狼窝\n第二张地图\n海边",
					(byte) 1));
			break;
		}
		case 95: {
			Integer id = new Integer(in.readInt());
			boolean gone = gathered.contains(id);
			gathered.addElement(id);
			c.send(gone ? 97 : 96, serial, body(id, gone ? "这里的资源已经采集完了。" : "采集到了草药（资源 " + id + "）。"));
			break;
		}
		case 60: {
			int id = in.readInt(), pk = nextId++;
			c.send(61, serial, body(pk, id));
			Player o = (Player) players.get(new Integer(id));
			c.send(65, 0, body(pk, p.id, id));
			if (o != null && o.client != null && o.client != c)
				o.client.send(65, 0, body(pk, p.id, id));
			break;
		}
		case 108: {
			Short task = new Short(in.readShort());
			boolean first = !p.done.contains(task);
			p.done.addElement(task);
			c.send(type, serial, body(task, (short) 2, first));
			break;
		}
		case 72: {
			byte[] b = body(in.readByte(), p.id, p.name, in.readUTF());
			for (int i = 0; i < clients.size(); i++)
				((Client) clients.elementAt(i)).send(type, clients.elementAt(i) == c ? serial : 0, b);
			if (c == httpClient)
				c.send(type, serial, b);
			break;
		}
		}
	}

	String serverModel(Client c) {
		return c.model == null ? "AndroidNormal" : c.model;
	}

	Hashtable versions(String model) throws IOException {
		Hashtable h = new Hashtable();
		InputStream s = GameServer.class.getResourceAsStream("/" + model + "/client.data");
		if (s != null) {
			DataInputStream in = new DataInputStream(s);
			for (int n = in.readInt(); n > 0; n--)
				h.put(in.readUTF(), new Integer(in.readInt()));
		}
		return h;
	}

	Player find(String name) {
		for (java.util.Enumeration e = players.elements(); e.hasMoreElements();) {
			Player p = (Player) e.nextElement();
			if (p.name.equals(name))
				return p;
		}
		return null;
	}

	void bind(Client c, Player p) {
		c.p = p;
		p.client = c;
	}

	/** the players other than p on map (or in team t) */
	Vector others(Player p, int map, Vector t) {
		Vector v = new Vector();
		for (java.util.Enumeration e = players.elements(); e.hasMoreElements();) {
			Player o = (Player) e.nextElement();
			if (o != p && (t != null ? t.contains(o) : o.map == map))
				v.addElement(o);
		}
		return v;
	}
}
