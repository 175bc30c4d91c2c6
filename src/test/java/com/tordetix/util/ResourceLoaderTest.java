/*
 * Tests ResourceLoader for each load type against a local HTTP server and a socket server,
 * checking the loaded data, the state, the value a waiting script is resumed with, and that a
 * freed loader is reused.
 */
package com.tordetix.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.sun.net.httpserver.HttpServer;
import com.tordetix.MidpTestRunner;
import com.tordetix.engine.ImageSet;
import com.tordetix.engine.PipAnimateSet;
import com.tordetix.fit.GameState;
import com.tordetix.fit.World;
import com.tordetix.ui.Ui;
import com.tordetix.ui.VM;
import com.tordetix.ui.VMUI;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class ResourceLoaderTest {
	/**
	 * Replies with the request method, body length and X-A header joined, so "GET0null" means a
	 * GET with no body and no header.
	 */
	HttpServer http;
	ServerSocket sock;

	@Before
	public void setUp() throws Exception {
		Ui.setUp();
		World.worldScale = false;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String r = ex.getRequestMethod() + ex.getRequestBody().readAllBytes().length + ex.getRequestHeaders().getFirst("X-A");
			// Only the path /404 gets an error status, which drives the error-state check.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/404") ? 404 : 200, r.length());
			ex.getResponseBody().write(r.getBytes());
			ex.close();
		});
		http.start();
		// Every accepted connection gets the four bytes "sock" and is closed.
		sock = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					Socket s = sock.accept();
					s.getOutputStream().write("sock".getBytes());
					s.close();
				}
			} catch (IOException e) {
			}
		}).start();
	}

	@After
	public void tearDown() throws Exception {
		http.stop(0);
		sock.close();
		// Connection and queued segments are cleared so a UWAP connect in one test does not leak
		// into the next.
		GameState.closeConnection();
		GameState.segments.removeAllElements();
	}

	/**
	 * Returns only once the loader has settled, so callers can read its state and data, or free
	 * it, without racing its thread.
	 */
	static ResourceLoader run(byte type, String info, VM vm, Object data, Object data2) throws Exception {
		ResourceLoader l = ResourceLoader.create(type, info, vm);
		l.loadData = data;
		l.loadData2 = data2;
		l.startRun();
		// The loader sets the state, then resumes vm on its thread (the VM unblocks before the script has run);
		// it is done with both when it waits for its next startRun, and only then may it be freed and reused.
		for (int i = 0; i < 300 && (l.getLoadState() == ResourceLoader.STATE_RUNNING || vm != null && vm.isBlock()
				|| l.getState() != Thread.State.TIMED_WAITING); i++)
			Thread.sleep(10);
		return l;
	}

	/** Job 20: HTTP GET/POST, socket, UWAP connect, SMS, image set, animate, package, batch; pooling; the waiting script resumed with 1 or 0. */
	@Test
	public void loadsEachTypeResumesTheScriptAndPools() throws Exception {
		String url = "http://127.0.0.1:" + http.getAddress().getPort();
		// The script parks in onInit at yield; get reports what the loader resumed it with.
		VM vm = VMUI.createUI("t", "function onInit() r = coroutine.yield() end function get() return r end".getBytes()).vm;
		vm.execute(0);
		ResourceLoader l = run(ResourceLoader.RESOURCE_HTTP, url + "/g", vm, null, null);
		assertEquals("GET0null", new String((byte[]) l.getResourceData()));
		assertEquals(1, vm.callback("get", new int[0]));
		l.free();
		// The "p" prefix on the info makes a POST, as the "POST3b" reply confirms: three body
		// bytes and header value b.
		ResourceLoader p = ResourceLoader.create(ResourceLoader.RESOURCE_HTTP, "p" + url + "/p", null);
		// The freed loader is handed back by the next create.
		assertSame(l, p);
		p.postData = new byte[3];
		p.requestProperties = new Hashtable();
		p.requestProperties.put("X-A", "b");
		p.startRun();
		for (int i = 0; i < 300 && p.getLoadState() == ResourceLoader.STATE_RUNNING; i++)
			Thread.sleep(10);
		assertEquals("POST3b", new String((byte[]) p.getResourceData()));
		// Puts the script back into its yield so the 404 load has a blocked script to resume.
		vm.execute(0);
		assertEquals(ResourceLoader.STATE_ERROR, run(ResourceLoader.RESOURCE_HTTP, url + "/404", vm, null, null).getLoadState());
		// A failed load resumes the script with 0 where a good one gives 1.
		assertEquals(0, vm.callback("get", new int[0]));

		String s = "socket://127.0.0.1:" + sock.getLocalPort();
		assertEquals("sock", new String((byte[]) run(ResourceLoader.RESOURCE_SOCKET, s, null, null, null).getResourceData()));
		assertEquals(ResourceLoader.STATE_OK, run(ResourceLoader.RESOURCE_UWAP_CONNECTION, s, null, null, null).getLoadState());
		// SMS info is the number and the text separated by a newline.
		assertEquals(ResourceLoader.STATE_OK, run(ResourceLoader.RESOURCE_SMS, "10086\nhi", null, null, null).getLoadState());
		assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hi", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		World._packageCache.put("k", new byte[] { 9 });
		assertTrue(run(ResourceLoader.RESOURCE_IMAGESET, "arrow.pip", null, null, null).getResourceData() instanceof ImageSet);
		assertTrue(run(ResourceLoader.RESOURCE_ANIMATE, "select.ctn", null, null, null).getResourceData() instanceof PipAnimateSet);
		// loadData names the files and loadData2 gives each one's type; the result array holds one
		// loaded object per name, here a package entry read as a stream.
		Object[] r = (Object[]) run(ResourceLoader.RESOURCE_BATCH_FILE, null, null, new String[] { "arrow.pip", "k" },
				new byte[] { ResourceLoader.RESOURCE_IMAGESET, ResourceLoader.RESOURCE_PACKAGE_FILE }).getResourceData();
		assertEquals(9, ((DataInputStream) r[1]).readByte());
		assertEquals(ResourceLoader.STATE_ERROR, run(ResourceLoader.RESOURCE_PACKAGE_FILE, "none", null, null, null).getLoadState());

		// The type 0 loader exercises the pooling rule below.
		ResourceLoader e = run((byte) 0, null, null, null, null);
		synchronized (e) {
			e.notify(); // ends its wait for another load: its thread ends
		}
		e.join();
		e.free(); // not pooled: a thread cannot start again
		// A type 0 load still succeeds after the pooled thread was ended, through a new loader.
		assertEquals(ResourceLoader.STATE_OK, run((byte) 0, null, null, null, null).getLoadState());
	}
}
