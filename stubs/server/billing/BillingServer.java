/*
 * Runs a small HTTP server on a loopback port, on a daemon thread, and serves one request per
 * accepted connection. serve reads the request line, skips the headers, stores the method and path
 * in last, and then either redirects any path outside the API with a 302 or sends the body that
 * answer returns. answer first uses a reply set by setReply for the ac parameter; otherwise it
 * builds the body from fixed data, the query parameters and whether setPaid gave a receipt.
 */
package billing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

// Billing server stand-in for tests: answers the igb API calls over HTTP on loopback,
// "unpaid" unless a test calls setPaid; any other path is redirected (302) to the API.
public class BillingServer implements Runnable
{
	private ServerSocket ss;
	private String receipt;
	private Hashtable replies = new Hashtable();
	public volatile String last;

	public static BillingServer start() throws IOException
	{
		BillingServer s = new BillingServer();
		s.ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(s, "billing-server");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public int port()
	{
		return ss.getLocalPort();
	}

	public void stop()
	{
		try { ss.close(); } catch (IOException e) { }
	}

	// paid with this receipt; null: unpaid
	public void setPaid(String receipt)
	{
		this.receipt = receipt;
	}

	// the test's own reply body to the call "ac", in place of the computed one
	public void setReply(String ac, byte[] body)
	{
		replies.put(ac, body);
	}

	public void run()
	{
		while (!ss.isClosed())
		{
			try
			{
				Socket c = ss.accept();
				try { serve(c); } finally { c.close(); }
			}
			catch (Exception e) { }
		}
	}

	private void serve(Socket c) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO8859_1"));
		String line = in.readLine(), h;
		if (line == null) return;
		while ((h = in.readLine()) != null && h.length() > 0) { }
		String path = line.split(" ")[1];
		last = line.split(" ")[0] + " " + path;
		String q = path.indexOf('?') < 0 ? "" : path.substring(path.indexOf('?') + 1);
		OutputStream out = c.getOutputStream();
		byte[] b = new byte[0];
		String head = "200 OK";
		if (!path.startsWith("/igb/api/index.php?"))
			head = "302 Found\r\nLocation: http://127.0.0.1:" + port() + "/igb/api/index.php?" + q;
		else
			b = answer(q);
		out.write(("HTTP/1.1 " + head + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO8859_1"));
		out.write(b);
		out.flush();
	}

	private byte[] answer(String q) throws IOException
	{
		String ac = param(q, "ac"), s;
		if (replies.get(ac) != null) return (byte[]) replies.get(ac);
		boolean paid = receipt != null;
		if ("sync".equals(ac))
		{
			String acc = param(q, "qmeacc"), tsi = param(q, "tsi");
			if (tsi == null || tsi.length() == 0 || tsi.equals("null")) tsi = "T" + acc;
			s = frame("8", tsi + "!0!" + acc + "!0!" + acc + "!" + acc + "!welcome!0");
		}
		else if ("cksvc".equals(ac))
			s = "<igb><bool>" + (paid ? 1 : 0) + "</bool><status>" + (paid ? "paid" : "unpaid")
				+ "</status><msg>" + param(q, "service_id") + "</msg></igb>";
		else if ("smbody".equals(ac))
			s = frame("1", "1,30,TWD,Gold30,300,pt;2,50,TWD,Gold50,500,pt");
		else if ("pay".equals(ac))
			s = paid ? frame("1", "result=1,OK," + receipt)
				: frame("0", "result=0,unpaid,sms://1999;PAY" + param(q, "payid") + "-" + param(q, "tsi"));
		else
			s = frame("-1", "unknown call");
		return s.getBytes("UTF-8");
	}

	// "length!type!value", the form the client splits on '!'
	private static String frame(String type, String value)
	{
		return value.length() + "!" + type + "!" + value;
	}

	private static String param(String q, String name)
	{
		String[] p = q.split("&");
		for (int i = 0; i < p.length; i++)
			if (p[i].startsWith(name + "=")) return p[i].substring(name.length() + 1);
		return null;
	}
}
