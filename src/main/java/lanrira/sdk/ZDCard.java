/*
 * Static native methods backed by the ZDCardAdapter library. The static initializer loads the
 * library when the class is first used, so a missing library fails at that point rather than at a
 * later call.
 */
package lanrira.sdk;

public class ZDCard {
	// load library file: libZDCardAdapter.so
	static {
		System.loadLibrary("ZDCardAdapter");
	}

	// 检查读卡器
	public static native boolean HasCard(String cardName);

	/**
	 * 打开CSP并得到证书容器 
	 * 
	 * @param cookie 设置私钥的口令cookie
	 * @param containerName 证书容器
	 */
	public static native long OpenCard(byte[] cookie, String containerName);

	/**
	 * 关闭CSP
	 */
	public static native long CloseCard();

	/**
	 * 获取公钥证书
	 * 
	 * @param keySpec AT_KEYEXCHANGE意味着你获取加密与解密证书， 而AT_SIGNATURE意味着你获取签名证书
	 */
	public static native byte[] GetCertificate(long keySpec);

	/**
	 * 生成签名数据
	 * 
	 * @param algId  算法标识，CALG_SHA1_WITH_RSA | CALG_MD5_WITH_RSA
	 * @param digest SHA1/MD5算法进行摘要，摘要后的数据用于生成签名数据。
	 */
	public static native byte[] GetSignature(long keySpec, long algId,
			byte[] digest);
	

	/** CSP key specification */
	public static final long AT_KEYEXCHANGE = 1;
	/**
	 * The AT_ values are passed as keySpec to GetCertificate and GetSignature.
	 */
	public static final long AT_SIGNATURE = 2;

	/** signature algorithm */
	public static final long CALG_SHA1_WITH_RSA = 0;
	/**
	 * The CALG_ values are passed as algId to GetSignature.
	 */
	public static final long CALG_MD5_WITH_RSA = 1;
}
