/*
 * Tests certificate log-ins end to end. Auth type 1 uses a PKCS#12 file and its password; type 2
 * uses a key type and a PIN, with zdcard.keystore set. Success is judged by the keepalive alarm,
 * and failures by the callbacks the SDK makes.
 */
package lanrira.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CertificateLogInTest extends SdkTest {

	/**
	 * A set alarm marks a finished log-in. The tunnel activity must carry the certificate's common
	 * name as USER, the alarm must carry the gateway's session for that name, and no callback may
	 * have been made.
	 */
	private void assertStartedAs(String user) {
		Waits.until(() -> alarm() != null);
		assertTrue(file("client.conf").exists());
		assertEquals(user, shadowOf(activity).getNextStartedActivity().getStringExtra("USER"));
		assertEquals("SessionId=" + gateway.session(user), alarmIntent().getStringExtra("session"));
		assertTrue(calls.isEmpty());
	}

	/**
	 * Waits for the 107 refusal and returns every callback so far joined by "|", so an earlier 101
	 * shows up ahead of it.
	 */
	private String refusal(String authType, String id, String secret) {
		start("0", authType, id, secret);
		Waits.until(() -> calls.stream().anyMatch(c -> c.startsWith("107")));
		return String.join("|", calls);
	}

	@Test
	public void aCertificateFileLogsInAsItsCommonName() {
		assertEquals(0, start("0", "1", "stubs/certs/carol.p12", "carolpw"));
		assertStartedAs("carol");
	}

	@Test
	public void theCardLogsInWithTheRightPin() {
		System.setProperty("zdcard.keystore", "stubs/certs/card.p12");
		assertEquals(0, start("0", "2", "RSA", "123456"));
		assertStartedAs("bob");
	}

	@Test
	public void emptyCertificatePathKeyTypeOrPinAreRefusedWithAnAlert() {
		// Each row is auth type, id, secret and the expected alert; a single space counts as
		// empty, just as an empty string does.
		for (List<String> c : List.of(List.of("1", " ", "x", "启动VPN的文件证书路径不能为空"),
				List.of("2", "", "123456", "启动VPN的TF卡KEY类型不能为空"), List.of("2", "RSA", " ", "启动VPN的TF卡key保护口令不能为空"))) {
			assertEquals(-1, start("0", c.get(0), c.get(1), c.get(2)));
			assertEquals(c.get(3), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	@Test
	public void aWrongFilePasswordCalls101AndTheGatewayRefuses() {
		String said = refusal("1", "stubs/certs/carol.p12", "wrong");
		assertTrue(said, said.startsWith("101 解析文件证书失败:") && said.endsWith("|107 VPN认证失败:没有收到有效的证书"));
	}

	@Test
	public void aWrongPinSendsNoCertificate() {
		System.setProperty("zdcard.keystore", "stubs/certs/card.p12");
		// A wrong PIN makes no 101 callback, and the gateway simply receives no usable
		// certificate.
		assertEquals("107 VPN认证失败:没有收到有效的证书", refusal("2", "RSA", "654321"));
	}

	@Test
	public void aCertificateTheGatewayDoesNotKnowIsRefused() {
		assertEquals("107 VPN认证失败:证书用户不存在", refusal("1", "stubs/certs/mallory.p12", "mallorypw"));
	}
}
