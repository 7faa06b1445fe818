/*
 * Shared set-up for the SDK tests. Each test gets a fresh gateway on a free loopback port, a fresh
 * VpnClient whose listeners record into the lists below, and a Robolectric activity to start from.
 * The helpers start the VPN with the array that startVpn takes, and read back the keepalive alarm
 * and the files the SDK writes.
 */
package lanrira.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lanrira.stubs.Gateway;
import lanrira.stubs.ShadowLocalServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** An app's activity that embeds the SDK, against the gateway stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Callbacks are recorded as "code text" and listener cmds as numbers; both lists are filled
	 * from SDK threads while tests read them.
	 */
	protected final List<String> calls = new CopyOnWriteArrayList<>();
	protected final List<Integer> cmds = new CopyOnWriteArrayList<>();
	protected volatile boolean stopped;
	protected Gateway gateway;
	protected Activity activity;
	protected VpnClient vpn;

	@Before
	public void startGatewayAndApp() throws Exception {
		gateway = new Gateway(new File("stubs/gateway"));
		// An interval of 1 second makes the keepalive alarm repeat every 1000 ms, and times 2 lets
		// a test reach a second log-in after two misses.
		gateway.interval = 1;
		gateway.times = 2;
		gateway.start(0);
		// the SDK's state is static and outlives an app; each test starts as a new process would
		Field working = VpnClient.class.getDeclaredField("isWorking");
		working.setAccessible(true);
		working.set(null, working.getType().getEnumConstants()[0]);
		vpn = VpnClient.vpnClient = new VpnClient();
		vpn.setOnVpnCmdStateListener(cmds::add);
		vpn.setOnVpnStopListener(() -> stopped = true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopGateway() throws Exception {
		gateway.stop();
		ShadowLocalServerSocket.unbindAll();
	}

	protected int start(String oldvers, String authType, String id, String secret) {
		return vpn.startVpn(new String[] { oldvers, "127.0.0.1:" + gateway.httpsPort(), authType, id, secret },
				activity, (code, text) -> calls.add(code + " " + text));
	}

	/** Starts with a password and waits until the SDK has set its keepalive alarm. */
	protected void connect(String oldvers) {
		start(oldvers, "0", "alice", "secret");
		// A set alarm is taken as the end of the log-in.
		Waits.until(() -> alarm() != null);
	}

	protected ShadowAlarmManager.ScheduledAlarm alarm() {
		// Gives null when no alarm is scheduled, which tests use to check that the keepalive was
		// cancelled.
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	protected Intent alarmIntent() {
		// Needs an alarm to be set, or this throws.
		return shadowOf(alarm().operation).getSavedIntent();
	}

	protected File file(String name) {
		return new File(app.getFilesDir(), name);
	}
}
