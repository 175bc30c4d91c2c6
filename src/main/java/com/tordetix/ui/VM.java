package com.tordetix.ui;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.luaj.vm2.lib.jse.LuajavaLib;

/**
 * Runs one Lua script (a gunzipped etf chunk) with LuaJ. Phase n calls the script's global
 * function PHASES[n] in a coroutine; a handler that yields blocks the VM until continueProcess.
 */
public class VM {
	static final String[] PHASES = { "onInit", "onCycle", "onPacket", "onInput", "onDraw", "onDestroy" };

	// Handles live in a ring: a handle stays valid until SLOTS newer ones have been made.
	private static final int SLOTS = 8192;
	private static Object[] objects = new Object[SLOTS];
	private static int[] handles = new int[SLOTS];
	private static int lastHandle;

	public String id;
	public VMUI owner;
	public String[] libNames = new String[0];
	public Object graphics;
	Globals globals;
	private volatile LuaThread co;
	private volatile boolean block;
	private final Object lock = new Object();
	// The coroutine's body: runs each handler it is resumed with, then yields DONE for the next.
	private static final LuaValue DONE = new LuaTable();
	private final LuaValue loop = new VarArgFunction() {
		public Varargs invoke(Varargs a) {
			while (true) {
				a.arg1().invoke(a.subargs(2));
				a = globals.yield(DONE);
			}
		}
	};

	public VM(VMUI owner) {
		this.owner = owner;
		id = owner.ID;
		globals = JsePlatform.standardGlobals();
		globals.load(new Luajava());
		globals.set("makeTempObject", new OneArgFunction() {
			public LuaValue call(LuaValue o) {
				return valueOf(makeTempObject(CoerceLuaToJava.coerce(o, Object.class)));
			}
		});
		globals.set("followPointer", new OneArgFunction() {
			public LuaValue call(LuaValue h) {
				return CoerceJavaToLua.coerce(followPointer(h.toint()));
			}
		});
		globals.set("ui", CoerceJavaToLua.coerce(owner));
		globals.set("vm", CoerceJavaToLua.coerce(this));
	}

	// luajava would look classes up in the system class loader, which may not hold the program's.
	public static class Luajava extends LuajavaLib {
		protected Class classForName(String name) throws ClassNotFoundException {
			return Class.forName(name, true, VM.class.getClassLoader());
		}
	}

	public static synchronized int makeTempObject(Object o) {
		if (o == null)
			return 0;
		if (++lastHandle <= 0)
			lastHandle = 1;
		objects[lastHandle % SLOTS] = o;
		handles[lastHandle % SLOTS] = lastHandle;
		return lastHandle;
	}

	public static synchronized Object followPointer(int h) {
		return h > 0 && handles[h % SLOTS] == h ? objects[h % SLOTS] : null;
	}

	public void init(byte[] etf) throws Exception {
		globals.load(new String(etf, "UTF-8"), "@" + id).call();
		LuaValue libs = globals.rawget("libs");
		if (libs.istable()) {
			libNames = new String[libs.length()];
			for (int i = 0; i < libNames.length; i++)
				libNames[i] = libs.get(i + 1).tojstring();
		}
	}

	/**
	 * Puts the globals of the libraries in libNames behind this VM's own globals.
	 */
	public void link() {
		final LuaTable[] libs = new LuaTable[libNames.length];
		for (int i = 0; i < libs.length; i++) {
			VM l = VMUIManager.findLibVM(libNames[i]);
			libs[i] = l != null ? l.globals : new LuaTable();
		}
		LuaTable mt = new LuaTable();
		mt.set(LuaValue.INDEX, new TwoArgFunction() {
			public LuaValue call(LuaValue t, LuaValue k) {
				for (int i = 0; i < libs.length; i++) {
					LuaValue v = libs[i].get(k);
					if (!v.isnil())
						return v;
				}
				return NIL;
			}
		});
		globals.setmetatable(mt);
	}

	public void execute(int phase) {
		synchronized (lock) {
			LuaValue f = globals.rawget(PHASES[phase]);
			if (block || !f.isfunction())
				return;
			if (co == null)
				co = new LuaThread(globals, loop);
			resume(LuaValue.varargsOf(f, phase == 4 ? CoerceJavaToLua.coerce(graphics) : LuaValue.NONE));
		}
	}

	public void continueProcess(int v) {
		synchronized (lock) {
			if (block)
				resume(LuaValue.valueOf(v));
		}
	}

	private void resume(Varargs args) {
		block = false;
		Varargs r = co.resume(args);
		if (!r.arg1().toboolean()) {
			co = null;
			throw new LuaError(id + ": " + r.arg(2).tojstring());
		}
		block = r.arg(2) != DONE;
	}

	public boolean isBlock() {
		return block;
	}

	/**
	 * Calls the named function (own globals, then libraries) with int arguments; a number result is
	 * returned, true gives 1, false or nil 0.
	 */
	public int callback(String name, int[] args) {
		LuaValue[] a = new LuaValue[args.length];
		for (int i = 0; i < a.length; i++)
			a[i] = LuaValue.valueOf(args[i]);
		LuaValue r = globals.get(name).invoke(LuaValue.varargsOf(a)).arg1();
		return r.isnumber() ? r.toint() : r.toboolean() ? 1 : 0;
	}

	public void destroy() {
		co = null;
		block = false;
	}
}
