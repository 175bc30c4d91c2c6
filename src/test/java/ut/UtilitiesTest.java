/*
 * Tests Utilities against a local billing server and a test config: HTTP requests by GET, POST,
 * redirect and proxy with several response encodings, config files read from encrypted assets, and
 * string, URL and byte helpers.
 */
package ut;

import static org.junit.Assert.*;

import android.app.Activity;

import billing.BillingServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ms.SMSAutoSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(com.tordetix.MidpTestRunner.class)
public class UtilitiesTest {
	BillingServer server;
	/**
	 * Saved so tearDown can restore or clear the encoding property the test changes.
	 */
	String enc0 = System.getProperty("microedition.encoding");

	// The test's own billing config (not the product's), encrypted with the test's own key, as assets.
	public static void giveConfig(Activity a) throws Exception {
		byte[] key = {7, 3, 11};
		String[][] files = {{"igbuc", "local=TW,op1,svc9,qme\r\nsitid=5\r\ngid=6\r\nfree=0\r\nnoconn=0\r\nserial=1\r\ncommunity=1\r\n"},
				{"sns", "r00=sms://5566,PAY\nr5=100\ngitem1=sword"}};
		File f = File.createTempFile("igbtest", ".apk");
		f.deleteOnExit();
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		for (int n = 0; n < files.length; n++) {
			byte[] b = files[n][1].getBytes("UTF-8");
			// Each byte is shifted by key[i % 3], and the key itself is stored as assets/key
			// beside the files.
			for (int i = 0; i < b.length; i++)
				b[i] += key[i % key.length];
			z.putNextEntry(new ZipEntry("assets/" + files[n][0]));
			z.write(b);
		}
		z.putNextEntry(new ZipEntry("assets/key"));
		z.write(key);
		z.close();
		a.getAssets().addAssetPath(f.getPath());
	}

	@Before
	public void setUp() throws Exception {
		server = BillingServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
		if (enc0 == null)
			System.clearProperty("microedition.encoding");
		else
			System.setProperty("microedition.encoding", enc0);
	}

	@Test
	public void httpGetPostProxyRedirectsAndEncodings() throws Exception {
		String host = "http://127.0.0.1:" + server.port(), q = "?do=tsi&ac=sync&qmeacc=ann&tsi=t1";
		String api = host + "/igb/api/index.php" + q, moved = host + "/old" + q;
		// The second argument picks GET (0) or POST (1), as server.last shows.
		String r = Utilities.executeHttpRequest(api, 0, 1);
		assertEquals("28!8!t1!0!ann!0!ann!ann!welcome!0", r);
		assertTrue(server.last.startsWith("GET /igb/api/index.php?do=tsi"));
		assertEquals(r, Utilities.executeHttpRequest(api, 1, 1));
		assertTrue(server.last.startsWith("POST "));
		assertEquals(r, Utilities.executeHttpRequest(moved, 0, 1));
		assertEquals(r, Utilities.executeHttpRequest(moved, 1, 1));
		assertEquals(r, Utilities.executeHttpRequest(moved, 0, "proxy", "pk", 1));
		assertTrue(server.last.startsWith("POST /igb/api/index.php"));
		// The extra argument cuts the reply down to its leading field, "28".
		assertEquals("28", Utilities.executeHttpRequest(api, 0, 1, 2));

		String[][] enc = {{"ok", "US-ASCII"}, {"\u4e2d\u6587", "UTF-8"}, {"\u4e2d\u6587", "BIG5"}, {"\u00e9", "ISO8859_1"},
				{"\u4e2d\u6587", "UTF-16BE"}};
		System.setProperty("microedition.encoding", "UTF-16BE");
		for (int i = 0; i < enc.length; i++) {
			server.setReply("sync", enc[i][0].getBytes(enc[i][1]));
			// The third argument indexes the charset; index 4 takes it from microedition.encoding,
			// so the bad name set next makes the call return "-1".
			assertEquals(enc[i][1], enc[i][0], Utilities.executeHttpRequest(api, i % 2, i));
		}
		System.setProperty("microedition.encoding", "no-such-charset");
		assertEquals("-1", Utilities.executeHttpRequest(api, 0, 4));
		server.setReply("sync", new byte[0]);
		// An empty reply and an unreachable server both give null.
		assertNull(Utilities.executeHttpRequest(api, 0, 1));
		server.stop();
		assertNull(Utilities.executeHttpRequest(api, 0, 1));
	}

	@Test
	public void configAssets() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		giveConfig(a);
		Utilities.ut_assets = a.getAssets();
		// Asks for eight values; the seven config lines fill d[0]..d[6], so d[7] stays null.
		String[] d = Utilities.GetFileData("igbuc", 8);
		assertEquals("TW,op1,svc9,qme", d[0]);
		assertEquals("1", d[6]);
		assertNull(d[7]);
		Utilities.GetSnsData(1);
		// r00 and r5 give rates 0 and 5; r5 is stored as rate-5 and gitem1 as gameitem1, but no
		// rate-00 entry is made.
		assertTrue(Arrays.equals(new int[] {0, 5}, Utilities.getsnsratearrary()));
		assertEquals("100", SMSAutoSender.rateTable.get("rate-5"));
		assertEquals("sword", SMSAutoSender.rateTable.get("gameitem1"));
		assertNull(SMSAutoSender.rateTable.get("rate-00"));
	}

	@Test
	public void stringsAndCodes() {
		// Empty fields are kept, trailing one included, yet an empty string gives null.
		assertArrayEquals(new String[] {"a", "", "b", ""}, Utilities.stringTokenize("a,,b,", ','));
		assertNull(Utilities.stringTokenize("", ','));
		assertEquals("007", Utilities.TurnStrNumber(7, 3));
		assertEquals("1234", Utilities.TurnStrNumber(1234, 3));
		// Subtracts the key cyclically: 10-1=9 ... and the last byte 1-key[1]=1-2=-1.
		assertArrayEquals(new byte[] {9, 8, 7, 6, 9, 8, 7, 6, 9, -1}, Utilities.decrypt(new byte[] {1, 2, 3, 4},
				new byte[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 1}));
		String s = "a b*\u00e9\u4e2d";
		String e = Utilities.dojaURLEncode(s, "UTF-8");
		// Space becomes '+', '*' is kept, other non-alphanumerics become UTF-8 percent escapes.
		assertEquals("a+b*%C3%A9%E4%B8%AD", e);
		assertEquals(s, Utilities.dojaURLDecode(e, "UTF-8"));
		String[] bad = {"%zz", "\u4e2d"};
		for (int i = 0; i < bad.length; i++) {
			try {
				Utilities.dojaURLDecode(bad[i], "UTF-8");
				fail(bad[i]);
			} catch (IllegalArgumentException x) {
			}
		}
		// Two-byte length 3, then NUL written as C0 80, as in DataOutputStream.writeUTF.
		assertArrayEquals(new byte[] {0, 3, 'a', (byte) 0xC0, (byte) 0x80}, Utilities.getUTF8Bytes("a\0"));
		// Each character becomes a decimal reference (&#65;, &#20013;) that is then
		// percent-encoded.
		assertEquals("%26%2365%3B%26%2320013%3B", Utilities.doUNCode("A\u4e2d"));
		assertEquals("1", XMLParser.extractXmlValue("<r><a>1</a><b/><c x='1'>2</c></r>", "a"));
		// Only a plain element with text yields a value; empty or attributed elements give null.
		assertNull(XMLParser.extractXmlValue("<r><b/><c x='1'>2</c></r>", "b"));
		assertNull(XMLParser.extractXmlValue("<r><c x='1'>2</c></r>", "c"));
	}
}
