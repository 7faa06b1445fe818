package lanrira.stubs;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import lanrira.sdk.ZDCard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the TF crypto card behind the vendor library libZDCardAdapter.so (a device that
 * can't be had here). The card's certificate and key are a PKCS12 keystore named by the system
 * property zdcard.keystore, whose password is the card's PIN. Signatures come back in the card's
 * byte order, least significant byte first.
 */
@Implements(value = ZDCard.class, isInAndroidSdk = false)
public class ShadowZDCard {
	private static X509Certificate certificate;
	private static PrivateKey key;

	@Implementation
	protected static void __staticInitializer__() {
		// no libZDCardAdapter.so to load
	}

	/** Opens the card with the PIN: 0 when it can't be opened. */
	@Implementation
	protected static long OpenCard(byte[] cookie, String containerName) {
		try (FileInputStream in = new FileInputStream(System.getProperty("zdcard.keystore"))) {
			char[] pin = new String(cookie).toCharArray();
			KeyStore card = KeyStore.getInstance("PKCS12");
			card.load(in, pin);
			String alias = card.aliases().nextElement();
			certificate = (X509Certificate) card.getCertificate(alias);
			key = (PrivateKey) card.getKey(alias, pin);
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	@Implementation
	protected static long CloseCard() {
		certificate = null;
		key = null;
		return 0;
	}

	@Implementation
	protected static byte[] GetCertificate(long keySpec) throws Exception {
		return certificate == null ? null : certificate.getEncoded();
	}

	@Implementation
	protected static byte[] GetSignature(long keySpec, long algId, byte[] digest) throws Exception {
		if (key == null)
			return null;
		Signature signature = Signature.getInstance(algId == ZDCard.CALG_MD5_WITH_RSA ? "MD5withRSA" : "SHA1withRSA");
		signature.initSign(key);
		signature.update(digest);
		byte[] big = signature.sign();
		byte[] little = new byte[big.length];
		for (int i = 0; i < big.length; i++)
			little[i] = big[big.length - 1 - i];
		return little;
	}
}
