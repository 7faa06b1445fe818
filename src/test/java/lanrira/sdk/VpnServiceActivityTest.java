/*
 * Tests VpnServiceActivity alone, started with the extras VpnClient gives it. After the VPN
 * consent step, it either starts OpenVpnService with those extras and finishes, or, when consent
 * is refused, starts nothing and finishes. ShadowVpnService.setPrepareResult decides what
 * VpnService.prepare returns.
 */
package lanrira.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private ActivityController<VpnServiceActivity> startAsVpnClientDoes() {
		Intent intent = new Intent(app, VpnServiceActivity.class)
				.putExtra("SERVER", "gw.example:8443").putExtra("USER", "a\"b").putExtra("PWD", "seed");
		return Robolectric.buildActivity(VpnServiceActivity.class, intent).setup();
	}

	@Test
	public void grantedConsentStartsTheTunnelServiceAndFinishes() {
		ShadowVpnService.setPrepareResult(null);
		VpnServiceActivity activity = startAsVpnClientDoes().get();
		assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);

		Waits.until(() -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(OpenVpnService.class.getName(), started.getComponent().getClassName());
		assertEquals("gw.example:8443", started.getStringExtra("server"));
		// The double quote in the user name arrives escaped with a backslash: a"b becomes a\"b.
		assertEquals("a\\\"b", started.getStringExtra("user"));
		assertEquals("seed", started.getStringExtra("pass"));
		Waits.until(activity::isFinishing);
	}

	@Test
	public void refusedConsentStartsNothingAndFinishes() {
		Intent consent = new Intent("consent");
		// A non-null prepare result is the consent screen, which the activity starts for a result.
		ShadowVpnService.setPrepareResult(consent);
		VpnServiceActivity activity = startAsVpnClientDoes().get();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		assertNotNull(asked);
		// Cancelling the consent must lead to no service being started.
		shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		// A condition that is already true makes Waits only idle the main looper once.
		Waits.until(() -> true);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutExtrasItOnlyAsksPrepareAgain() {
		ShadowVpnService.setPrepareResult(null);
		// Without the SERVER, USER and PWD extras, the activity starts neither an activity nor a
		// service.
		VpnServiceActivity activity = Robolectric.buildActivity(VpnServiceActivity.class).setup().get();
		Waits.until(() -> true);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
