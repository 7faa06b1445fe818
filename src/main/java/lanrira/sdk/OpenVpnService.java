/*
 * Runs the device VPN for a native tunnel process and shapes its routes so that the tunnel server
 * stays reachable outside the tunnel. onStartCommand builds a command line and hands it to
 * OpenVPNThread on a new thread. Callers then feed addDNS, setDomain, addRoute, setLocalIP and
 * addProtectFd, which only collect state in the fields, and openTun turns that state into an
 * interface through VpnService.Builder. addRoute uses dividRoute to cut any route covering the
 * server address into smaller routes that leave it out, and CIDRIP turns dotted masks into prefix
 * lengths. Stopping goes through the management socket that the command line names.
 */
package lanrira.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

@SuppressLint({ "NewApi", "DefaultLocale" }) public class OpenVpnService extends VpnService {
	private static final String TAG = "lanrira";
	
	Handler mHandler;
	private Thread mServiceThread;
	private ParcelFileDescriptor mInterface;
	// DNS servers collected until the next openTun, which adds them and then clears the list.
	private Vector<String> mDnslist = new Vector<String>();
	private String mDomain = null;
	// Socket descriptors to keep out of the tunnel; they are protected only after establish and
	// then cleared.
	private Vector<Integer> mFdlist = new Vector<Integer>();
	// Routes pending for the next openTun; a single addRoute call may add several entries.
	private Vector<CIDRIP> mRoutes = new Vector<CIDRIP>();
	// Must be set through setLocalIP before openTun, which reads it without a null check.
	private CIDRIP mLocalIP;
	// Host part of the server extra with any ":port" cut off; addRoute compares route destinations
	// against it and openTun uses it in the session name.
	private String server;
	private String username;
	private String argvs;
	
	public static final int CMD_START_SERVICE = 0;
	public static final int CMD_CANCEL_AUTHORIZED = 10;
	
	@SuppressLint("DefaultLocale") class CIDRIP
    {
    	String mIp;
    	int len;
    
    	public CIDRIP(String ip, String mask) {
    		mIp = ip;
    		String[] ipt = mask.split("\\.");
    		long netmask = 0;
    		netmask += Long.parseLong(ipt[0]) <<24;
    		netmask += Integer.parseInt(ipt[1]) <<16;
    		netmask += Integer.parseInt(ipt[2]) <<8;
    		netmask += Integer.parseInt(ipt[3]) <<0;
    		netmask = netmask + 0x100000000L;
    		int lenZeros = 0;
    		while( (netmask & 1) == 0) {
    			lenZeros ++;
    			netmask >>= 1;
    		}
    		// a mask whose ones are not contiguous is treated as a host route
    		if (netmask != (0x1FFFFFFFFL >> lenZeros)) {
    			len = 32;
    		} else {
    			len = 32 - lenZeros;
    		}
		}
    	@Override
		public String toString() {
			return String.format("%s/%d", mIp, len);
		}
    }
    
    // Holds the server address (ip) and one route (subnet, mask). testMask tells whether the route
    // covers the server, and getSubRoute lists routes covering the rest of the block. Masks stay
    // in dotted form throughout.
    class dividRoute {
    	String ip;
		String subnet;
    	String mask;
    	Vector<String> routes = new Vector<String>();
    	
    	public dividRoute(String ip,String subnet,String mask)
    	{
    		this.ip = ip;
			this.subnet = subnet;
    		this.mask = mask;
    	}
    	
    	public boolean testMask()
    	{
    		return testMask(this.ip,this.subnet,this.mask);
    	}
   	
    	public boolean testMask(String ipp,String isubnet,String imask)
    	{
    		String[] temp1 = ipp.trim().split("\\.");
    		String[] temp2 = imask.trim().split("\\.");
    		int rets[] = new int[4];
    		

    		for(int i = 0;i<4 ;i ++ ){
    			rets[i] = Integer.parseInt(temp1[i]) & Integer.parseInt(temp2[i]); 
    		}
    		
    		String result = new StringBuilder().append(rets[0])
                    .append('.').append( rets[1])
                    .append('.').append( rets[2])
                    .append('.').append( rets[3]).toString();
    		
    		Log.i(TAG, "testMask ip:"+ipp+" subnet:"+isubnet+" mask:"+ imask);
    		Log.i(TAG, "ip&mask:"+result);
    		
    		return result.equals(isubnet);
    	}
    	
    	/**
    	 * Same mask-to-length rule as CIDRIP; getNextSubnet uses it to find which host bit to turn
    	 * on.
    	 */
    	private int getMaskLen(String mask)
    	{
    		String[] ipt = mask.split("\\.");
    		long netmask = 0;
    		netmask += Long.parseLong(ipt[0]) <<24;
    		netmask += Integer.parseInt(ipt[1]) <<16;
    		netmask += Integer.parseInt(ipt[2]) <<8;
    		netmask += Integer.parseInt(ipt[3]) <<0;
    		netmask = netmask + 0x100000000L;
    		int lenZeros = 0;
    		int len = 0;
    		while( (netmask & 1) == 0) {
    			lenZeros ++;
    			netmask >>= 1;
    		}
    		if (netmask != (0x1FFFFFFFFL >> lenZeros)) {
    			len = 32;
    		} else {
    			len = 32 - lenZeros;
    		}
    		
    		return len;
    	}
    	
    	public String intToIp(int ipInt)
    	{   
    		return new StringBuilder().append(((ipInt >> 24) & 0xff)).append('.').append( (ipInt >> 16) & 0xff)
               .append('.').append( (ipInt >> 8) & 0xff).append('.').append(  (ipInt & 0xff) ).toString();
         }
    	
    	private String getNextMask(String imask)
    	{
    		String[] ipt = imask.split("\\.");
    		int netmask = 0;
    		netmask += Integer.parseInt(ipt[0]) <<24;
    		netmask += Integer.parseInt(ipt[1]) <<16;
    		netmask += Integer.parseInt(ipt[2]) <<8;
    		netmask += Integer.parseInt(ipt[3]) <<0;
    		netmask = netmask >> 1;
    		netmask |= 0x80000000;
    		return intToIp(netmask);
    	}
    	
    	private String getNextSubnet(String subnet,String imask)
    	{
    		int len = getMaskLen(imask);
    		
    		String[] ipt = subnet.split("\\.");
    		int subnets=0;
    		subnets +=  Integer.parseInt(ipt[0]) <<24;
    		subnets +=  Integer.parseInt(ipt[1]) <<16;
    		subnets +=  Integer.parseInt(ipt[2]) <<8;
    		subnets +=  Integer.parseInt(ipt[3]) <<0;
    		subnets |= 1 << (32 - len - 1);
    		
    		return intToIp(subnets);
    	}
    	
    	// splits the route into halves so that the server address stays outside the tunnel
    	public String getSubRoute()
    	{
    		int len = getMaskLen(mask);
    		String tmpmask = mask;
    		String tmpsubnet = subnet;
    		
    		for(int i=0;i<(32 - len);i++)
    		{
    				if(!testMask(ip, tmpsubnet,getNextMask(tmpmask)))
    				{
    					routes.add(tmpsubnet + "/" + getNextMask(tmpmask));
    					tmpsubnet = getNextSubnet(tmpsubnet,tmpmask);
    					tmpmask = getNextMask(tmpmask);
    				}
    				else
    				{
    					routes.add(getNextSubnet(tmpsubnet,tmpmask) + "/" + getNextMask(tmpmask));
    					tmpmask = getNextMask(tmpmask);
    				}
    		}
    		Log.i("lanrira_secway", routes.toString());
    		return routes.toString();
    	}
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "VpnService onCreate=");
        super.onCreate();
        
    }
    
    // Asks the tunnel process to shut down by writing a signal command to the socket at
    // files/smgment, the same path passed with --management in onStartCommand. On failure it
    // closes the socket and pauses 300 ms before returning.
    private void sendSigintToServer() {
    		String socketname = getApplicationContext().getFilesDir()
    				.getAbsolutePath() + "/smgment";

    		LocalSocket sock = new LocalSocket();

    		try {
    			sock.connect(new LocalSocketAddress(socketname,
    					LocalSocketAddress.Namespace.FILESYSTEM));
    			sock.setSoTimeout(5000);
    			sock.getOutputStream().write("signal SIGINT\n".getBytes());
    			Log.i("stopVPN", "write GIGINT to openvpn");
    			sock.getOutputStream().flush();
    			sock.close();
    			sock = null;
    		} catch (IOException e) {
    			Log.e(TAG, "write SIGINT to openvpn failed", e);
    			try {
    				sock.close();
    				Thread.sleep(300);
    			} catch (InterruptedException | IOException e1) {
    				e1.printStackTrace();
    			}
    		}
    }

    @SuppressLint("DefaultLocale") 
	@Override
    public void onRevoke(){
    	Log.i(TAG, "onRevoke() exec");
    	 sendBroadCast("lanriraUIContorl", CMD_CANCEL_AUTHORIZED);
    	 sendSigintToServer();
    	 stopSelf();
    }
    
    
    
    // Only an intent carrying a server extra starts anything. A previous thread is interrupted but
    // not waited for.
    public int onStartCommand(Intent intent,int flags,int startId)
    {
    	
    	if (mServiceThread != null) {

			mServiceThread.interrupt();
			
		}
  
    	String sLog = getApplicationContext().getFilesDir()
				.getAbsolutePath() + "/" + "lanrira.log";
    	
		// Logs go to external storage when it is mounted, otherwise to the files directory; any
		// error during the check keeps the files-directory path.
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				sLog = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/" + "lanrira.log";
			}
		} catch (Exception e) {
		}

		if(intent.getStringExtra("server")!=null)
		{
			server = intent.getStringExtra("server");
			username = intent.getStringExtra("user");
			
			String filesDir = getFilesDir().getAbsolutePath();
			// The password follows the user name as a separate argument after --auth-user-pass;
			// String.valueOf turns a missing extra into the text null.
			String argv[] = new String[] {
					filesDir + "/libsslvpn.so", "--writepid", "pid",
					"--cd", filesDir + "/",
					"--config", "client.conf",
					"--auth-user-pass", String.valueOf(username),
					String.valueOf(intent.getStringExtra("pass")),
					"--log", sLog,
					"--management", filesDir + "/smgment", "unix" };
			argvs = TextUtils.join(" ", argv);
			
			System.out.println("onStartCommand begin");
				
			// Cutting off the port lets addRoute compare route destinations with the bare host:
			// "host:443" becomes "host".
			if (server.indexOf(":") > 0 && server != null) {
				server = server.substring(0, server.indexOf(":"));
			}
			
			OpenVPNThread serviceThread =new OpenVPNThread(OpenVpnService.this, argv);
			mServiceThread = new Thread(serviceThread, "LANRIRAServiceThread");
			mServiceThread.start();
			
			
		}
		
    	// START_NOT_STICKY means the system does not restart the service after killing it.
    	return START_NOT_STICKY;
    }
   
    @Override
    public void onDestroy()
    {
    	Log.i(TAG, "OpenVpnService ondestroy() exec");
    	
    	super.onDestroy();
    }
    
    // Builds the interface from state gathered since the last call. A route the builder rejects is
    // logged and skipped rather than aborting the build. DNS servers and routes are cleared so the
    // next call starts fresh, but mDomain is kept. Descriptors are protected only after establish,
    // and the list is then emptied.
    public ParcelFileDescriptor openTun() {
    	VpnService.Builder builder = new Builder();
    	Log.i(TAG, "at begining of openTun");
        builder.addAddress(mLocalIP.mIp,mLocalIP.len);
        for (String dns : mDnslist)
        {
        	builder.addDnsServer(dns);
        }
        
        Log.i(TAG, "after addDns");
        for (CIDRIP route : mRoutes) {
			try {
				Log.i(TAG, "before builder.addRoute:"+route.mIp+"/"+route.len);
				builder.addRoute(route.mIp,route.len);
			} catch(IllegalArgumentException ia) {
				Log.i(TAG, "添加路由失败:"+route.mIp+"/"+route.len+" error:"+ia.toString());
			}
		}
        Log.i(TAG, "after addRoute");
			 
		if (mDomain != null)
			builder.addSearchDomain(mDomain);
			
			
        mDnslist.clear();
        mRoutes.clear();
        builder.setSession("lanrira-"+server);
    	mInterface = builder.establish();
    	for (Integer fd: mFdlist) {
    		protect(fd);
    	}
        mFdlist.clear();
    	return mInterface;
    }

	public void addDNS(String dns)
	{
    	mDnslist.add(dns);
	}	
	
	// Only the first domain given is kept; later calls are ignored.
	public void setDomain(String domain)
	{
		if (mDomain == null) {
			mDomain = domain;
		}
	}
	
	// A route whose destination equals the server string is dropped. Otherwise the server name is
	// resolved. If the route covers that address, it is replaced by the pieces from getSubRoute,
	// whose bracketed text is stripped and split back into address/mask pairs; if not, it is added
	// as given. If resolution fails, nothing is added.
	public void addRoute(String dest,String mask)
	{
		if(dest.equals(server))
			return;
		
		try {
			InetAddress inetAddress = InetAddress.getByName(server);
			dividRoute dr = new dividRoute(inetAddress.getHostAddress(),dest,mask);
			
			if(dr.testMask()){
				String routes = dr.getSubRoute().substring(1);
				routes = routes.substring(0,routes.length()-1);
				Log.i("lanrira_secway1", routes);
				
				
				String[] routelist = routes.split(", ");
				
				Log.i("lanrira_secway", String.valueOf(routelist.length));
				
				for(int i=0;i<routelist.length;i++)
				{
					Log.i("lanrira_secway", "aa[" + i + "]:" + routelist[i]);
					mRoutes.add(new CIDRIP(routelist[i].substring(0, routelist[i].indexOf("/")),routelist[i].substring(routelist[i].indexOf("/")+1)));
				}
					
				
			}
			else
				mRoutes.add(new CIDRIP(dest, mask));
		
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public void addProtectFd(int fd) {
		mFdlist.add(fd);
	}
	
	// Logs a warning when CIDRIP fell back to len 32 for a non-contiguous mask that is not
	// 255.255.255.255.
	public void setLocalIP(String local,String netmask)
	{
		mLocalIP = new CIDRIP(local,netmask);
		
		if (mLocalIP.len == 32 && !netmask.equals("255.255.255.255")) {
			Log.i(TAG, String.format("IP[%s]和子网掩码[%s]不匹配.",
						local,netmask));
		}
	}
	
	public Handler getHandler() {
		return mHandler;
	}

	// Sends the command code in the cmd extra on the given action.
	private void sendBroadCast(String action,int what)
    {
    	Intent intent = new Intent();
    	intent.setAction(action);
    	intent.putExtra("cmd", what);
    	sendBroadcast(intent);
    }
    
    
}
