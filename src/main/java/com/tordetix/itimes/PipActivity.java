/*
 * Hosts a MIDP application inside an Android activity. On the first resume, a background thread
 * copies jad.properties into the system properties, instantiates the class named by MIDlet-Class
 * and calls doStartApp; later lifecycle callbacks map to doStartApp, doPauseApp and doDestroyApp.
 * SoundPlayer playback and the inherited static isActive flag follow stop/restart, screen off/on
 * broadcasts and incoming calls. As the Toolkit it runs work on the UI thread with invokeAndWait,
 * resolves dotted names to R ids by reflection and reports the splash view's size. The back key
 * goes to a Form command, to World.keyFlag, or to an exit confirmation alert.
 */
package com.tordetix.itimes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordetix.droid.GameActivity;
import com.tordetix.droid.io.LogOutputStream;
import com.tordetix.droid.lcdui.Toolkit;
import com.tordetix.droid.media.SoundPlayer;
import com.tordetix.fit.World;
import com.tordetix.ui.VMUIManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class PipActivity extends GameActivity implements Toolkit {
    /**
     * Each constructor call overwrites this, so it points at the newest instance, including one
     * recreated after a rotation.
     */
    public static PipActivity DEFAULT_ACTIVITY;
    /**
     * Looked up at the classpath root: createMIDlet prefixes it with a slash.
     */
    private static final String JAD_PROPERTIES = "jad.properties";
    private static final Font DEFAULT_FONT = Font.getDefaultFont();
    /**
     * Set on the first ringing state and never cleared; it decides whether an idle call state
     * resumes sound.
     */
    private boolean hasRung;

    public PipActivity() {
        DEFAULT_ACTIVITY = this;
    }

    public MIDlet getMIDlet() {
        return midlet;
    }
    /**
     * Monitor that invokeAndWait uses both to post the wrapped Runnable and to wait for it to
     * finish.
     */
    private Object lock = new Object();
    @Override
    public Handler getHandler() {
        return handler;
    }
    @Override
    public void invokeAndWait(final Runnable runnable) {
        // On the event thread the Runnable runs directly, because waiting there would block the
        // very thread that has to run it. Otherwise the wrapper is posted while this thread holds
        // lock, and lock is released only inside wait(). The wrapper therefore cannot notify
        // before the caller waits, so the wake-up is not lost. An interrupt is logged, and the
        // method returns, possibly before the Runnable has run.
        if (Thread.currentThread() != eventThread) {
            Runnable r = new Runnable() {
                public void run() {
                    synchronized (lock) {
                        runnable.run();
                        lock.notify();
                    }
                }
            };
            synchronized (lock) {
                handler.post(r);
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    Log.d("", ex.getMessage());
                }
            }
        } else {
            runnable.run();
        }
    }
    /**
     * Logs the asset tree depth-first. A file lists no entries, so recursion stops there. Each
     * child path is path plus the item name with nothing between them, so the caller's path
     * decides any separator.
     */
    private void list(String path, AssetManager assetManager) throws IOException {
        String[] array = assetManager.list(path);
        Log.v(getClass().getName(), "found " + array.length + " assets for " + path);
        for (int x = 0; x < array.length; x++) {
            String item = array[x];
            Log.v(getClass().getName(), "asset " + x + "=" + item);
            list(path + item, assetManager);
        }
    }
    /**
     * Options menu parked here until a MIDlet exists; it is read and written only under
     * synchronized(this), together with the handoff in createMIDlet.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle icicle) {

        // A restored activity (its bundle carries HasStart=true) goes through the whole setup
        // below as a fresh one does: the telephony, handler, splash and MIDlet went with the old
        // instance.
        this.savedState = icicle;
         if (savedState != null) {
             Log.d("onCreate()", "onCreate(), icicle=" + savedState.getBoolean("HasStart"));
         }
        if (savedState != null) {
             screenChanged = savedState.getBoolean(SCREEN_CHANGED);
             Log.d("", "icicle: screenChanged=" + screenChanged);
             // The screen metrics are refreshed, and the new instance's MIDlet is its own.
             if (screenChanged) {
                 initScreen();
                 screenChanged = false;
             }
         }
         // Called after the screen fields are refreshed, so inherited setup sees the current
         // metrics.
         super.onCreate(savedState);

        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The listener pauses sound while the phone rings and resumes it when the call ends.
        mTelephonyMgr.listen(new TeleListener(), PhoneStateListener.LISTEN_CALL_STATE);
        handler = new Handler();
        // invokeAndWait compares against this thread, the one that ran onCreate, and the handler
        // created just above posts to it.
        eventThread = Thread.currentThread();
        baseDir = getBaseContext().getFilesDir();

        audioMgr =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        maxVolume =
                audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // From here on, System.err and System.out output goes to the Android log under these two
        // tags.
        System.setErr(new PrintStream(new LogOutputStream(SYSTEM_ERR)));
        System.setOut(new PrintStream(new LogOutputStream(SYSTEM_OUT)));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires window features to be requested before setContentView, which comes
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.v(getClass().getName() + "^^^^^^", "&&&&&&&&&&&&&&&&&&&&&");
        LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.splash, null, false);
        // getScreenWidth and getScreenHeight measure this splash view, not any view the MIDlet
        // shows later.
        this.defaultView = contentView;
        setContentView(contentView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the MIDlet is started or restarted, so it runs as active.
        isActive = true;
        System.out.println("---------wwwqqqnnn____onResume---------");
        Log.d("onResume()", "onResume(), ----------------------------------------------");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Mirrors onStop/onRestart for screen-off and screen-on: it flips isActive and
        // SoundPlayer.screenChangeOff and pauses or resumes all sound.
        BroadcastReceiver br = new BroadcastReceiver() {
            public void onReceive(Context context, final Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    GameActivity.isActive = false;
                    SoundPlayer.screenChangeOff = true;
                    SoundPlayer.pauseAll();
                    Log.d("", "action.equals(Intent.ACTION_SCREEN_OFF)");
                } else if (action.equals(Intent.ACTION_SCREEN_ON)){
                    GameActivity.isActive = true;
                    SoundPlayer.screenChangeOff = false;
                    SoundPlayer.resumeAll();
                    Log.d("", "action.equals(Intent.ACTION_SCREEN_ON)");
                }
            }
        };
        // One receiver at a time, from resume until stop: a stopped activity stays inactive and
        // silent when the screen turns on.
        if (screenReceiver == null) {
            registerReceiver(br, filter);
            screenReceiver = br;
        }
        // On the first resume the MIDlet is built on a background thread so that loading it does
        // not block the UI thread. midlet is assigned before doStartApp runs; a resume (after a
        // pause or a rotation) while that thread still runs leaves the start to it. Later resumes
        // restart the MIDlet directly on this thread, and a failure there is rethrown.
        if (midlet == null) {
            if (starter == null) {
                starter = new Thread() {
                    public void run() {
                        MIDlet created = createMIDlet();
                        midlet = created;
                        if (created != null) {
                            try {
                                created.doStartApp();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                };
                starter.start();
            }
        } else {
            try {
                midlet.doStartApp();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException("couldn't start MIDlet");
            }
        }
    }

    /**
     * Stores the default display's width, height and rotation in inherited fields. Callers are
     * onCreate after a rotation, createMIDlet, and onConfigurationChanged while active.
     */
    private void initScreen() {
        WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = winManager.getDefaultDisplay();
        displayWidth = defaultDisplay.getWidth();
        displayHeight = defaultDisplay.getHeight();
        orientation = defaultDisplay.getOrientation();
    }

    private static final String MIDLET_PROPERTY = "MIDlet-Class";

    private static final String SYSTEM_ERR = "System.err";
    private static final String SYSTEM_OUT = "System.out";

    /**
     * Runs on the starter thread. Every key in jad.properties overwrites the system property of
     * the same name.
     */
    private MIDlet createMIDlet() {
        initScreen();

        /**
         * 获取配置文件jad.properties，并将其值写进系统参数
         */
        Properties properties = new Properties();
        // If the resource is absent the stream is null, Properties.load throws
        // NullPointerException, and it resurfaces as the RuntimeException below.
        try (InputStream ins = getClass().getResourceAsStream("/" + JAD_PROPERTIES)) {
            properties.load(ins);
        } catch (Exception ex) {
            throw new RuntimeException("error loading jad.properties", ex);
        }
        Properties sysProperties = System.getProperties();
        for (Enumeration<Object> emu = properties.keys(); emu.hasMoreElements();) {
            Object key = emu.nextElement();
            Object value = properties.get(key);
            sysProperties.put(key, value);
        }

        // Written after the copy, so it wins over any microedition.platform in jad.properties; a
        // device model "X" on release "9" gives "Android.X-9".
        sysProperties.put("microedition.platform", "Android." + Build.MODEL + "-"
                + Build.VERSION.RELEASE);
        System.out.println("microedition.platform="
                + sysProperties.getProperty("microedition.platform"));

        // A missing MIDlet-Class key yields null, Class.forName then fails, and the message reads
        // "unable to load class null".
        String midletClassName = properties.getProperty(MIDLET_PROPERTY);
        ClassLoader loader = getClassLoader();
        // These statics are set before newInstance, so the MIDlet's constructor can already read
        // the activity, toolkit and application properties.
        MIDlet.DEFAULT_ACTIVITY = this;
        MIDlet.DEFAULT_TOOLKIT = this;
        MIDlet.DEFAULT_APPLICATION_PROPERTIES = properties;
        MIDlet midlet;
        try {
            Class<?> clazz = Class.forName(midletClassName, true, loader);
            midlet = (MIDlet) clazz.newInstance();
        } catch (Exception ex) {
            throw new RuntimeException("unable to load class " + midletClassName, ex);
        }
        // A menu that arrived in onCreateOptionsMenu before the MIDlet existed is handed over here
        // and then cleared; midlet is assigned under the same lock, so a menu arriving meanwhile
        // goes to the MIDlet.
        synchronized (this) {
            if (null != menu) {
                midlet.setMenu(menu);
                menu = null;
            }
            this.midlet = midlet;
        }
        Log.v("", "midletClassName=" + midletClassName);
        return midlet;
    }

    /**
     * Set by onConfigurationChanged, saved into the bundle and read back by onCreate. While true,
     * onDestroy does not destroy the MIDlet. In a given instance only onCreate clears it.
     */
    private boolean screenChanged;
    private static String SCREEN_CHANGED = "screenChanged";
    /**
     * The bundle received by onCreate, kept so that onRestart can write into it.
     */
    private Bundle savedState;
    private Handler handler;
    private Thread eventThread;
    /**
     * Written by the starter thread and read on the UI thread; createMIDlet assigns it under
     * synchronized(this), and the starter assigns it again after createMIDlet returns.
     */
    private MIDlet midlet;
    /**
     * Created at most once per instance: the null check in onResume keeps later resumes from
     * starting a second loader.
     */
    private Thread starter;
    /**
     * Non-null exactly while the receiver registered in onResume is still registered; onStop
     * unregisters it and clears this.
     */
    private BroadcastReceiver screenReceiver;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("---------wwwqqqnnn____onConfigurationChanged---------");
        Log.d("", "onConfigurationChanged");
        // The orientation checks only log; the outcome depends solely on screenChanged and
        // isActive.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("", "********this is a portrait");
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("", "this is a landscape *************");
        }
        screenChanged = true;
        if (isActive) {
            // Metrics are refreshed only while active; a change arriving while stopped just leaves
            // screenChanged true.
            initScreen();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // After a configuration change the MIDlet is not destroyed, whatever the reason for
            // this destroy.
            if (this.midlet != null && !this.screenChanged) {
                midlet.doDestroyApp(true);
                midlet = null;
            }
        } catch (Exception ex) {
            throw new RuntimeException("unable to destroy", ex);
        }
        super.onDestroy();
        Log.d("onDestroy()", "onDestroy(), screenChanged=" + screenChanged);
        // Ends the whole process after super.onDestroy, so nothing in this process runs afterward,
        // and static state such as DEFAULT_ACTIVITY and the SoundPlayer flags starts over on the
        // next launch.
        System.exit(0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        System.out.println("---------wwwqqqnnn____onRestart---------");
        Log.d("onRestart()", "onRestart(), screenChanged=" + screenChanged);
        if (this.savedState != null) {
            // Clears HasStart in the retained bundle.
            savedState.putBoolean("HasStart", false);
        }
        // Undoes onStop's pause of sound; the screen receiver comes back in the onResume that
        // follows.
        isActive = true;
        SoundPlayer.screenChangeOff = false;
        SoundPlayer.resumeAll();
    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("---------wwwqqqnnn____onStart---------");
        Log.d("onStart()", "onStart(), screenChanged=" + screenChanged);
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("---------wwwqqqnnn____onStop---------");
        Log.d("onStop()", "onStop(), screenChanged=" + screenChanged);
        try {
            if (midlet != null) {
                // onPause has already called doPauseApp, so a stop pauses the MIDlet a second
                // time.
                midlet.doPauseApp();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException("unable to freeze app", ex);
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        // The MIDlet is paused before sound; both happen before isActive drops.
        SoundPlayer.screenChangeOff = true;
        SoundPlayer.pauseAll();
        isActive = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        System.out.println("---------wwwqqqnnn____onSaveInstanceState---------");
        Log.d("", "onSaveInstanceState(), screenChanged=" + screenChanged);
        // Lets a recreated instance's onCreate learn that a configuration change was under way.
        outState.putBoolean(SCREEN_CHANGED, screenChanged);
        // HasStart is always true here; onCreate logs it for a restored instance.
        outState.putBoolean("HasStart", true);
    }

    @Override
    protected void onPause() {

        System.out.println("---------wwwqqqnnn____onPause---------");
        Log.d("", "onPause(), screenChanged");
        try {
            if (midlet != null) {
                // If doPauseApp throws, the rethrow skips the wake lock release and super.onPause.
                midlet.doPauseApp();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException("unable to freeze app", ex);
        }

        if (wakeLock != null) {
            wakeLock.release();
        }

        super.onPause();
    }

    private PowerManager.WakeLock wakeLock = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shares the lock with createMIDlet's handoff, so exactly one of them passes the menu to
        // the MIDlet: directly here, or later from the parked field.
        synchronized (this) {
            if (this.midlet != null) {
                this.midlet.setMenu(menu);
            } else {
                this.menu = menu;
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void sendBackKeyDown() {
        // Blocks the caller until a back key-down has been dispatched on the event thread through
        // the activity's normal key path.
        this.invokeAndWait(new Runnable() {

            public void run() {
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retn = false;
        System.out.println("PipActivity OnKeydown:" + keyCode);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With no MIDlet yet (still loading, or its creation failed), back simply finishes the
            // activity.
            if (midlet == null) {
                finish();
                retn = true;
            }else {
            	if (curDisplay instanceof Form) {
                    // trigger the form's "back" command, if it has one
                    Form form = (Form)curDisplay;
                    // Only the first command whose label starts or ends with the fixed string is
                    // fired; if none matches, the press is still consumed and nothing happens.
                    Vector<Command> commands = form.getCommands();
                    int count = commands.size();
                    for (int i = 0; i < count; i++) {
                        String commandName = commands.elementAt(i).getLabel();
                        if (commandName.startsWith("\u8fd4\u56de") || commandName.endsWith("\u8fd4\u56de")){
                            form.getCommandListener().commandAction(commands.elementAt(i), form);
                            break;
                        }
                    }
                } else {
            		if (!VMUIManager.checkCanExitGame()) {
            			// Sets these bits in the shared key flags instead of offering to exit.
            			World.keyFlag |= 0x300000L;
            		} else {
            	    	Alert alert = new Alert("\u63d0\u793a", "\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", null, AlertType.INFO);
                    	alert.setCommandListener(new CommandListener() {
                    	    
                    	    @Override
                    	    public void commandAction(Command cmd, Displayable disp) {
                    	        // Compares against the same literal as the STOP command added
                    	        // below, so only that command finishes the activity; the other one
                    	        // just lets the alert go.
                    	        if ("\u786e\u8ba4".equals(cmd.getLabel())) {
                    	            finish();
                    	        }
               	        }
            	    });
             	    alert.addCommand(new Command("\u786e\u8ba4", Command.STOP, 0));
             	    alert.addCommand(new Command("\u53d6\u6d88", Command.BACK, 0));
                	    javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(alert);
            		}
            	}
                retn = true;
            }
        } else {
            // Keys other than back go to the inherited handling, and its result is returned.
            retn = super.onKeyDown(keyCode, event);
        }
        return retn;

    }

    @Override
    public int getResourceId(String name) {
        // resolves names like "layout.splash" to fields of the nested R classes
        String[] names = name.split("\\.");
        Class<?> c = R.class;
        for (int i = 0; i < names.length; i++) {
            String n = names[i];
            if (i < names.length - 1) {
                Class[] children = c.getDeclaredClasses();
                Class m = null;
                for (int j = 0; j < children.length; j++) {
                    Class c1 = children[j];
                    if (c1.getName().endsWith("$" + n)) {
                        m = c1;
                        break;
                    }
                }
                if (null == m) {
                    throw new RuntimeException("no class " + name + "(" + n + ") in " + c.getName());
                }
                c = m;
            } else {
                try {
                    return c.getField(n).getInt(null);
                } catch (Exception ex) {
                    throw new RuntimeException("no field " + n + " in " + c.getName());
                }
            }
        }
        throw new RuntimeException("no resource " + name);
    }

    /**
     * Inner class, so it writes the activity's isActive and its hasRung.
     */
    class TeleListener extends PhoneStateListener {
        private final static String TAG = "Telephony";

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:

                Log.e(TAG, "CALL_STATE_IDLE");
                isActive = true;
                SoundPlayer.phoneCalling = false;
                // hasRung is set on the first ring and never cleared, so an idle report before any
                // ring leaves sound alone.
                if (hasRung) {

                    SoundPlayer.resumeAll();
                }

                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:

                // Going off-hook only logs, so an answered call keeps sound paused until the state
                // returns to idle.
                Log.e(TAG, "CALL_STATE_OFFHOOK");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.e(TAG, "CALL_STATE_RINGING");
                hasRung = true;

                SoundPlayer.phoneCalling = true;
                SoundPlayer.pauseAll();
                isActive = false;
                break;
            default:
                break;
            }
        }
    }

    @Override
    public View getDefaultView() {
        return this.defaultView;
    }

	@Override
	public int getScreenHeight() {
	    // View.getHeight is 0 until the splash view has been laid out, and getWidth below behaves
	    // the same.
	    return this.defaultView.getHeight();
	}

	@Override
	public int getScreenWidth() {
	    return this.defaultView.getWidth();
	}

	@Override
	public View inflate(int resId) {
	    return getLayoutInflater().inflate(resId, null, false);
	}

	@Override
	public void setDefualTypeface(TextView textView) {
	    // Applies the default MIDP font's typeface with a fixed text size of 15, which
	    // TextView.setTextSize takes as scaled pixels.
	    Paint paint = DEFAULT_FONT.getTypefacePaint();
	    textView.setTypeface(paint.getTypeface());
	    textView.setTextSize(15);
	}
}
