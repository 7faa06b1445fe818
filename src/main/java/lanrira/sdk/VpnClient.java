/*
 * Runs a client-side SSL VPN session for an Android app and exposes it through one static
 * instance. startVpn checks the credentials and builds a login form body, then a worker thread
 * runs login (HTTPS POST and cookie parsing), downConfig (writes the server config, CA certificate
 * and resource lists into the app files directory), startVPN (installs the tunnel binary and opens
 * VpnServiceActivity), startStateListen (a local socket that receives tunnel status lines) and
 * startKeepAlive (a repeating alarm that fires KeepAliveService). Commands come back as
 * "lanriraUIContorl" broadcasts carrying an int "cmd", and AliveReceiver turns them into relogin,
 * restart or teardown. Threads share the static isWorking flag along with vpnrun, authorized,
 * session, user, passwd, errTime and lastrecvtime.
 */
package lanrira.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Lanrira Sdk客户端
 *
 */
public class VpnClient {
    

	
    /**
     * Comes from authinfo[0]. "1" selects the older request formats in login, keepalive and
     * downConfig, while startVPN picks the newer binary only for "0", so any other value gets the
     * newer requests with the older binary.
     */
    private String oldvers;        //版本标识
    private Context mContext;      //保存当前的环境，方便界面退出
    /**
     * Receives (code, message) pairs: 101 to 112 report a failed step, 200 reports the tunnel is
     * up, and 201 and 202 report a server-side status.
     */
    private IVpnCallBack vpncallback = null; //回调函数接口
    
    private String server;         //服务器地址
    private String user;
    private String passwd;
    /**
     * The whole "SessionId=..." cookie segment, prefix included; it is sent as the keepalive
     * Cookie and feeds the password fallback in parseCookie.
     */
    private String session;
    /**
     * Also decides what authinfo[3] and authinfo[4] mean and which LoginType cookie login sends.
     */
    private int authType; 			//0：用户名/密码，1：文件证书，2：TF加密卡  
    /**
     * Form body posted by login; it is built once in startVpn and reused unchanged by every
     * relogin.
     */
    private String authPara;
    
    /**
     * Milliseconds, taken as the server's Interval= seconds times 1000; it is both the alarm
     * period and the heartbeat staleness limit.
     */
    private int aliveInterval;
    /**
     * Number of stale keepalive failures tolerated before a full reconnect; it is 0 if the cookie
     * has no Times= entry.
     */
    private int aliveTimes;
    /**
     * Static, so it is shared by every instance and every thread: the listener loop, the start
     * guard and getVPNConnState all read it.
     */
    private static WorkingMode isWorking = WorkingMode.NoConnect;
    /**
     * Reset to 0 on each CMD_ALIVE_SUCC and right after a reconnect thread is launched.
     */
    private int errTime;   //vpn掉线计数
    
	private AliveReceiver cmdReceiver;
	
	/**
	 * Account name from the login cookie without its "UserName=" prefix; logout and the old-format
	 * gettcp request use it.
	 */
	protected String aliveUser;
	/**
	 * Raw "MobileName=..." segment; parseCookie decodes it into user.
	 */
	private String mobileName;
	/**
	 * Base64 certificate, its subject DN and a Base64 signature over StrAuth, filled by ReadCert
	 * or ReadCardCert; only cert and sign go into authPara.
	 */
	String cert, subj, sign;		
	
	/**
	 * Fixed text signed by the certificate key or the card, so the server can check that key and
	 * certificate belong together.
	 */
	private static final String StrAuth = "This is SecWay VPN client authenticate protocol sign material for certificate & private key bind check!";
	
	/**
	 * One parser handler shared statically; downConfig clears it before each parse, so results
	 * from earlier sessions never mix in.
	 */
	private static XMLContentHandler handlerXML = new XMLContentHandler();
	
    /**
     * Eagerly created instance handed out by getInstances.
     */
    public static VpnClient vpnClient = new VpnClient();
    
    /**
     * Set true only by a CMD_GET_AUTHORIZED broadcast; CMD_ALIVE_SUCC checks it before probing
     * whether OpenVpnService is running.
     */
    private boolean authorized = false;  //vpn用户鉴权状态，已登陆为true	
    
    /**
     * Set true by startVPN and false by tunnel reset messages or CMD_LANRIRA_CLOSED; a false value
     * makes the next successful keepalive start the tunnel again.
     */
    public boolean vpnrun = false;		//openvpn是否在跑
    
    /**
     * Time of the last "tunnel is ok" status line; CMD_ALIVE_FAILED counts a failure only when
     * this is older than aliveInterval.
     */
    private long lastrecvtime =System.currentTimeMillis();
    
    /**
     * 正常启动服务
     */
    public static  final int CMD_START_SERVICE = 0;
    /**
     * 重新登录
     */
	public static  final int CMD_RELOGIN = 1;
    /**
     * 下载配置
     */
	public static  final int UM_DOWNCONF = 2;
    /**
     * 启动VPN
     */ 
	public static  final int CMD_START_VPN = 3;
    /**
     * 启动保活线程
     */
	public static  final int CMD_START_ALIVE = 4;

    /**
     * VPN账号已在别处登录，请重新登录
     */
	public static  final int CMD_OTHER_LOGIN = 5;

    /**
     * VPN隧道已经断开(用户已离线)，请重新登录
     */
	public static  final int CMD_NOT_ONLINE = 6;
    /**
     * VPN隧道已经断开(虚IP地址池已用尽)，请与管理员联系!
     */
	public static  final int CMD_ALLVIP_USED = 7;
    /**
     * VPN保活没收到返回信息，准备重新启动
     */
	public static  final int CMD_ALIVE_FAILED = 8;
    /**
     * VPN已收到保活返回包
     */
	public static  final int CMD_ALIVE_SUCC = 9;
	
    /**
     * VPN注销登录
     */
	public static  final int CMD_CANCEL_AUTHORIZED = 10;
    /**
     * 您的账号已被管理员踢下线，VPN隧道已断开!
     */
	public static  final int CMD_KICK_OFF = 11;
    /**
     * VPN用户登录成功
     */
	public static  final int CMD_GET_AUTHORIZED = 13;
      /**
       *   VPN启动客户端已断开
       */
    private static int CMD_LANRIRA_CLOSED = 12;
      /**
       * 客户端主动退出
       */
    private static int CMD_LOGOUT_END = 14;
    
    
    
    /**
     * 正常停止服务
     */
	public static  final int CMD_STOP_SERVICE = 0;
    /**
     * 重新启动服务
     */
	public static final int CMD_RECONNECT_SERVICE = 1;

  
    /**
     * 周期性触发服务的Action
     */
    public static final String ALIVEACTION = "Broadcast.KeepAliveService.Action";
    
    /**
     * Values returned by getVPNConnState, one for each WorkingMode.
     */
    public static int VPN_NO_CONNECT = 0;
    public static int VPN_CONNECTING = 1;
    public static int VPN_CONNECTED = 2;
    
    /**
     * Notified of every received cmd before AliveReceiver acts on it, including -1 when the
     * broadcast has no "cmd" extra.
     */
    private OnVpnCmdStateListener mOnVpnCmdStateListener;
    private OnVpnStopListener mOnVpnStopListener;

    /**
     * Looks for an exact class-name match among the running services; CMD_ALIVE_SUCC uses it to
     * detect that the tunnel service has gone.
     */
    private boolean isServiceRunning(Context context, String service_Name) {
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        @SuppressWarnings("deprecation")
        List<ActivityManager.RunningServiceInfo> lists = am.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo si : lists){
            if(service_Name.equals(si.service.getClassName())){
                return true;
            }
        }
        return false;
    }
    
    	
	/**
	 * Fills cert, subj and sign from a PKCS#12 file. It reads only the first alias and signs
	 * StrAuth with MD5withRSA. A null path or a missing file returns silently with all three
	 * empty. Any exception reports code 101, and startVpn still goes on to build authPara from
	 * whatever was filled.
	 */
	@SuppressWarnings("deprecation")
	private void ReadCert(String certPath, String certPwd){
		cert = sign = subj = "";  //清空
		
		if (certPath == null )
			return ;			
		
		File file = new File(certPath);	
		if( !file.exists())
			return;

		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");	//打开p12文件  		
			// certPwd must not be null; startVpn turns a null password into "" before calling
			// this.
			ks.load(new FileInputStream(file), certPwd.toCharArray());
	   		String keyAlias = null;
	    	Enumeration<String> enuml = ks.aliases();
	    	if (enuml.hasMoreElements())
	    		keyAlias = enuml.nextElement();    //firstly read one cert
		    X509Certificate x509 = (X509Certificate)ks.getCertificate(keyAlias);
		    // The CRLF flag makes the Base64 text use CRLF line breaks, which escape later turns
		    // into %0d%0a.
		    cert = Base64.encodeToString(x509.getEncoded(), Base64.CRLF);
		    subj = x509.getSubjectX500Principal().getName();
					    
			PrivateKey prikey = (PrivateKey) ks.getKey(keyAlias, certPwd.toCharArray()); 		
			Signature signature = Signature.getInstance("MD5WithRSAEncryption");  	//RSA signature with MD5
            signature.initSign(prikey);        
			signature.update(StrAuth.getBytes());
			sign = Base64.encodeToString(signature.sign(), Base64.CRLF);			
			
		} catch (Exception e) {
			vpncallback.vpnCallBack(101, "解析文件证书失败:" + e.getMessage());
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Card version of ReadCert. A non-zero OpenCard return is treated as an open card. The
	 * certificate and signature are then fetched and the card is closed before decoding. A zero
	 * return, or a null certificate or signature, leaves all three fields empty and reports
	 * nothing.
	 */
	private void ReadCardCert(String keyType, String keyPin){
		cert = sign = subj = "";  //清空		

		long ret = ZDCard.OpenCard(keyPin.getBytes(), mContext.getApplicationContext().getFilesDir().getParentFile().getAbsolutePath());
			
		if (0 != ret)
		{
			byte[] pbCert = ZDCard.GetCertificate(ZDCard.AT_SIGNATURE);
			byte[] pbSign= ZDCard.GetSignature(ZDCard.AT_SIGNATURE, ZDCard.CALG_MD5_WITH_RSA, StrAuth.getBytes());
			ZDCard.CloseCard();
		
			if (pbCert != null && pbSign != null)
			{
				try {
					X509Certificate x509 =(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pbCert));
				    cert = Base64.encodeToString(x509.getEncoded(), Base64.CRLF);
				    subj = x509.getSubjectX500Principal().getName();

					//签名字节序反转(大小端转换)
					for (int i = 0; i < pbSign.length-1-i; i++)
					{
						byte btemp = pbSign[i];
						pbSign[i] = pbSign[pbSign.length-1-i];
						pbSign[pbSign.length-1-i] = btemp;
					}
					sign = Base64.encodeToString(pbSign, Base64.CRLF);
					
				} catch (Exception e) {
					vpncallback.vpnCallBack(103, "读取TF加密卡失败:"+ e.getMessage());
					e.printStackTrace();
				}	
			}
			
		}
	}
	
	
	/**
	 * Percent-escapes a form value. Characters the JDK counts as digits or cased letters pass
	 * through unchanged. Other codes below 256 become % plus two lowercase hex digits, for example
	 * '+' gives "%2b" and '\n' gives "%0a". Anything higher becomes %u plus unpadded hex, for
	 * example 0x4E2D gives "%u4e2d".
	 */
	private static String escape(String src) {
        int i;
        char j;
        StringBuffer value = new StringBuffer();
        // Six chars is the longest output per input char ("%u" plus four hex digits).
        value.ensureCapacity(src.length()*6);
        for (i=0; i<src.length(); i++){
        	
        	j = src.charAt(i);
            if (Character.isDigit(j) || Character.isLowerCase(j) || Character.isUpperCase(j))
                value.append(j);
            else if (j<256){
                value.append("%");
                if (j<16) value.append("0");
                value.append(Integer.toString(j,16));
            }else{
                value.append("%u");
                value.append(Integer.toString(j,16));
            }
        }
        return value.toString();
    }
	
	/**
	 * The single progress dialog shared by openProgressDialog and closeProgressDialog; exitVpn
	 * opens it and CMD_LOGOUT_END closes it.
	 */
	private static ProgressDialog myDialog = null;
	
	
	
	/**
	 * With exit set, OK finishes the Activity stored in mContext, not the context passed in, so
	 * mContext must be an Activity by then.
	 */
	void showAlertDialog(Context context, String str,final boolean exit) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(str).setTitle("提示").setCancelable(false)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		           public void onClick(DialogInterface dialog, int id) {  
		                dialog.cancel(); 
		                if(exit)
		                {
		            		Activity activity=(Activity)mContext;
		            		activity.finish();
		                } 		                	
		           }  
		     });
		
		
		builder.create();
		builder.show();
		
    }
	
    /**
     * 启动VPN接口
     * @param authinfo, 认证信息上下文
     * @param cont, 调用者所处Activity的Context
     * @param callBack, 回调函数句柄
     * @return return 0, if successful, otherwise return -1
     */
    public int startVpn(String[] authinfo, final Context cont, final IVpnCallBack callBack)
    {    	
		// The guard reads only the static isWorking, which startVPN sets to Connecting later on
		// the worker thread.
		if (isWorking == WorkingMode.Connected || isWorking == WorkingMode.Connecting)
		{
			showAlertDialog(cont, "VPN已启动，请不要重复启动", false);
			return -1;
		}    
		
		// Every later step, including the broadcast receiver and the dialogs, uses these stored
		// values.
		mContext = cont;
		vpncallback = callBack;
		
		
    	// authinfo layout: [0] version flag, [1] server, [2] auth type as a decimal string
    	// (parseInt throws on anything else), [3] and [4] depend on the type.
    	oldvers = authinfo[0];
		server = authinfo[1];
	    System.out.println(server);
	    authType = Integer.parseInt(authinfo[2]);
	    System.out.println(authType);
	    
	
		// A fresh receiver for each start; startKeepAlive registers it and stopKeepAlive
		// unregisters it.
		cmdReceiver = new AliveReceiver();
		
		if (authType == 0){
			
			user = authinfo[3];
			System.out.println(user);
			
			
			passwd = authinfo[4];

			if (user == null || "".equals(user.trim()))
			{
				showAlertDialog(cont, "启动VPN的用户名不能为空", false);
				return -1;			
			}
			if (passwd == null || "".equals(passwd.trim()))
			{
				showAlertDialog(cont, "启动VPN的用户口令不能为空", false);
				return -1;
			}
			
			// The oper value tells the server how the form text is encoded.
			if (oldvers.equals("1"))
				authPara = "oper=encode_utf8&";				
			else
				authPara = "oper=UTF-8&";			
			
			// Uri.encode percent-encodes the user name and password so '&' or '=' in them cannot
			// break the form fields.
			authPara += "username=" + Uri.encode(user) + "&passwd=" + Uri.encode(passwd) + "&chkCode=5203&strCode=5203";
			
		} else if (authType == 1){
		

			String certpath = authinfo[3];
			System.out.println(certpath+"证书测试");
			String certkey = authinfo[4];

			if (certpath == null || "".equals(certpath.trim()))
			{
				showAlertDialog(cont, "启动VPN的文件证书路径不能为空", false);
				return -1;
			}	
			
			if (certkey == null)			//p12文件可以没有保护口令，所以不需要判断有无为空
				certkey = "";
						
			ReadCert(certpath, certkey);		
			
			// The leading CRLF becomes "%0d%0a" ahead of the certificate, and the Base64
			// characters '+', '/' and '=' become %2b, %2f and %3d.
			authPara = "cert=" + escape("\r\n" + cert) + "&sig=" + escape(sign);
		} 
		else if (authType == 2)
		{
			
			String keytype = authinfo[3];
			System.out.println(keytype+"加密卡测试");
			String certkey = authinfo[4];
			if (keytype == null || "".equals(keytype.trim()))
			{
				showAlertDialog(cont, "启动VPN的TF卡KEY类型不能为空", false);
				return -1;		
			}
			
			if (certkey == null || "".equals(certkey.trim()))
			{
				showAlertDialog(cont, "启动VPN的TF卡key保护口令不能为空", false);
				return -1;		
			}				
				
			// Fills cert and sign from the card; the key type value is passed in along with the
			// PIN.
			ReadCardCert(keytype, certkey);	

			authPara = "cert=" + escape("\r\n" + cert) + "&sig=" + escape(sign);
		}
		
		// Network and process calls run off the caller's thread. The order matters: login supplies
		// session and aliveInterval, downConfig writes the files the tunnel reads, and only then
		// are the tunnel, the listener and the alarm started. The return of 0 only means the
		// thread was started; the outcome arrives through the callback.
		new Thread(new Runnable() {
            @Override
            public void run() {
	
        	  try {   
                  	
	            	if (login())
	            	{
	            		if (downConfig())
	            		{	 
	            			startVPN();
	            			startStateListen();
	        		 		startKeepAlive();
	            		}
	            	}
	              } catch (Exception e) {
	            	  e.printStackTrace();
	              }
            }
		}).start();
		return 0;
    }
    /**
     * Static so AliveReceiver can close the dialog when CMD_LOGOUT_END arrives.
     */
    private static void closeProgressDialog() {
		if (myDialog != null) {
			myDialog.dismiss();
			myDialog = null;
		}
	}
    
    /**
     * Dismisses any existing dialog first so only one is shown; the new one is indeterminate and
     * can be cancelled by the user.
     */
    private static void openProgressDialog(final Context context, final String msg) {
		if (myDialog != null) {
			myDialog.dismiss();
			myDialog = null;
		}
		myDialog = ProgressDialog.show(context, "请稍候", msg, true, true);
	}
    /**
     * 退出VPN接口(不注销登陆，只断开VPN隧道)
     * @param con, 调用者所处Activity的Context
     * @return return 0
     */
    public int stopVpn(Context con)
    {
    	// A null context does nothing; a null mContext means startVpn never got far enough to
    	// store one.
    	if (con != null)
    	{
    		if (mContext == null)
    		{
    			showAlertDialog(con, "VPN尚未连接", false);
    			return 0;
    		}
    		else if (con instanceof Context)
    		{

    			AlertDialog.Builder builder = new AlertDialog.Builder(con);
    			builder.setMessage("确定要断开VPN连接吗？").setTitle("提示").setCancelable(false)
    			.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
    			           public void onClick(DialogInterface dialog, int id) {  
    			           		
    			           		// Teardown order: the listener is stopped (isWorking set to
    			           		// NoConnect), then the tunnel gets SIGINT, then logout, whose
    			           		// CMD_LOGOUT_END broadcast cancels the alarm and unregisters the
    			           		// receiver.
    			           		authorized = false;
    			           		stopStateListen();
    			           		stopVPN();
    			           		logout();		//注销登陆
    			           }  
    			     });  		     	
    			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
    			           public void onClick(DialogInterface dialog, int id) {  
    			                dialog.cancel();   			    			                	
    			           }  
    			     });  	
    			builder.create();
    			builder.show();
    		}
    		else
    		{
    			showAlertDialog(con, "您没有权限停止其它App启动的VPN连接", false);
    		}      
        }
    	
    	return 0;
    }
    
    
	  /**
     * 注销VPN接口(注销登陆，断开VPN隧道)
     * @param con, 调用者所处Activity的Context
     * @return return 0
     */
    public int exitVpn(Context con)
    {

    	// Only the context that started the VPN tears it down. Any other context finishes the
    	// starting Activity instead, and with nothing started the given context is finished.
    	if (con != null)
    	{    		
    		if (mContext != null)
    		{
	    		if (mContext.equals(con))
	    		{    		
	    			authorized = false;      			
	    			// Stays open until logout's CMD_LOGOUT_END broadcast reaches AliveReceiver.
	    			openProgressDialog(mContext, "正在注销VPN登录");
	    			stopStateListen();   			
	    			stopVPN();
	    			logout();		
	    		}
	    		else
	    		{
	    			Activity ac = (Activity)mContext;	    			
	    			ac.finish();	    			
	    		}
    		}
    		else
    		{
    			Activity ac = (Activity)con;
    			ac.finish();
    		}
    	}
    	
    	return 0;
    }
    
    /**插件内部使用，用于退出程序
     * @param con, 调用者所处Activity的Context
     * @return return 0
     */
    public int exit(Context con)
    {
    	// Only clears authorized; the tunnel, listener and alarm are left running.
    	if (con != null)
    	{    		
    		authorized = false;
    	}
    	return 0;
    }

    
    
    
    /**
     * Marks the session Connecting and vpnrun true, copies the packaged library file into the
     * files directory as the executable sslvpncp and makes it executable, then opens
     * VpnServiceActivity with server, user and password extras. Failures are reported as code 102,
     * yet the method always returns true.
     */
    @SuppressLint("NewApi")
	private boolean startVPN()
    {                 	
    	try {
    		
    		isWorking = WorkingMode.Connecting;
			vpnrun = true;
			
    		String localFilesPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath(); //获取程序文件存放目录
     	    // The native library directory is taken as the files directory's parent plus "/lib".
     	    String localLibPath = mContext.getApplicationContext().getFilesDir().getParentFile().getAbsolutePath() + "/lib";
     	    
			String strCmd;
		
			if (oldvers.equals("0")){

				strCmd = "dd if=" + localLibPath +  "/libsslvpncp.so of=" + localFilesPath + "/sslvpncp";
				// waitFor makes sure the copy has finished before chmod runs on the file.
				Runtime.getRuntime().exec(strCmd).waitFor();
			}else {

				strCmd = "dd if=" + localLibPath +  "/libsslvpncp_old.so of=" + localFilesPath + "/sslvpncp";
				Runtime.getRuntime().exec(strCmd).waitFor();
			}
			
			strCmd = "chmod 755 " + localFilesPath + "/sslvpncp";
			Runtime.getRuntime().exec(strCmd).waitFor();

			
			Bundle bl = new Bundle();
			bl.putString("SERVER",server);
			bl.putString("USER", user);
			bl.putString("PWD", passwd);
			
			

           // user and passwd here are the values parseCookie set after login, not necessarily the
           // ones typed by the user.
           Intent intent = new Intent(mContext,VpnServiceActivity.class).putExtras(bl);
			mContext.startActivity(intent);
			
			
			} 
    	catch (Exception e) {
			vpncallback.vpnCallBack(102, "VPN启动隧道客户端失败:" + e.getMessage());
			e.printStackTrace();
		}
       
	   return true;
    }
    
    /**
     * On its own thread, connects to the filesystem socket "smgment" in the files directory and
     * writes the line "signal SIGINT". If the connection fails it closes the socket and sleeps 300
     * ms.
     */
    private void sendSigintToServer(){
    	
    	new Thread(new Runnable() {   
		       @Override   
               
		       public void run() { 
		    	
		    	   String socketname = mContext.getApplicationContext().getFilesDir().getAbsolutePath() + "/smgment";
		    	   LocalSocket sock = new LocalSocket();         
		           try {     
		        	   sock.connect(new LocalSocketAddress(socketname, LocalSocketAddress.Namespace.FILESYSTEM));        
		        	   sock.setSoTimeout(5000);
		        	   sock.getOutputStream().write(("signal SIGINT" + "\n").getBytes());
		        	   Log.i("stopVPN", "write GIGINT to openvpn");
		        	   sock.getOutputStream().flush();
		        	   sock.close();
		        	   sock = null;
		            }   
		           catch(IOException e1){
		        	   try{
		        		   sock.close();
		        		   Thread.sleep(300);   
		        	   }catch (InterruptedException | IOException e) {
	                        e.printStackTrace();
	                    }
		           }
		           
		       }   
		 }).start(); 
    }
    
    private void stopVPN(){
    	// isWorking is cleared before the signal is sent, so a listener loop that wakes up sees
    	// NoConnect and exits.
    	isWorking=WorkingMode.NoConnect;
    	sendSigintToServer();
    }

    /**
     * Runs on a worker thread. It registers the command receiver, tries one keepalive POST up to
     * three times, and records in httpok whether any attempt worked. It then starts an alarm that
     * fires KeepAliveService right away and again every aliveInterval ms, carrying the session
     * values.
     */
    private void startKeepAlive()
    {  
    	int ntry=0;		
		int httpok = 0;
		String poststr = "";
       
		IntentFilter intentFilter = new IntentFilter();
   		intentFilter.addAction("lanriraUIContorl");
   		// Registered on the application context so broadcasts still arrive after the calling
   		// Activity goes away.
   		mContext.getApplicationContext().registerReceiver(cmdReceiver, intentFilter);
   		
   		while (ntry < 3){
			try {
				Log.i("KeepAliveService", "KeepaliveThread1111");
				// The old format sends the raw user name; the new one URL-encodes it and declares
				// UTF-8.
				if (oldvers.equals("1"))
					poststr = "UserName=" + user + "&Flag=" + System.currentTimeMillis() + "&Version=1000";
				else
					poststr = "encode=" + "UTF-8" + "&UserName=" + URLEncoder.encode(user, "utf-8") + "&Flag=" + System.currentTimeMillis() + "&Version=1000";
				
				Log.i("KeepAliveService", "poststr:" + poststr);
				
				HttpSecClient hpc = new HttpsClient().setRespEncode("GBK");
				
				hpc.addRequestProperty("Cookie", session);
				// The response body is discarded; success only means doPost returned without
				// throwing.
				hpc.doPost("https://" + server + "/cgi-bin/type.cgi", poststr).trim();

				httpok = 1;
				ntry = 0;
				Log.i("KeepAliveService", "http post is ok");
				
				break;
			}
			catch (Exception e) {
				Log.i("KeepAliveService", e.getMessage());
				
				// Three throwing attempts take ntry to 3, which sets httpok to 0 and ends the
				// loop; the alarm is still scheduled.
				ntry ++;
				if( ntry >= 3)
					httpok = 0;
			}
		}
    	
		Intent intent=new Intent(mContext, KeepAliveService.class);
		intent.setAction(KeepAliveService.ACTION);				//设置Action
		intent.putExtra("server", server);						//保活请求参数
		intent.putExtra("user", user);
		intent.putExtra("session", session);
		intent.putExtra("oldv", oldvers);
		intent.putExtra("httpok", httpok);
				
		Log.d("Testing", "Intent created");

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // relogin's alarm carries the new session.
        PendingIntent pi=PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAtTime=SystemClock.elapsedRealtime();
        
        AlarmManager alarm_manager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // The first trigger time is now, so the service fires at once and then repeats every
        // aliveInterval ms.
        alarm_manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime, aliveInterval, pi);     
    }
    
    /** 
     * Stop the KeepAliveService 
     */  
    private void stopKeepAlive() {  
        // Unregistering a receiver that was never registered, or was already removed, is
        // tolerated; other IllegalArgumentExceptions are rethrown.
        try {
            mContext.getApplicationContext().unregisterReceiver(cmdReceiver);
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
               
            } else {
                // unexpected, re-throw
                throw e;
            }
        } catch (Exception e) {
        	
        }
    	
        
        Intent intent=new Intent(mContext, KeepAliveService.class); 
        intent.setAction(KeepAliveService.ACTION);				//设置Action
        PendingIntent pi=PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm_manager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // Matching ignores extras, so an intent with the same component, action and request code 0
        // cancels the alarm that startKeepAlive set.
        alarm_manager.cancel(pi);  
    }
    
    
    /**
     * On its own thread, binds the abstract socket name "pym_local_socket" and handles one
     * connection at a time. Each connection carries one status line, which is mapped to a state
     * change or a callback. The loop ends when isWorking becomes NoConnect or after a 201 or 202
     * result, and then the server socket is closed.
     */
    private void startStateListen(){
    	new Thread(new Runnable() {   
		         @Override   
             public void run() {   
		        	LocalServerSocket servers = null;
		        	LocalSocket receiver = null;
		        	
		        	String sslInitCompleted="SSL initialization completed", sslCompleted="ssl_completed";	//vpn CALLBACK 
		        	String keyExpansionFailed="TLS Error: client generate key expansion failed";
		        	String certVerifyError="Certificate verify error", sslInitFailed="SSL initialization failed";
		        	String userPassFailed="TLS Auth Error: Username/Password verification failed";
		        	String serverCertOk="Server certificate verify ok", authSucc="Authentication succ", routeUp="route up";
		        	String sslDisconnected="SSL disconnected  result = -5";
		        	String connectionReset = "connection-reset,process-restarting", sslReset = "ssl_reset"; 	//vpn reconnect
		        	String tunnelOk = "tunnel is ok";
		        	String connectFailed = "connect to server failed(";
		        	
		             	 
		             	try {
		             		// If another listener still holds the name, this throws IOException
		             		// and the thread ends in the catch; that is why the relogin paths call
		             		// stopStateListen first.
		             		servers = new LocalServerSocket("pym_local_socket");
		             		
		            		// accept blocks, so the condition is checked again only after a
		            		// connection arrives; stopStateListen's dummy connection provides that
		            		// wake-up.
		            		while(Thread.currentThread().isInterrupted() == false && isWorking != WorkingMode.NoConnect )
		            		{
		            			Log.i("openvpn", "begin accept");
		            			receiver=servers.accept();
		            			if (receiver != null) {
		            				
		                            InputStream input=receiver.getInputStream();
		                            byte[] bytes=new byte[1024];
		                            input.read(bytes);
		                            String str=new String(bytes).trim();
		                            Log.i("openvpn", "GetVpnStatus: "+str);  
		                            
		                            // This is the only place that moves the state to Connected.
		                            if(str.equals(sslInitCompleted) || str.equals(sslCompleted)){
		                            	isWorking = WorkingMode.Connected;
		                            	vpncallback.vpnCallBack(200, "VPN隧道已成功建立");
		                            }		                            	

		                            else if(str.equals(keyExpansionFailed))
		                            {
		                            }
		                            else if(str.equals(certVerifyError))
		                            {
		                            	vpncallback.vpnCallBack(104, "VPN客户端校验服务端证书失败");
		                            }
		                            else if(str.equals(sslInitFailed))
		                            {
		                            	vpncallback.vpnCallBack(105, "VPN客户端初始化失败");
		                            }
		                            else if(str.equals(userPassFailed)){
						            	Log.i("openvpn", "Username/Password verification failed");
						            	
					            		String status = "";
					            		// After a credential failure the server's session status
					            		// decides between the 201 result, the 202 result or a
					            		// plain 105.
					            		HttpsClient hcc = new HttpsClient().setRespEncode("GBK");

			                    		if (oldvers.equals("1"))
			                    			status = hcc.doGet("https://" + server + "/cgi-bin/main.cgi?oper=getsta&username=" + URLEncoder.encode(user, "utf-8") + "&time=" + System.currentTimeMillis()).trim();
			                    		else
			                    			status = hcc.doGet("https://" + server + "/cgi-bin/main.cgi?oper=getsta&encode=UTF-8&username=" + URLEncoder.encode(user, "utf-8") + "&time=" + System.currentTimeMillis()).trim();
			                    					                    		
						            	Log.i("openvpn", "getsta: "+status); 
						            	
						            	if("-118".equals(status)){
						            		Log.i("testvpn", "-118");
						            		vpncallback.vpnCallBack(201, "客户端隧道已经断开(虚IP地址池已用尽)");
						            		// break leaves the loop, so the server socket is
						            		// closed and later status lines go unread until a new
						            		// listener starts.
						            		break;
						            	}
						            	else if("-67".equals(status)){
						            		Log.i("testvpn", "-67");
						            		vpncallback.vpnCallBack(202, "客户端隧道已经断开(当前用户已离线)");
						            		break;
						            	}
						            		
						            	vpncallback.vpnCallBack(105, "VPN客户端校验用户名口令失败");
		                            }
		                            else if(str.equals(serverCertOk) || str.equals(authSucc) || str.equals(routeUp) || str.equals(sslDisconnected)){

				
		                            }	
		                            else if(str.equals(connectionReset) || str.equals(sslReset)){
		                            	// vpnrun goes false so the next CMD_ALIVE_SUCC runs
		                            	// startVPN again.
		                            	vpnrun = false;
		                            }
		                            else if(str.equals(tunnelOk)){
		                            	// Heartbeat from the tunnel; CMD_ALIVE_FAILED measures
		                            	// staleness from this time.
		                            	lastrecvtime = System.currentTimeMillis();
		                            }
		                            else if(str.contains(connectFailed)){
		                            	vpncallback.vpnCallBack(106, str);				
		                            }
		                            else if(str.startsWith("Not support EVP")){
		                            	
		                            }
		                    
		                            if (input != null) {
		                                input.close();
		                            }    
		                            // Each status line arrives on its own connection, which is
		                            // closed after one read.
		                            receiver.close();           
		                        }                         
		            		}
               		   if (servers != null) {
               			   servers.close();
		               }
		             			
		             	}
		             	catch (IOException e) {
		             		System.out.println(e.getMessage());
		             		Log.e(this.getClass().getName(), e.getMessage());
		             		try {
		             			if (receiver != null)
		             				receiver.close();
		             			if (servers != null)
		             				servers.close();
		             		} catch (IOException e1) {
		             		}
                       }
      
		             Log.i("openvpn","GetVpnStatus out");
		          
		       }   
		 }).start();    		
    }
    
    /**
     * Sets NoConnect, then makes one throwaway connection to the listener's abstract name so its
     * blocked accept returns and the loop condition fails.
     */
    private void stopStateListen(){
    	isWorking = WorkingMode.NoConnect;
    	LocalSocket ls=new LocalSocket();
    	try {
			ls.connect(new LocalSocketAddress("pym_local_socket"));
			ls.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				ls.close();
			} catch (IOException e1) {
			}
		}
    	
    }
    

    /**
     * String.getBytes uses the platform default charset, so non-ASCII input hashes according to
     * that charset.
     */
    static byte[] getMd5Digest(String str) throws NoSuchAlgorithmException    {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		return md5.digest(str.getBytes());
	}
    
	static String getMd5DigestStr(String str) throws NoSuchAlgorithmException{
		// Signum 1 keeps the digest positive, and %032x left-pads with zeros; a digest starting
		// with byte 0x0a still gives 32 hex characters beginning "0a".
		BigInteger bi=new BigInteger(1, getMd5Digest(str));
		return String.format("%032x", bi);
	}

  	@SuppressLint("DefaultLocale")
	public boolean login(){ 
 		String[] strs = {"",""};
 		boolean bRet = false;

 		try {
 			String strCookie = null;
 			try {
 				TelephonyManager telephonyManager = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
 				// getDeviceId can throw, for example without the phone permission; the catch
 				// leaves strCookie null, so the fixed value below is used.
 				strCookie = telephonyManager.getDeviceId();
 			} catch (Exception e) {
 				e.printStackTrace();
 			}
 			if (strCookie != null) {
 				try {
 					// MD5 yields 16 bytes, which Base64 turns into 24 characters ending in "=="
 					// plus a trailing CRLF; keeping the first 22 keeps every data character.
 					strCookie = Base64.encodeToString(getMd5Digest(strCookie), Base64.CRLF).substring(0, 22).toLowerCase(Locale.getDefault());
 				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
 			} else {
 				strCookie = "cnwwtcctew6gli0qfxovtq";
 			}
 			strCookie = "mCode=" + strCookie;
			System.out.println(strCookie);
 			
 			HttpsClient hc = new HttpsClient().setRespEncode("GBK");
 			
			if (authType == 0)
	    		hc.addRequestProperty("Cookie", strCookie+"; cResult=3;");			//用户名口令认证
			else if (authType == 1)
	    		hc.addRequestProperty("Cookie", strCookie+"; LoginType=2; cResult=3;");//证书文件认证
			else if (authType == 2)
	    		hc.addRequestProperty("Cookie", strCookie+"; LoginType=3; cResult=3;");//加密卡认证
			
			
        	// The second element of the returned array is handed to parseCookie as a ';'-separated
        	// cookie string.
        	strs = hc.doPost("https://" + server + "/cgi-bin/main.cgi", authPara, true);   

        	
          	String str = strs[0].trim();

          	// Success is recognised only by the redirect text to oper=tomain in the response body.
          	if (!str.contains("'/cgi-bin/main.cgi?oper=tomain'")){
          		System.out.println("Auth failed:" + str);
          		String err = "";

          		if (str.contains("VPN开启了短信校验<br>短信校验码已经发往您的手机"))
          			err = "VPN开启了短信校验，移动版本暂不支持此认证方式!";
          		else
        		{
		        	String[] ss = str.split("\n");
		            for(String s : ss)
		        	{
	               	s = s.trim();
	               	if (s.startsWith("alert"))
		               {
	               		// Drops 7 leading and 3 trailing characters: the line alert("Bad
	               		// password"); yields Bad password.
	               		err = (s.substring(7, s.length()-3));
	               		break;
		               }
		        	}
        		}
        		vpncallback.vpnCallBack(107, "VPN认证失败:"+err);
        		return false;
              	
            }
          	
      		System.out.println("ReAuth Succ");

        	// Cancels the previous session's alarm and receiver before the new cookie values are
        	// stored; startKeepAlive later sets them up again.
        	stopKeepAlive();
   		 	parseCookie(strs[1]);	
   		 	
         	bRet = true;
              
        } catch (Exception e) {
          	System.out.println("ReAuth: "+e.getMessage());
    		vpncallback.vpnCallBack(106, "连接服务器失败:"+ e.getMessage());
          }
        
        return bRet;
   
  	}
    
  	/**
  	 * Picks known keys out of the cookie string. A non-numeric Interval or Times throws
  	 * NumberFormatException, which login reports as 106. For example "Interval=30" sets
  	 * aliveInterval to 30000.
  	 */
  	private void parseCookie(String str){
  		String[] ss;
  		ss = str.split(";");
  		
  		String Seed = "", PassWord = "";
  		session = "";   
  		
  		for(String s : ss){
  			s=s.trim();
  			
  			if (s.startsWith("SessionId="))
  				session = s;
  			else if (s.startsWith("UserName="))
  				aliveUser = s;			
  			else if (s.startsWith("MobileName="))
  				mobileName = s;	
  			else if (s.startsWith("Interval="))
  				aliveInterval = Integer.parseInt(s.substring(9))*1000;	
  			else if (s.startsWith("Times="))
  				aliveTimes = Integer.parseInt(s.substring(6));  		
  			else if (s.startsWith("PassWord="))
  				PassWord = s.substring(9);  
  			else if (s.startsWith("Seed="))
  				Seed = s.substring(5); 
  		}
  			
  		if (aliveUser != null && aliveUser.startsWith("UserName=")) 
  			aliveUser = aliveUser.substring(9);  
  		
  		if (mobileName != null && mobileName.startsWith("MobileName=")){
  			try {
				// The decoded MobileName replaces user, so the tunnel extras, keepalive and gettcp
				// all use the server's name from here on.
				user = URLDecoder.decode(mobileName.substring(11), "GBK");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
  		}
  		
  		// When the user name equals "certuser" (any case), the account name from the UserName
  		// cookie is used instead.
  		if ("certuser".equalsIgnoreCase(user) )		//cookie中用户名为certuser时改用aliveUser
  			user = aliveUser;
  		
  		try {
  			// Priority: Seed as it is, otherwise the MD5 hex of PassWord, otherwise the MD5 hex of
  			// the MD5 hex of the session value after its 10-character "SessionId=" prefix. An
  			// empty session makes substring throw, which leaves passwd empty.
  			passwd="";
  			if(!"".equals(Seed))
				passwd = Seed;
  			else if (!"".equals(PassWord))
  				passwd = getMd5DigestStr(PassWord);
  			else
  				passwd=getMd5DigestStr(getMd5DigestStr(session.substring(10)));  			
  		} catch (Exception e) {}
  	}
  	
  	/**
  	 * Sends the logout request on its own thread. The finally block broadcasts CMD_LOGOUT_END even
  	 * when the request fails, so the dialog is closed and the alarm cancelled either way.
  	 */
  	private void logout(){
  		
  		new Thread(new Runnable() {
            @Override
            public void run() {

                  try {    
                  			                 			                 		
					HttpsClient hc = new HttpsClient().setRespEncode("GBK");
					hc.addRequestProperty("Cookie", "UserName=" + aliveUser);
					hc.doGet("https://" + server + "/cgi-bin/main.cgi?oper=logout");
					
                  }catch (Exception e) {
                	  System.out.println("注销登录失败："+ e.getMessage());
	              } finally {
	            	  Intent intent = new Intent();
	            	  intent.setAction("lanriraUIContorl"); 
	            	  intent.putExtra("cmd",CMD_LOGOUT_END );
	            	  mContext.sendBroadcast(intent);
	              }
            }
  		 }).start();
  		
  	}
  	
  	
  	
  	
    /**
     * Downloads client.conf, ca.crt and the gettcp resource XML in that order and writes them into
     * the files directory. An empty response ends with its own error code and false. IOException
     * from the downloads is not caught here and reaches the calling thread.
     */
    private boolean downConfig()throws IOException{
  	
  	  
    	String localFilesPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath(); //获取程序文件存放目录
    	HttpsClient hc = new HttpsClient().setRespEncode("GBK");
    	String str;
  		

  	  	str = hc.doGet("https://" + server + "/client.conf").trim();		
  	  	if ("".equals(str))
  	  	{
  	  		vpncallback.vpnCallBack(108, "VPN下载客户端配置文件失败");
  	  		return false;
  	  	}
  		System.out.println("DATA From Server↓\r\n" + str);
  		
  	    try{
  	    	// FileOutputStream truncates any earlier file, so every login replaces the
  	    	// configuration.
  	    	PrintStream ps = new PrintStream(new FileOutputStream(new File(localFilesPath + "/client.conf")));	//写客户端配置文件
  	    	ps.print(str + "\r\n");
  	    	ps.close();
  	    }
  	    catch(Exception e) 
  	    { 
  	    	System.err.println("Error : " + e.getMessage()); 
  	    	vpncallback.vpnCallBack(109, "VPN写客户端配置文件失败:"+ e.getMessage());
  	    	return false;
  	    }
  	 
  	 	
  	  	
  	  str = hc.doGet("https://" + server+"/ca.crt").trim();				//下载CA服务器根证书
  	 	if ("".equals(str))
  	  	{
  	  		vpncallback.vpnCallBack(110, "VPN下载服务器根证书失败");
  	  		return false;
  	  	}
  		System.out.println("DATA From Server↓\r\n" + str);
  		
  	    try{
  	    	PrintStream ps = new PrintStream(new FileOutputStream(new File(localFilesPath + "/ca.crt")));	//写根证书文件
  	    	ps.print(str + "\r\n");
  	    	ps.close();
  	    }
  	    catch(Exception e) 
  	    { 
  	    	System.err.println("Error : " + e.getMessage()); 
  	    	vpncallback.vpnCallBack(109, "VPN写客户端配置文件失败：" + e.getMessage());
  	    	return false;
  	    }
  	 		

	  	// The old format sends aliveUser unencoded; the new one sends the URL-encoded user.
	  	if (oldvers.equals("1"))
			str = hc.doGet("https://" + server + "/cgi-bin/main.cgi?oper=gettcp&username=" + aliveUser + "&time=" + System.currentTimeMillis()).trim();		
		else
			str = hc.doGet("https://" + server + "/cgi-bin/main.cgi?oper=gettcp&encode=UTF-8&username=" + URLEncoder.encode(user, "utf-8") + "&time=" + System.currentTimeMillis()).trim();		
      
	  	if ("".equals(str))
	  	{
	  		vpncallback.vpnCallBack(111, "VPN下载TCP资源列表文件失败");
	  		return false;
	  	}
		System.out.println("DATA From Server↓\r\n" + str);
		

		
	    try{
		   	 SAXParserFactory factory = SAXParserFactory.newInstance();		//创建解析工厂
		   	 factory.setNamespaceAware(true);		//XMLContentHandler按localName匹配
		   	 try {
		   		 //禁止解析外部实体
		   		 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		   		 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		   	 } catch (Exception ignored) {
		   	 }
			 SAXParser parser = factory.newSAXParser();
			 // The handler is static and keeps results between calls, so it is cleared before
			 // every parse.
			 handlerXML.clear();
			 parser.parse(new InputSource(new StringReader(str)), handlerXML);  //开始解析XML
	    	
  
        	PrintStream  ps;
        	str = "";
	        System.out.println("before instance str");
        	
        	String strweb = "";
        	String strtcp = "";
        	String strResType;
	        
		     // Resource type "8" becomes a web line "url port expression". Every other type
		     // becomes a TCP line: eight fields in the old format, or six in the new one with
		     // service placed before protocol.
		     for(XMLContentHandler.TcpResource tr : handlerXML.getTcpResources())		//解析完成后可使用handlerXML对象获取必要的值
		     {

		    	   strResType = tr.getResType();
				     //---- Web资源列表
		    	   if ("8".equals(strResType))
		    	   {
	        		   strweb +=  (tr.getServerURL() + " " + tr.getServerPort() + " " + tr.getExpression() + "\r\n");
		           }
				   //---- TCP应用资源列表
		           else
		           {
		        	   
		        	   if (oldvers.equals("1"))
		        	   {
			               strtcp += ( tr.getServerIP() + " " + 
	        						   tr.getServerPort() + " " +
	        						   tr.getProxyIP() + " " +
	        						   tr.getProxyPort() + " " +
	        						   tr.getProtocol() + " " +
	        						   tr.getService() + " " +
	        						   tr.getServerURL() + " " +
	        						   tr.getServerPath() + "\r\n");
		        	   }else
		        	   {       						    				
		        		   strtcp += ( tr.getServerIP() + " " + 
	        						   tr.getServerPort() + " " +
	        						   tr.getProxyIP() + " " +
	        						   tr.getProxyPort() + " " +
	        						   tr.getService() + " " +
	        						   tr.getProtocol() + "\r\n");
		        	   }	     
		           }
              }

		        
         	// Both lists are written even when empty, replacing files left by a previous session.
         	ps = new PrintStream(new FileOutputStream(new File(localFilesPath + "/tcpapp.txt")));
            ps.print(strtcp);
            ps.close();

            ps = new PrintStream(new FileOutputStream(new File(localFilesPath + "/httpproxy.txt")));
            ps.print(strweb);
            ps.close();

        	PrintStream packetPs = new PrintStream(new FileOutputStream(new File(localFilesPath + "/option.txt")));
        	// option.txt holds only the packet option number followed by CRLF.
        	packetPs.print(handlerXML.getPacketOption() + "\r\n");
        	int groupPacketOption = handlerXML.getPacketOption();
        	System.out.println("groupPacketOption:"+groupPacketOption);
        	packetPs.close();
        	  	 
        } catch (ParserConfigurationException e) {
        	vpncallback.vpnCallBack(112, "VPN解析TCP应用资源列表文件失败"+e.getMessage());
			e.printStackTrace();
			return false;
		} catch (SAXException e) {
			vpncallback.vpnCallBack(112, "VPN解析TCP应用资源列表文件失败"+e.getMessage());
			e.printStackTrace();
			return false;
		}catch (IOException e) {
			vpncallback.vpnCallBack(112, "VPN解析TCP应用资源列表文件失败"+e.getMessage());
			e.printStackTrace();
			return false;
		}    
	  
        return true;
    }
    
    
 
    /**
     * Returns the shared static instance.
     */
    public static VpnClient getInstances() {
		return vpnClient;
	}
    
    /**
     * Maps the static WorkingMode to the public int constants.
     */
    public int getVPNConnState() {
    	int vpnConnState = VPN_NO_CONNECT;
    	
    	switch (isWorking) {
				case NoConnect:
					vpnConnState = VPN_NO_CONNECT;
					break;
				case Connecting:
					vpnConnState = VPN_CONNECTING;
					break;
				case Connected:
					vpnConnState = VPN_CONNECTED;
					break;
		}
    	

		return vpnConnState;
	}
    
	/**
	 * Runs on the main thread. Relogin and the reconnect after repeated heartbeat loss run on new
	 * threads because they make network calls. CMD_ALIVE_SUCC calls startVPN directly, so its
	 * process calls run on the main thread.
	 */
	private class AliveReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(final Context context, Intent intent) {

			final int cmd = intent.getIntExtra("cmd", -1);
			if(mOnVpnCmdStateListener != null)
				mOnVpnCmdStateListener.onVpnCmdState(cmd);
			
			Log.i("KeepAliveServer", "receive cmd=" + cmd);  
			if (cmd == CMD_START_SERVICE){
			
			}
			else if (cmd == CMD_GET_AUTHORIZED){		//vpn登录成功
				// This flag only gates the service check in CMD_ALIVE_SUCC.
				authorized = true;
			}
			else if (cmd == CMD_LANRIRA_CLOSED)
			{
				// Value 12 (CMD_LANRIRA_CLOSED) only clears vpnrun, so the next successful
				// keepalive restarts the tunnel.
				vpnrun = false;
			 	 
			}
			else if (cmd == CMD_RELOGIN)
			{
				new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	try {
                            // Stopping the listener first frees "pym_local_socket" for the new
                            // listener started below.
                            stopStateListen();
        		      if (login())
		            	{
        		    	  if (downConfig())
		            	{	 
				    			startVPN();
								startKeepAlive();  
								startStateListen();				
				}
		            }
                        }catch (Exception e) {
	                        	  e.printStackTrace();
	                          } 
		            }
				}).start();
				
							
			}
			else if (cmd == CMD_CANCEL_AUTHORIZED)
			{
				// The tunnel process is not signalled here; the alarm is cancelled later, when
				// logout's CMD_LOGOUT_END comes back.
				authorized = false;
				
				stopStateListen();
				logout();		//注销登陆
				
			}	
			else if (cmd == CMD_LOGOUT_END)
			{
				// Value 14, sent by logout's finally block: closes the dialog, cancels the alarm
				// and unregisters this receiver, so no further commands arrive until
				// startKeepAlive runs again.
				closeProgressDialog();
				stopKeepAlive();
				if(mOnVpnStopListener != null)
					mOnVpnStopListener.onStop();
			}	
			else if (cmd == CMD_OTHER_LOGIN){
				
				// Full local teardown: alarm, listener and tunnel are all stopped without a logout
				// request.
				Toast.makeText(context, "您的VPN账号已在别处登录，如需继续使用，请重新登录VPN", Toast.LENGTH_SHORT).show();
				stopKeepAlive();        
				stopStateListen();
				stopVPN();        	  

			}
			else if (cmd == CMD_KICK_OFF)
			{
			      // Stops the alarm and the listener (which sets NoConnect); the tunnel process is
			      // not signalled.
			      Toast.makeText(context, "您的账号已被管理员踢下线，VPN隧道已断开!", Toast.LENGTH_SHORT).show();
    			stopKeepAlive();
    			stopStateListen();
			}
			else if (cmd == CMD_NOT_ONLINE){
				Toast.makeText(context, "VPN隧道已经断开(用户已离线)，如需继续使用，请重新登录VPN", Toast.LENGTH_SHORT).show();
				stopKeepAlive();     
				
				
				stopStateListen();
	        	stopVPN(); 
								
			}
			else if (cmd == CMD_ALLVIP_USED){
				 // Logs out instead of cancelling the alarm directly; the alarm is cancelled when
				 // CMD_LOGOUT_END arrives.
				 Toast.makeText(context, "VPN隧道已经断开(虚IP地址池已用尽)，请与管理员联系!", Toast.LENGTH_SHORT).show();
				 stopStateListen();        	  
	        	 stopVPN();
	        	 logout();
			}
			else if (cmd == CMD_ALIVE_SUCC){
				// Restarts the tunnel if it was marked stopped, or if the user is authorised but
				// OpenVpnService is no longer running.
				if (!vpnrun)
				{
					startVPN();
				}
				else if ( authorized && !isServiceRunning(mContext.getApplicationContext(), "lanrira.sdk.OpenVpnService"))
				{
					Log.i("swsslvpn", "OpenVpnService is not running");
					startVPN();
				}
				errTime = 0;
			}
			else if (cmd == CMD_ALIVE_FAILED){	//没有收到心跳的应答

				// Example: aliveInterval 30000 and aliveTimes 3. Three failures, each arriving
				// more than 30 s after the last "tunnel is ok", raise errTime to 3 and start a
				// full reconnect. With aliveTimes 0, every failure reconnects.
				long time2 = System.currentTimeMillis();
				System.out.println("time2:"+time2+",time1:"+lastrecvtime);
				if (time2- lastrecvtime > aliveInterval)
				{
					errTime++;
				}
				
				if (errTime >= aliveTimes )
				{
					new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	try {
		            		stopStateListen();
		            		stopVPN();
		  
		            		if (login())
		            		{
		            			if (downConfig())
										{	 
								
		        			startVPN();
			        				startStateListen();
			        				startKeepAlive();
			        				
		            					}
		            				}
		            			}catch (Exception e) {
		            				  e.printStackTrace();
		            			  } 
		            		}
					}).start();
					
					// Reset as soon as the reconnect thread starts, not when it finishes.
					errTime = 0;	

				}
				

   		  
			}
		}
	}
    /**
     * Receives every cmd value AliveReceiver gets, before it is handled.
     */
    public interface OnVpnCmdStateListener {
    	abstract void onVpnCmdState(int cmd);
    }
    
    public void setOnVpnCmdStateListener(OnVpnCmdStateListener onVpnCmdStateListener) {
    	mOnVpnCmdStateListener = onVpnCmdStateListener;
    }
    
    /**
     * Called after logout has finished and the keepalive has been cancelled.
     */
    public interface OnVpnStopListener {
    	abstract void onStop();
    }
    
    public void setOnVpnStopListener(OnVpnStopListener onVpnStopListener) {
    	mOnVpnStopListener = onVpnStopListener;
    }
    /**
     * NoConnect is set by stopVPN and stopStateListen, Connecting by startVPN, and Connected by
     * the SSL-completed status line.
     */
    private enum WorkingMode {
		NoConnect, Connecting, Connected
	}
}
