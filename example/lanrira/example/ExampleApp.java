/*
 * Runs the SDK once outside a device. main packs the command-line fields into a system property
 * and JUnitCore runs App under Robolectric. App.run drives startVpn, then a polling loop, then
 * stopVpn. On each pass of the loop, actAsAndroid idles the main looper, builds whatever activity
 * or services the SDK asked for, publishes whether the tunnel service still runs and fires the
 * keepalive alarm once it is due. Listeners on SDK threads write into the shared lists and flag,
 * which the test thread only reads.
 */
package lanrira.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lanrira.sdk.KeepAliveService;
import lanrira.sdk.OpenVpnService;
import lanrira.sdk.VpnClient;
import lanrira.sdk.VpnServiceActivity;
import lanrira.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * An app that embeds the SDK: from an activity it starts the VPN with the five authinfo fields
 * given on the command line (gateway, auth type, user | certificate path | key type,
 * password | PIN, old-version flag), prints what the SDK reports, then stops the VPN.
 * Robolectric plays Android: it grants the VPN, starts what the SDK asks to start and fires
 * the keepalive alarm when it is due.
 */
public class ExampleApp {

	public static void main(String[] args) {
		// JUnitCore builds App itself, so the fields travel in a JVM-wide property. They are
		// reordered so the old-version flag args[4] comes first, as startVpn takes them: "gw:443 0
		// alice secret 0" becomes 0, gw:443, 0, alice, secret. Fewer than five arguments throw
		// here.
		System.setProperty("example.authinfo", String.join("\n", args[4], args[0], args[1], args[2], args[3]));
		Result result = JUnitCore.runClasses(App.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// The exit status is 1 when the test failed or threw, and 0 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class App {
		/**
		 * Callback codes and listener cmds are added from SDK threads while run reads them, hence
		 * the copy-on-write lists and the volatile stop flag.
		 */
		private final List<Integer> codes = new CopyOnWriteArrayList<>();
		private final List<Integer> cmds = new CopyOnWriteArrayList<>();
		private volatile boolean stopped;
		/**
		 * The last tunnel service that was built, kept so that each pass can tell whether it has
		 * stopped itself.
		 */
		private OpenVpnService tunnel;

		@Test
		public void run() throws Exception {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			VpnClient vpn = VpnClient.getInstances();
			vpn.setOnVpnCmdStateListener(cmd -> {
				System.out.println("cmd " + cmd);
				cmds.add(cmd);
			});
			vpn.setOnVpnStopListener(() -> {
				System.out.println("onStop");
				stopped = true;
			});
			// The -1 limit keeps trailing empty fields, so an empty password or PIN still reaches
			// startVpn as the fifth field and is refused there, instead of shortening the array.
			int ret = vpn.startVpn(System.getProperty("example.authinfo").split("\n", -1), activity, (code, text) -> {
				System.out.println("callback " + code + " " + text);
				codes.add(code);
			});
			System.out.println("startVpn returned " + ret);
			// A nonzero return means startVpn refused the fields and showed an alert, whose
			// message is printed instead.
			if (ret != 0) {
				System.out.println("alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
				return;
			}

			// With no consent intent, VpnService.prepare reports the VPN as granted, so
			// VpnServiceActivity goes straight on to start the tunnel service.
			ShadowVpnService.setPrepareResult(null); // the user grants the VPN
			int state = -1;
			long end = System.currentTimeMillis() + 30000;
			// The wait ends after 30 seconds, or once state 2 is reached and a keepalive has
			// succeeded, or as soon as a callback code other than 101, 103 or 200 arrives, such as
			// 107 for a refused log-in.
			while (System.currentTimeMillis() < end && !(state == 2 && cmds.contains(VpnClient.CMD_ALIVE_SUCC))
					&& codes.stream().allMatch(c -> c == 101 || c == 103 || c == 200)) {
				actAsAndroid(activity);
				if (state != vpn.getVPNConnState()) {
					state = vpn.getVPNConnState();
					System.out.println("state " + state);
				}
			}
			for (File f : activity.getFilesDir().listFiles())
				System.out.println("file " + f.getName() + " (" + f.length() + " bytes)");
			// Stays null when the service never established a tun interface.
			System.out.println(ShadowVpnServiceBuilder.established == null ? "no tun" : ShadowVpnServiceBuilder.established);
			if (state != 2)
				return;

			// stopVpn only asks. Clicking the confirmation's positive button is what starts the
			// stop, and the loop then waits up to another 30 seconds for the stop listener.
			vpn.stopVpn(activity);
			System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			while (!stopped && System.currentTimeMillis() < end + 30000)
				actAsAndroid(activity);
			System.out.println("state " + vpn.getVPNConnState());
		}

		/** Starts the activities and services that the SDK asked for, and fires a due alarm. */
		private void actAsAndroid(Activity activity) throws InterruptedException {
			Application app = RuntimeEnvironment.getApplication();
			// Runs work posted to the main thread, such as listener calls and dialogs, before
			// looking at anything that work started.
			shadowOf(Looper.getMainLooper()).idle();
			// Only one started activity is taken per pass, and any activity other than
			// VpnServiceActivity is dropped.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null && started.getComponent().getClassName().equals(VpnServiceActivity.class.getName()))
				Robolectric.buildActivity(VpnServiceActivity.class, started).setup();
			// Every started service is drained, and each one is created and given one start
			// command.
			for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
				if (service.getComponent().getClassName().equals(OpenVpnService.class.getName()))
					tunnel = Robolectric.buildService(OpenVpnService.class, service).create().startCommand(0, 1).get();
				else if (service.getComponent().getClassName().equals(KeepAliveService.class.getName()))
					Robolectric.buildService(KeepAliveService.class, service).create().startCommand(0, 1);
			}
			// The tunnel service is listed as running only until it stops itself. As
			// KeepAliveServiceTest shows, once the VPN is granted a keepalive restarts a tunnel
			// that this list lacks.
			List<RunningServiceInfo> running = new ArrayList<>();
			if (tunnel != null && !shadowOf(tunnel).isStoppedBySelf()) {
				running.add(new RunningServiceInfo());
				running.get(0).service = new ComponentName(app, OpenVpnService.class);
			}
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
			ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			// Only the next alarm is checked, and it fires only once its trigger time on the
			// elapsed-realtime clock has passed.
			if (alarm != null && alarm.triggerAtTime <= SystemClock.elapsedRealtime())
				alarms.fireAlarm(alarm);
			// Gives the SDK's own threads time to run between passes.
			Thread.sleep(50);
		}
	}
}
