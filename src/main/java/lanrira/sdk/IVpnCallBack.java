/*
 * Callback that receives an integer command code with accompanying text.
 */
package lanrira.sdk;

public interface IVpnCallBack {
	
	public void vpnCallBack(int cmd,String content);

}
