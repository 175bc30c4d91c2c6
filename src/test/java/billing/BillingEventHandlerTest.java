/*
 * Robolectric tests of BillingEventHandler against a BillingServer started fresh for each test,
 * whose port is put in the billing.host system property and cleared again afterwards. Replies are
 * set on the server by key, its last request is checked as text, and sent SMS are checked through
 * the shadow SmsManager's last message. The tests cover config loading, sync, authorization, store
 * types, pay choices and their error strings.
 */
package billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;

import java.util.Vector;

import ms.SMSAutoSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;

import ut.Utilities;
import ut.UtilitiesTest;

@RunWith(com.tordetix.MidpTestRunner.class)
public class BillingEventHandlerTest {
	BillingServer server;
	Activity a;

	@Before
	public void setUp() throws Exception {
		server = BillingServer.start();
		System.setProperty("billing.host", "127.0.0.1:" + server.port());
		// A created activity, passed to the handler and to UtilitiesTest.giveConfig.
		a = Robolectric.buildActivity(Activity.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("billing.host");
	}

	private static void assertSms(String address, String text) {
		// Only the most recent send is checked, so each call must directly follow the send it
		// verifies.
		ShadowSmsManager.TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(address, p.getDestinationAddress());
		assertEquals(text, p.getText());
	}

	@Test
	public void configSyncAuthorizeStoreAndPay() throws Exception {
		UtilitiesTest.giveConfig(a);
		BillingEventHandler k = new BillingEventHandler(a);
		assertEquals("svc9", IGBKernel.getUc_Local_Data_Sid());
		assertEquals(1, IGBKernel.getCommunitySetting());
		assertEquals(0, IGBKernel.getFreeUrl());
		assertEquals("sms://5566,PAY", SMSAutoSender.rateTable.get("rate-00"));
		// The sync reply splits on '!', and its third field is the tsi that later calls reuse.
		String tsi = Utilities.stringTokenize(k.kernelSyncTsi("ann", "pw", null, ""), '!')[2];
		assertEquals("Tann", tsi);
		assertTrue(server.last.contains("qmeacc=ann&qmepwd=pw&mode=qme&tsi="));
		// Authorization reads unpaid until the server marks a receipt paid further down.
		assertEquals("0,unpaid,svc9", IGBKernel.getAuthorizeResult("ann", "op1", IGBKernel.getUc_Local_Data_Sid(), null));
		assertEquals("1,\u53c3\u6578\u932f\u8aa4", IGBKernel.getAuthorizeResult("ann", "op1", null, null));
		Vector v = k.getStoreType(tsi);
		assertTrue(server.last.endsWith("tsi=Tann&smbody=5566PAY"));
		assertEquals("1", v.elementAt(0));
		String[][] list = (String[][]) v.elementAt(1);
		assertEquals(2, list.length);
		assertEquals("Gold50", list[1][k.PL_PAYMENT_TITLE]);
		// Before any payment, choice 2 sends an SMS and returns code 2.
		assertEquals("2,Success,SendSMS OK", k.sendPayChoose(tsi, 2));
		assertSms("1999", "PAY2-Tann");
		server.setPaid("6A5");
		// Once the server holds a paid receipt, the same choice returns code 1 with that receipt.
		assertEquals("1,OK,6A5", k.sendPayChoose(tsi, 2));
		assertEquals("1,paid,svc9", IGBKernel.getAuthorizeResult("ann", "op1", "svc9", null));
	}

	@Test
	public void storeTypesAndErrorCodes() throws Exception {
		UtilitiesTest.giveConfig(a);
		BillingEventHandler k = new BillingEventHandler(a);
		String[][] c = {{"7!-1!no item", "-1", "no item"}, {"9!0!http://w/s", "0", "http://w/s"},
				{"13!2!sms://5566;REG", "2", "5566;REG"}, {"5!1!1,2,3", "-1", "Failed,Parser Error in parser payList"},
				{"0!2!", "-1", "Failed,Parser Error in parser SMS"}, {"x", "-1", "Failed,Parser Error in parser sever request"}};
		for (int i = 0; i < c.length; i++) {
			server.setReply("smbody", c[i][0].getBytes("UTF-8"));
			Vector v = k.getStoreType("t");
			// The reply string is the assertion message, which names the row that failed.
			assertEquals(c[i][0], c[i][1], v.elementAt(0));
			assertTrue(c[i][0], ((String) v.elementAt(1)).startsWith(c[i][2]));
		}
		assertEquals("Input Error atsi is null", k.getStoreType(null).elementAt(1));
	}

	@Test
	public void noConfigPayChoiceFailuresAndSms() throws Exception {
		// Empties the config data and rate table, so the handler starts without config.
		IGBKernel.igbUcData = new String[7];
		SMSAutoSender.rateTable.clear();
		BillingEventHandler k = new BillingEventHandler(a);
		assertNull(IGBKernel.getUC_Local());
		assertTrue(((String) k.getStoreType("t").elementAt(1)).startsWith("Failed,Get SNS Error"));
		assertEquals("0,Failed,Input Error atsi  is null", k.sendPayChoose(null, 1));
		server.setPaid("5A6");
		assertEquals("0,Failed,checkReceipt Fail", k.sendPayChoose("t", 1));
		server.setReply("pay", "6!0!result=0,x,sms://;B".getBytes("UTF-8"));
		assertEquals("0,Failed,SendSMS Fail", k.sendPayChoose("t", 1));
		server.setReply("pay", "x!1!r=1".getBytes("UTF-8"));
		assertTrue(k.sendPayChoose("t", 1).startsWith("0,Failed,Parser Error"));
		assertTrue(k.sendSMS("5566", "HI"));
		assertSms("5566", "HI");
		// An empty destination makes sendSMS return false.
		assertFalse(k.sendSMS("", "HI"));
	}
}
