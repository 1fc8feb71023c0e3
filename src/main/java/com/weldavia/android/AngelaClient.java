/*
 * Acts as the Android Application object and as the client that starts, stops and talks to two
 * helper programs stored in the app's files directory, the server started from angelaServerName
 * and the process started from angelaName. Requests to the server go over one shared TCP socket:
 * Connect opens it into the static in/out/sock fields, the method exchanges 28-byte headers of
 * seven big-endian ints (SendReq, RecvRes) plus optional payloads (SendBytes, RecvBytes), and
 * Close in a finally block drops it, so exchanges must not overlap. Table reads and writes travel
 * as SQL text. Text scoring uses a separate UDP socket. Other methods launch the helpers with
 * Runtime.exec or a RootTools root shell, inspect ps and netstat output, build NAT redirect rules
 * through NetManager and write config.bin.
 */
package com.weldavia.android;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.RootToolsException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

public final class AngelaClient extends Application
{
	/**
	 * Log tag built once from the class by Utils.getTag.
	 */
	private static final String TAG = Utils.getTag(AngelaClient.class);
	/**
	 * Set in onCreate and returned by getApplication; it stays null until the platform has created
	 * the Application.
	 */
	private static AngelaClient instance;
	
	/**
	 * Timeout in milliseconds handed to every RootTools.sendShell call in this class.
	 */
	private static int DEFAULT_TIMEOUT = 3000;
	/**
	 * Shared TCP connection state: Connect fills all three, Close nulls them, and SendReq,
	 * RecvRes, SendBytes and RecvBytes return -1 whenever the stream they need is null.
	 */
	private static BufferedInputStream in = null;
	private static BufferedOutputStream out = null;
	private static Socket sock = null;
	/**
	 * Private preferences holding one int per package (written by getApps, read by getAppCfg) plus
	 * the UninstallProtect and LockTimeEnd values read by checkRc4Psw.
	 */
	SharedPreferences prefs_appcfg;
	
	/**
	 * Replaced with a fresh default object in onCreate; SaveConfig and checkFilterRules read it,
	 * so it must be filled by the caller before either runs.
	 */
	public static AngelaDefine.SysSetting sysSetting;
	/**
	 * Cache filled by getApps; once non-null, getApps returns it without asking the server again.
	 */
	public static AngelaDefine.AngelaApp[] applications = null;
	/**
	 * Cache filled on the first getAdvCfgs call and returned as is afterwards.
	 */
	public static AngelaDefine.AdvCfg[] advcfgs = null;
	public static boolean useAngelaServer = true;
	/**
	 * Filled once by GetDynamicPsw; while it is non-null GetDynamicPsw does no download.
	 */
	private static String dynamicPsw = null;
	/**
	 * Read from config.bin by loadRedirectUrl at startup and written back by SaveConfig.
	 */
	public static String redirectUrl = null;
	
	/**
	 * When 1, the root-using methods set rootPrivilege to true without asking RootTools.
	 */
	public static int dontaskRoot = 0;
	public static int enableVpn = 0;
	public static int xiaomiWifiSteps = 0;
	public static int xiaomiAPNSteps = 0;
	
    public static final String BROADCAST_FILTERING_CHANGE =
    		"com.weldavia.android.filtering.status";
    public static final String PREFS_NAME_ANGELA_APP_CFG =
            "AngleaAppConfig";
    public static final String PREFS_NAME_ANGELA_APPLABELS_CACHE =
            "AngleaAppLabelsCache";
    public static boolean firstTimeRun = false;
    public static boolean rootPrivilege = false;
    

    /**
     * Set to true by UpdateSysSetting and UpdateDbAppInfoById before they send anything.
     */
    public static boolean needRestart = false;

    /**
     * Each construction resets the static connection fields, dropping references to any open
     * socket without closing it.
     */
    public AngelaClient() {
    	in = null;
    	out = null;
    	sock = null;
    }

    /**
     * One entry from appcfg.txt: a package name or pattern and the filter setting to give matching
     * apps; toString returns the name.
     */
    public static final class AppConfig {
    	String pkgname;
    	int filterSetting;
    	
		@Override
		public String toString() {
			return pkgname;
		}
    }
    
    public static AngelaClient getApplication() {
            return instance;
    }
    
    /**
     * File names of the two helper binaries under getFilesDir, used to build every launch command
     * line.
     */
    protected String angelaServerName = "angelasvr";
    protected String angelaName = "angela";
    
	public String getAngelaServerName() {
		return angelaServerName;
	}
	public String getAngelaName() {
		return angelaName;
	}

	/** reads a 4 byte big-endian value */
	public static int bytes2int(byte[] b) {
		int mask=0xff;
		int temp=0;
		int res=0;
		for(int i=0;i<b.length;i++) {
			temp=b[3 - i]&mask;
			res+=temp<<(8*i);
		}
		return res;
	}

	/**
	 * Writes the low four bytes of value into bb[3] down to bb[0], most significant first; callers
	 * here always pass len 4. Example: 258 with len 4 gives {0, 0, 1, 2}; with len above 4 the
	 * extra trailing bytes stay zero.
	 */
	public static byte[] int2bytes(int value, int len) {
		byte bb[] = new byte[len];
		int max = (len > 4) ? 4 : len;
		for(int i=0;i<max;i++) {
			bb[3-i] = (byte) ((value >> (8*i)) & 0xff);
		}
		return bb;
	}

	/** doubles single quotes so a value can sit inside a quoted sql literal */
	private static String sqlEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Incremented for every datagram sent and echoed back by the server in bytes 8 to 11, which
	 * lets a reply be matched to its request.
	 */
	private static int udpPacketId = 0;
	/**
	 * Reused across calls; any timeout or I/O error closes it and sets it to null so the next
	 * datagram creates a fresh one.
	 */
	private static DatagramSocket udp_socket = null;
	/**
	 * Sends text to the UDP scoring server in chunks and returns an averaged score. Input that is
	 * null or shorter than 3 chars gives 0 without any network traffic. Each chunk's reply carries
	 * a score in bytes 12 to 15; the scores are summed and divided by (original length / 168 + 1).
	 * On a send or receive failure the raw sum so far is returned without averaging, and a reply
	 * of the wrong length returns 0 even if earlier chunks scored.
	 */
	public int checkContentByUdpServer(String content) {
		if(content == null || content.isEmpty() || content.length()<3)
			return 0;
		
		int msg_original_len = content.length();

        String[] contents = null;
        // Split points are chosen by priority: newlines if any, else ideographic full stops, else
        // ASCII periods (escaped because split takes a regex), else the whole text as one piece.
        if (content.contains("\n")) {
                contents = content.split("\n");
        } else if (content.contains("。")) {
                contents = content.split("。");
        } else {
        	if(content.contains(".")) {
        		contents = content.split("\\.");
        	} else {
        		contents = new String[1];
        		contents[0] = content;
        	}
        }
        
        int score_sum = 0;
        // i advances only once a piece is fully consumed; an oversized piece is trimmed in place
        // and handled again on the next pass.
        for(int i=0;i<contents.length;) {
        	byte[] buf;
        	
        	String tmp = null;
        	// The size test counts encoded bytes against UDP_DATA_SIZE, while the cut takes the
        	// first 166 chars and leaves the rest in contents[i].
        	if(contents[i].getBytes().length > AngelaDefine.UDP_DATA_SIZE) {
        		tmp = contents[i].substring(0, 166);
        		contents[i] = contents[i].substring(166);
        	} else {
        		tmp = contents[i];
        		i++;
        		//merge the short content
        		while(i < contents.length && (tmp.getBytes().length + contents[i].getBytes().length < 499)) {
        			tmp += (" " + contents[i]);
        			i++;
        		}
        	}
        	
        	byte[] real_msg = tmp.getBytes();
        	//header = magic, len, id
        	int len_header = AngelaDefine.udpReqHeaderLen;
        	//len = header + real_msg + tail(4 bytes)
        	buf = new byte[len_header + real_msg.length + AngelaDefine.udpZeroPadLen];
        	
        	byte data_udp_id[] = int2bytes(udpPacketId++, 4);
        	byte data_msg_len[] = int2bytes(real_msg.length, 4);
        	byte tmpbuf[] = new byte[AngelaDefine.udpResponseLen];
        	DatagramPacket echoResponse = new DatagramPacket(tmpbuf, tmpbuf.length);
        	try {           
	        	//connect to angela udp server
	        	InetAddress hostname = InetAddress.getByName(AngelaDefine.SERVER_IP);
	        	// The socket is made lazily and its 200 ms receive timeout is set only at
	        	// creation.
	        	if(udp_socket == null) {
		        	udp_socket = new DatagramSocket();
		        	udp_socket.setSoTimeout(200);
	        	}
	        	
	        	int idx;
	        	// Request layout: bytes 0 to 3 are a fixed magic, 4 to 7 the message byte length,
	        	// 8 to 11 the packet id (both big-endian from int2bytes), and the message from
	        	// byte 12.
	        	buf[0] = 0x35;
	        	buf[1] = 0x78;
	        	buf[2] = 0x39;
	        	buf[3] = 0x64;
	        	for(idx=4;idx<8;idx++)
	        		buf[idx] = data_msg_len[idx-4];
	        	for(idx=8;idx<12;idx++)
	        		buf[idx] = data_udp_id[idx-8];
	        	for(idx=12;idx<real_msg.length+12;idx++)
	        		buf[idx] = real_msg[idx-12];
	        	// Clears whatever follows the message up to the end of the buffer.
	        	for(;idx<buf.length;idx++) {
	        		buf[idx] = 0;
	        	}

	        	// The length passed is len_header + message length, so the zero tail is not sent.
	        	DatagramPacket echoPacket = new DatagramPacket(buf, len_header + real_msg.length, hostname, AngelaDefine.UDP_SERVER_PORT);

				udp_socket.send(echoPacket);
				
			} catch (SocketTimeoutException e) {
				Log.e("Angela2.0", "send() SocketTimeoutException");
				if(udp_socket != null)
					udp_socket.close();
				udp_socket = null;
				return score_sum;
			} catch (IOException e) {
				e.printStackTrace();
				if(udp_socket != null)
					udp_socket.close();
				udp_socket = null;
				/**
				 * it's angela down, restart it
				 */
				ExecuteAngelaSvr();
				ExecuteAngela();
				//failed to check, give a low score
				return score_sum;
			} catch (SecurityException e) {
				e.printStackTrace();
				//do not close socket
				return score_sum;
			} 
				

        	
			// The reply buffer starts zeroed so a short read cannot leave old bytes behind.
			for(int j=0;j<tmpbuf.length;j++) {
				tmpbuf[j] = 0;
			}
			try {
				// Blocks up to the 200 ms timeout set when the socket was created.
				udp_socket.receive(echoResponse);
			} catch (SocketTimeoutException e) {
				Log.e("Angela2.0", "receive() SocketTimeoutException");
				if(udp_socket != null)
					udp_socket.close();
				udp_socket = null;
				return score_sum;
			} catch (IOException e) {
				e.printStackTrace();
				if(udp_socket != null)
					udp_socket.close();
				udp_socket = null;
				/**
				 * it's angela down, restart it
				 */
				ExecuteAngelaSvr();
				ExecuteAngela();
				//failed to check, give a low score
				return score_sum;
			} catch (IllegalBlockingModeException e) {
				//do not close socket
			}
	
			// Any reply whose length differs from udpResponseLen makes the whole call return 0.
			if(echoResponse.getLength() != AngelaDefine.udpResponseLen)
				return 0;
			
			// The first 12 reply bytes must equal the request's magic, length and id; a mismatch
			// returns the running sum.
			int k = 0;
			for(;k<12;k++) {
				if(tmpbuf[k] != buf[k])
					break;
			}
			
			//data recved not match
			if(k != 12)
				return score_sum;
			
			// The chunk's score is the big-endian int in reply bytes 12 to 15.
			data_msg_len = new byte[4];
			System.arraycopy(tmpbuf, 12, data_msg_len, 0, 4);
			int msg_len = bytes2int(data_msg_len);
			score_sum += msg_len;
        }
		
		//calculate the avrg.
		int avrg_score = score_sum / (msg_original_len / 168 +1);
		
		// Scores above 4 are logged together with the full text.
		if(avrg_score > 4)
			Log.w("Angela found bad message ", content);
		
		return avrg_score;
	}

	
	
	/**
	 * Startup: publishes the instance, starts from a default SysSetting (nothing is loaded from
	 * the server here), opens the per-app preferences and reads redirectUrl from config.bin.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
		sysSetting = new AngelaDefine.SysSetting();
		prefs_appcfg = getSharedPreferences(PREFS_NAME_ANGELA_APP_CFG, MODE_PRIVATE);
		loadRedirectUrl();

		// Both branches assign the same names, so the result is identical on every API level.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			angelaServerName = "angelasvr";
			angelaName = "angela";
		} else {
			angelaServerName = "angelasvr";
			angelaName = "angela";
		}
	}


	/**
	 * Close then Connect; returns Connect's result.
	 */
	public boolean ReConnect() {
    	System.out.println("Reconnect server");
    	Close();
		return Connect();
	}
	
	/**
	 * Opens a new TCP connection to SERVER_IP:SRVPORT, first closing any socket still open.
	 * TCP_TIMEOUT bounds both the connect and each later read. Returns false on any exception; in
	 * that case out or in may remain null and the request helpers then return -1.
	 */
	public boolean Connect() {
	    try {
	    	if (sock != null) {
	    		Close();
	    	}
	    	sock = null;
	    } catch(Exception e) {
	    	System.out.println("Exception:"+e);
	    }
		try {
			sock = new Socket();
			sock.setSoTimeout(AngelaDefine.TCP_TIMEOUT);
			sock.connect(new InetSocketAddress(AngelaDefine.SERVER_IP, AngelaDefine.SRVPORT), AngelaDefine.TCP_TIMEOUT);
			in   = new BufferedInputStream(sock.getInputStream());
			out  = new BufferedOutputStream(sock.getOutputStream());
		} catch(Exception e) {
			System.out.println("Exception:"+e);
			return false;
		}
		return true;
	}
	
	/**
	 * The streams are dropped before the socket is closed; closing the socket also closes its
	 * streams.
	 */
	public void Close() {
		    in = null;
		    out = null;
		    try {
		    	if (sock != null) {
		    		sock.close();
		    	}
		    } catch(IOException e) {
				System.out.println("Exception:"+e);
			}
		    sock = null;
	}

    /**
     * Sends one HTTP-style GET line to PORT_DEFAULT (not the control port SRVPORT) and closes at
     * once without reading a reply. Failures are only printed. The finally block closes the socket
     * a second time, which Socket allows.
     */
    public void SentExitAngelaCommand()
    {
    	Socket socket = new Socket();
        try {
        	String strUrl = "GET https://www.filter-vendor.example/exitangela HTTP/1.1\r\nHost: www.filter-vendor.example\r\nUser-Agent: FilterVendorAngela\r\n\r\n";
        	socket.setSoTimeout(500);
        	socket.connect(new InetSocketAddress(AngelaDefine.SERVER_IP, AngelaDefine.PORT_DEFAULT), AngelaDefine.TCP_TIMEOUT);
        	DataOutputStream os = new DataOutputStream(socket.getOutputStream());
        	os.writeBytes(strUrl);
        	os.close();
        	socket.close();
        } catch (UnknownHostException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	try {
        		socket.close();
        	} catch (IOException e) {
        	}
        }
    }

    /**
     * Asks the running angela process to exit and kills it with busybox,
     * retrying up to ten times.
     */
    public boolean StopAngela()
    {
    	File dataDir = getFilesDir();
    	String killCmd = "";
    	int retryWaitTick = 100;	//means 0.1s

    	// Each round returns true as soon as ps shows no angela process, checking both before and
    	// after the exit request; false after ten rounds with the process still listed.
    	for(int i=0;i<10;i++)
    	{
	    	if(!isAngelaProcessExist())
	    		return true;

	    	SentExitAngelaCommand();

	    	if(!isAngelaProcessExist())
	    		return true;

	    	try
	    	{
	    		// The kill commands are started but not waited for, so their effect shows up in
	    		// the next round's ps check. The second attempt first makes busybox executable for
	    		// all users with setExecutable(true, false).
	    		killCmd = dataDir + "/busybox killall angela ";
	    		Runtime.getRuntime().exec(killCmd);
	    	}
	    	catch (IOException e){
	    	};

	    	try
	    	{
	    		File busybox = new File(dataDir+"/busybox");
	    		busybox.setExecutable(true, false);
	    		killCmd = dataDir + "/busybox killall angela";
	    		Runtime.getRuntime().exec(killCmd);
	    	}
	    	catch (IOException e){
	    	};
	    	Utils.AngelaSleep(retryWaitTick);
    	}

    	return false;
    }

    /**
     * Asks the server to turn uninstall protection on with a header-only request. Returns true
     * without any exchange when Connect fails, false on a send or receive failure or when the
     * server reports no free space, and true only on ServerRes_OK. The connection is closed in
     * finally.
     */
    public boolean UninstallProtectEnable() {
		if (!Connect()) return true;

		ClientReq request = new ClientReq();
		ServerRes result = null;
		
		// Header fields shared by every single-request call: checksum 0, request 0 of 1, the
		// cached dataversion and the protocol magic.
		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = AngelaDefine.ANGELA_NET_MAGIC;
		request.reqType = AngelaDefine.ClientReq_Uninstall_Protect_Enable;
		request.dataLen = 0;
		
		try {
			int ret = SendReq(request);
	    	if (ret < 0)
	    		return false;
	    	
		    result = new ServerRes();
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return false;
			if (result.resType == AngelaDefine.ServerRes_Error_NoEnoughFreeSpace)
				return false;
			if (result.resType == AngelaDefine.ServerRes_OK)
				return true;

			return false;
			
		} finally {
			Close();
		}
    }
    
    /**
     * Same header-only exchange as UninstallProtectEnable with the disable request type; only
     * ServerRes_OK gives true.
     */
    public boolean UninstallProtectDisable() {
		if (!Connect()) return true;

		ClientReq request = new ClientReq();
		ServerRes result = null;
		
		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = AngelaDefine.ANGELA_NET_MAGIC;
		request.reqType = AngelaDefine.ClientReq_Uninstall_Protect_Disable2;
		request.dataLen = 0;
		
		try {
			int ret = SendReq(request);
	    	if (ret < 0)
	    		return false;
	    	
		    result = new ServerRes();
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return false;
			if (result.resType == AngelaDefine.ServerRes_OK)
				return true;

			return false;
		} finally {
			Close();
		}
    }
    
	/**
	 * Asks whether the server reports ServerRes_OK_IsOurBootImage; any other reply type gives
	 * false. The header announces the length of this app's uid as text, but the decision rests on
	 * the first reply only.
	 */
	public boolean IsOurBootImage()
	{
		if (!Connect())
			return true;

		int uid = getUid();
		if (uid == -1) {
			return false;
		}
		String uid_str = String.valueOf(uid);
		byte []data = uid_str.getBytes();
		
		ClientReq request = new ClientReq();
		ServerRes result = null;
		
		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = AngelaDefine.ANGELA_NET_MAGIC;
		request.reqType = AngelaDefine.ClientReq_Check_IsOutBootImage;
		request.dataLen = data.length;
		
		try {
			int ret = SendReq(request);
	    	if (ret < 0)
	    		return false;
	    	
		    result = new ServerRes();
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return false;
			if (result.resType == AngelaDefine.ServerRes_OK_IsOurBootImage) {
				Log.e("Angela2.0", "yes , it is");
				return true;
			} else {
				Log.e("Angela2.0", "no, it's not");
			}
		} finally {
			Close();
		}

		return false;
	}
	
	/**
	 * Sends a header whose reqType is supplied by the caller, announcing this app's uid as payload
	 * length; true only when the reply is ServerRes_OK.
	 */
	public boolean NotifySyssettingChanged(int notifyType)
	{

		if (!Connect())
			return true;

		int uid = getUid();
		if (uid == -1)
			return false;
		String uid_str = String.valueOf(uid);
		byte []data = uid_str.getBytes();
		
		ClientReq request = new ClientReq();
		ServerRes result = null;
		
		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = AngelaDefine.ANGELA_NET_MAGIC;
		request.reqType = notifyType;
		request.dataLen = data.length;
		
		try {
			int ret = SendReq(request);
	    	if (ret < 0)
	    		return false;
	    	
		    result = new ServerRes();
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return false;
			if (result.resType == AngelaDefine.ServerRes_OK)
				return true;

		} finally {
			Close();
		}
		
		return false;
	}
	
	/**
	 * Two-step exchange: a header announcing the package name's length, an OK reply, then the name
	 * bytes and one more reply whose type is not examined. block == 1 selects
	 * ClientReq_Enable_Package, any other value ClientReq_Disable_Package.
	 */
	public boolean PackageManager(String pkgname, int block)
	{
		if (!Connect())
			return true;

		byte[] data = pkgname.getBytes();
		
		ClientReq request = new ClientReq();
		ServerRes result = null;
		
		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = AngelaDefine.ANGELA_NET_MAGIC;
		if (block == 1) {
			request.reqType = AngelaDefine.ClientReq_Enable_Package;
		} else {
			request.reqType = AngelaDefine.ClientReq_Disable_Package;
		}
		
		request.dataLen = data.length;
		
		try {
			int ret = SendReq(request);
	    	if (ret < 0)
	    		return false;
	    	
		    result = new ServerRes();
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return false;
			if (result.resType == AngelaDefine.ServerRes_OK) {
			} else {
				return false;
			}

			ret = SendBytes(data, 0, data.length);
			if (ret < 0)
				return false;

			ret = RecvRes(result);
			if (ret < 0)
				return false;
			return true;

		} finally {
			Close();
		}
	}
	
	/**
	 * Two-step exchange sending this app's uid as decimal text after ServerRes_OK; true once the
	 * final reply header arrives, whatever its type.
	 */
	public boolean RestoreAngelaDb()
	{
		if (!Connect())
			return true;

		int uid = getUid();
		if (uid == -1) {
			return false;
		}
		String uid_str = String.valueOf(uid);
		byte []data = uid_str.getBytes();
		
		ClientReq request = new ClientReq();
		ServerRes result = null;
		
		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = AngelaDefine.ANGELA_NET_MAGIC;
		request.reqType = AngelaDefine.ClientReq_Restore_Database;
		
		request.dataLen = data.length;
		
		try {
			int ret = SendReq(request);
	    	if (ret < 0)
	    		return false;
	    	
		    result = new ServerRes();
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return false;
			if (result.resType != AngelaDefine.ServerRes_OK) {
				return false;
			}
			
			ret = SendBytes(data, 0, data.length);
			if (ret < 0)
				return false;

			ret = RecvRes(result);
			if (ret < 0)
				return false;
			
			return true;
			
		} finally {
			Close();
		}
	}

	/**
	 * Same two-step exchange as RestoreAngelaDb with the save request type.
	 */
	public boolean SaveAngelaDb()
	{
		if (!Connect())
			return true;

		int uid = getUid();
		if (uid == -1) {
			return false;
		}
		String uid_str = String.valueOf(uid);
		byte []data = uid_str.getBytes();
		
		ClientReq request = new ClientReq();
		ServerRes result = null;
		
		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = AngelaDefine.ANGELA_NET_MAGIC;
		request.reqType = AngelaDefine.ClientReq_Save_Database;
		
		request.dataLen = data.length;
		
		try {
			int ret = SendReq(request);
	    	if (ret < 0)
	    		return false;
	    	
		    result = new ServerRes();
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return false;
			if (result.resType != AngelaDefine.ServerRes_OK) {
				return false;
			}
			
			ret = SendBytes(data, 0, data.length);
			if (ret < 0)
				return false;

			ret = RecvRes(result);
			if (ret < 0)
				return false;
			
			return true;
			
		} finally {
			Close();
		}
	}
	
	/**
	 * Sends a stop header carrying the caller's magic in place of ANGELA_NET_MAGIC and closes
	 * without reading a reply; true in every case.
	 */
	public boolean StopAngelaSvr(int magic)
	{
		if (!Connect())
			return true;

		ClientReq request = new ClientReq();
		
		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = magic;
		request.reqType = AngelaDefine.ClientReq_Stop_Server;
		request.dataLen = 0;

		SendReq(request);
		Close();

		return true;
	}
	
	/**
	 * Starts the helper server at boot unless ps already lists /angelasvr, in which case it
	 * returns 1. Otherwise it may try a root launch and falls back to ExecuteAngelaSvr, whose
	 * result is returned.
	 */
	public int StartAngelaSvrAtBootTime()
	{
		int delayRoot = 0;
		int retryRootTimes = 0;
		SharedPreferences prefs_sys = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs_sys.edit();
		
		/**
		 * if angelasvr is alive, nothing to do
		 */
		if (isProcessExist("/angelasvr")) {
			return 1;
		}
		
        // The stored retry count is reset once it exceeds 90. Root is skipped when GiveUpRoot is 1
        // or the count leaves remainder 4 when divided by 5 (such as 4 or 9), and that path resets
        // the count to 0.
        int dontAskRootOnce = prefs_sys.getInt("GiveUpRoot", 0);
        retryRootTimes = prefs_sys.getInt("RetryRootTimes", 0);
        if(retryRootTimes > 90)
        	retryRootTimes = 0;
        if ((dontAskRootOnce == 1) || ((retryRootTimes % 5) == 4)) {
        	prefsEditor.putInt("RetryRootTimes", 0);
        	prefsEditor.commit();
        } else {
        	// The raised count is stored before the root attempt, and both paths below store 0
        	// again afterwards, so it only keeps rising across runs that stop before
        	// ExecuteAngelaSvrRoot returns.
        	prefsEditor.putInt("RetryRootTimes", retryRootTimes + 1);
        	prefsEditor.commit();
        	Log.w(TAG, "getRootPrivilege in");
        	// Up to ten attempts; DontAskRoot set to 1 counts as granted, and getRootPrivilege
        	// returns its cached true once root has been given.
        	for (int i=0;i<10;i++) {
        		if (prefs_sys.getInt("DontAskRoot", 0) == 1) {
        			rootPrivilege = true;
        		} else {
        			rootPrivilege = getRootPrivilege();
        		}
        		if (rootPrivilege) {
        			break;
        		}
        	}
        	// Runs even when the loop gave up, and re-checks root itself.
        	delayRoot = ExecuteAngelaSvrRoot();
        	Log.w(TAG, "getRootPrivilege out");
        	// Only 1 counts as success here; the 5000 timeout code falls through to the non-root
        	// launch.
        	if (delayRoot == 1) {
        		prefsEditor.putBoolean("RootAble", true);
        		prefsEditor.commit();
        	
        		prefsEditor.putInt("RetryRootTimes", 0);
        		prefsEditor.commit();
        		return delayRoot;
        	}
        	
        	prefsEditor.putInt("RetryRootTimes", 0);
        	prefsEditor.commit();
        }
        
        return ExecuteAngelaSvr();
	}
	/**
	 * Manual start: resets the boot retry count and stops any running angela process. It then
	 * launches without root if GiveUpRoot is 1, and otherwise tries root. A root result of 1 or
	 * 5000 sets RootAble and is returned; any other result falls back to ExecuteAngelaSvr.
	 */
	public int StartAngelaSvrManually() {

		int delayRoot = 0;
		SharedPreferences prefs_sys = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs_sys.edit();
		
        int dontAskRootOnce = prefs_sys.getInt("GiveUpRoot", 0);
		prefsEditor.putInt("RetryRootTimes", 0);
		prefsEditor.commit();
		/**
		 * stop angela if there are one running
		 */
		StopAngela();
		
		/**
		 * start angelasvr in normal user priviledge
		 */
		if (dontAskRootOnce == 1) {
			return ExecuteAngelaSvr();
		}

		delayRoot = ExecuteAngelaSvrRoot();
		if (delayRoot == 1 || delayRoot == 5000) {
			prefsEditor.putBoolean("RootAble", true);
			prefsEditor.commit();
		} else {
			return ExecuteAngelaSvr();
    	}
        return delayRoot;
    }
	
    /**
     * Stops angela, then launches the server through the root shell with no non-root fallback; 1
     * or 5000 also sets RootAble, and the root result is returned either way.
     */
    public int StartAngelaSvrRoot() {
    	int delayRoot = 0;
		SharedPreferences prefs_sys = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs_sys.edit();
		
		StopAngela();
		
		delayRoot = ExecuteAngelaSvrRoot();
		if(delayRoot==1 || delayRoot==5000)
		{
			prefsEditor.putBoolean("RootAble", true);
			prefsEditor.commit();
		}
		return delayRoot;
	}
	
	/**
	 * Header-only restart request; false when Connect fails, true only on ServerRes_OK.
	 */
	public boolean ReapplyRules()
	{
		if (!Connect())
			return false;

		try {
			ClientReq request = new ClientReq();
			ServerRes result = null;
			
			request.dataCheckSum = 0;
			request.dataReqCount = 1;
			request.dataReqNumber = 0;
			request.dbDataVersion = AngelaDefine.dataversion;
			request.magic = AngelaDefine.ANGELA_NET_MAGIC;
			request.reqType = AngelaDefine.ClientReq_Restart_Filter;
			
			request.dataLen = 0;

			int ret = SendReq(request);
	    	// SendReq yields -1 only when no output stream exists.
	    	if (ret == -1)
	    		return false;
			
		    result = new ServerRes();
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return false;
	    	if (result.resType == AngelaDefine.ServerRes_OK)
	    		return true;

		} finally {
			Close();
		}
		
		return false;
	}
	
    /**
     * Writes a whole SysSetting to the server as one UPDATE statement. Returns -1 when Connect
     * fails, any negative send or receive code, a specific error code, or the final reply type
     * when it is not ServerRes_OK_DB_Modify. On success the cached dataversion takes the server's
     * new version.
     */
    public int UpdateSysSetting(AngelaDefine.SysSetting _new)
    {
		if (!Connect())
			return -1;

		try {
			ClientReq request = new ClientReq();
			needRestart = true;
	
			request.dataCheckSum = 0;
			request.dataReqCount = 1;
			request.dataReqNumber = 0;
			request.dbDataVersion = AngelaDefine.dataversion;
			request.magic = AngelaDefine.ANGELA_NET_MAGIC;
			request.reqType = AngelaDefine.ClientReq_DB_Update;
			
			// The statement has no WHERE clause, so it applies to every syssetting row. Text
			// fields go through sqlEscape, while netsetting and imagesetting are quoted without
			// escaping.
			String query = "update syssetting set ";
			query += "username = '" + sqlEscape(_new.username) + "',";
			query += "psw = '" + sqlEscape(_new.psw) + "',";
			query += "netsetting = '" + _new.netsetting + "',";
			query += "imagesetting = '" + _new.imagesetting + "',";
			query += "filtersetting = " + _new.filtersetting + ",";
			query += "pkgsetting = " + _new.pkgsetting + ",";
			query += "usepsw = " + _new.usePsw + ",";
			query += "useappsetting = " + _new.useAppSetting + ",";
			query += "usegooddomain = " + _new.useGoodDomain + ",";
			query += "useuserbadurl = " + _new.useUserBadUrl + ",";
			query += "usesysbadurl = " + _new.useSysBadUrl + ",";
			query += "useuserbadword = " + _new.useUserBadWord + ",";
			query += "usesysbadword = " + _new.useSysBadWord + ",";
			query += "useadblock = " + _new.useAdblock + ",";
			query += "usemalware = " + _new.useMalware + ",";
			query += "hideappicon = " + _new.hideAppIcon + ",";
			query += "uninstallprotect = " + _new.uninstallProtect + ",";
			query += "newappsetting = " + _new.newappsetting + ",";
			query += "gateway = '" + sqlEscape(_new.gateway) +"',";
			query += "usebadhttpsdomain = " + _new.useBadHttpsDomain + ",";
			query += "freeoptions = " + _new.freeOptions + ";";
			byte[] data = query.getBytes();
			request.dataLen = data.length;
			
			ServerRes result = new ServerRes();
			int ret;
			// Handshake: the header is resent until the server answers ServerRes_OK. A
			// data-changed reply adopts the server's version before resending. Example: local
			// version 5 and server at 7 gives a data-changed reply with 7, then a resend with 7,
			// then OK. Reply types not listed here also lead to a resend.
			do {
				/* Send first, then send value info */
				ret = SendReq(request);
				if (ret < 0)
					return ret;
		        ret = RecvRes(result);
		    	if (ret < 0)
		    		return ret;
		    	
		    	if (result.magic != AngelaDefine.ANGELA_NET_MAGIC)
		    		return AngelaDefine.ServerRes_Error_Magic;
		    	
		    	if (result.resType == AngelaDefine.ServerRes_Error_DB_Busy)
		    		return AngelaDefine.ServerRes_Error_DB_Busy;
		    	if (result.resType == AngelaDefine.ServerRes_Error_Psw)
		    		return AngelaDefine.ServerRes_Error_Psw;
		    	if (result.resType == AngelaDefine.ServerRes_Error_DataLen)
		    		return AngelaDefine.ServerRes_Error_DataLen;
		    	
		    	if (result.resType == AngelaDefine.ServerRes_Error_DB_Data_Changed) {
		    		AngelaDefine.dataversion = result.dbDataVersion;
		    		request.dbDataVersion = result.dbDataVersion;
		    	}
			} while (result.resType != AngelaDefine.ServerRes_OK);
			
			// The statement itself goes only after the OK, and its reply must be
			// ServerRes_OK_DB_Modify.
			ret = SendBytes(data, 0, data.length);
			if (ret < 0)
				return ret;
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return ret;
	    	if(result.resType != AngelaDefine.ServerRes_OK_DB_Modify)
	    		return result.resType;

    		AngelaDefine.dataversion = result.dbDataVersion;
		} finally {
			Close();
		}
    	return AngelaDefine.ServerRes_OK_DB_Modify;
    }
	
    /**
     * Same handshake and return values as UpdateSysSetting, but rewrites the appinfo row whose uid
     * matches app.uid; there is no separate data-length error check here.
     */
    public int UpdateDbAppInfoById(AngelaDefine.AngelaApp app)
    {
		if (!Connect())
			return -1;

		try {
			ClientReq request = new ClientReq();
			needRestart = true;
	
			request.dataCheckSum = 0;
			request.dataReqCount = 1;
			request.dataReqNumber = 0;
			request.dbDataVersion = AngelaDefine.dataversion;
			request.magic = AngelaDefine.ANGELA_NET_MAGIC;
			request.reqType = AngelaDefine.ClientReq_DB_Update;
			
			String table = "appinfo";
			int whereid = app.uid;
			
			String query = "update " + table + " set ";
			query += "pkgname = '" + sqlEscape(app.pkgname) + "',";
			query += "applabel = '" + sqlEscape(app.applabel) + "',";
			query += "uid = '" + app.uid + "',";
			query += "disablewifi = " + app.disableWifi + ",";
			query += "disablecelluar = " + app.disableCelluar + ",";
			query += "disableimage = " + app.disableImage + ",";
			query += "disablepkg = " + app.disablePkg + ",";
			query += "filterSetting = " + app.filterSetting + ",";
			query += "tags = '" + sqlEscape(app.tags) + "',";
			query += "state = '" + sqlEscape(app.state) + "'";
			query += " where uid = " + whereid + ";";
			byte[] data = query.getBytes();
			request.dataLen = data.length;
			
			ServerRes result = new ServerRes();
			int ret;
			do {
				/* Send first, then send value info */
				ret = SendReq(request);
				if (ret < 0)
					return ret;
		        ret = RecvRes(result);
		    	if (ret < 0)
		    		return ret;
		    	
		    	if (result.magic != AngelaDefine.ANGELA_NET_MAGIC)
		    		return AngelaDefine.ServerRes_Error_Magic;
		    	
		    	if (result.resType == AngelaDefine.ServerRes_Error_DB_Busy)
		    		return AngelaDefine.ServerRes_Error_DB_Busy;
		    	if (result.resType == AngelaDefine.ServerRes_Error_Psw)
		    		return AngelaDefine.ServerRes_Error_Psw;
		    	
		    	if (result.resType == AngelaDefine.ServerRes_Error_DB_Data_Changed) {
		    		// Chained assignment: the server's version goes to both the cached dataversion
		    		// and the header being resent.
		    		AngelaDefine.dataversion = request.dbDataVersion = result.dbDataVersion;
		    	}
			} while (result.resType != AngelaDefine.ServerRes_OK);
			
			ret = SendBytes(data, 0, data.length);
			if (ret < 0)
				return ret;
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return ret;
	    	if(result.resType != AngelaDefine.ServerRes_OK_DB_Modify)
	    		return result.resType;

    		AngelaDefine.dataversion = result.dbDataVersion;
		} finally {
			Close();
		}
    	return AngelaDefine.ServerRes_OK_DB_Modify;
    }
    
	/**
	 * Sends this uid as decimal text after the handshake and returns the type of the final reply.
	 * Only magic and password errors end the handshake early; any other non-OK reply resends the
	 * same header. Returns -1 when Connect fails or a header cannot be exchanged.
	 */
	public int ApplyAppFilterRuleByUid(int uid)
	{
		if (!Connect())
			return -1;

		try {
			ClientReq request = new ClientReq();
			ServerRes result = null;
	
			request.dataCheckSum = 0;
			request.dataReqCount = 1;
			request.dataReqNumber = 0;
			request.dbDataVersion = AngelaDefine.dataversion;
			request.magic = AngelaDefine.ANGELA_NET_MAGIC;
			request.reqType = AngelaDefine.ClientReq_Apply_App_Filter_Rule;
		
			String uid_str = Integer.toString(uid);
			byte[] data = uid_str.getBytes();
			request.dataLen = data.length;
			
			int ret;
			do {
				/* Send first, then send value info */
				ret = SendReq(request);
				if (ret < 0)
					return -1;
		        result = new ServerRes();
		        ret = RecvRes(result);
		    	if (ret < 0)
		    		return -1;
		    	
		    	if (result.magic != AngelaDefine.ANGELA_NET_MAGIC)
		    		return AngelaDefine.ServerRes_Error_Magic;
		    	
		    	if (result.resType == AngelaDefine.ServerRes_Error_Psw)
		    		return AngelaDefine.ServerRes_Error_Psw;
			} while (result.resType != AngelaDefine.ServerRes_OK);
			
			ret = SendBytes(data, 0, data.length);
			if (ret < 0)
				return ret;
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return -1;
	    	
	    	return result.resType;
			
		} finally {
			Close();
		}
	}
	
	/**
	 * Inserts one appinfo row over the connection already opened by the caller and leaves it open.
	 * Every value, numbers included, is written as a quoted literal. The handshake, return codes
	 * and version update match UpdateSysSetting, except that send and receive failures give -1.
	 */
	private int InsertDbAppInfo0(AngelaDefine.AngelaApp app) {
		ClientReq request = new ClientReq();
		ServerRes result = null;

		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = AngelaDefine.ANGELA_NET_MAGIC;
		request.reqType = AngelaDefine.ClientReq_DB_Insert;
		
		String query = "insert into appinfo (pkgname,applabel,uid,disablewifi,disablecelluar,disableimage,disablepkg,filterSetting,tags,state) values(";
		query += "'" + sqlEscape(app.pkgname) + "',";
		query += "'" + sqlEscape(app.applabel) + "',";
		query += "'" + app.uid + "',";
		query += "'" + app.disableWifi + "',";
		query += "'" + app.disableCelluar + "',";
		query += "'" + app.disableImage + "',";
		query += "'" + app.disablePkg + "',";
		query += "'" + app.filterSetting + "',";
		query += "'" + sqlEscape(app.tags) + "',";
		query += "'" + sqlEscape(app.state) + "')";
		
		byte[] data = query.getBytes();
		request.dataLen = data.length;
		int ret;
		do {
			/* Send request and value info */
			ret = SendReq(request);
			if (ret < 0)
				return -1;
	        result = new ServerRes();
	        result.magic = 0;	//init as a impossible value
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return -1;
	    	
	    	if (result.magic != AngelaDefine.ANGELA_NET_MAGIC)
	    		return AngelaDefine.ServerRes_Error_Magic;
	    	
	    	if (result.resType == AngelaDefine.ServerRes_Error_DB_Busy)
	    		return AngelaDefine.ServerRes_Error_DB_Busy;
	    	if (result.resType == AngelaDefine.ServerRes_Error_Psw)
	    		return AngelaDefine.ServerRes_Error_Psw;
	    	
	    	if (result.resType == AngelaDefine.ServerRes_Error_DB_Data_Changed) {
	    		AngelaDefine.dataversion = result.dbDataVersion;
	    		request.dbDataVersion = result.dbDataVersion;
	    	}
		} while (result.resType != AngelaDefine.ServerRes_OK);

		ret = SendBytes(data, 0, data.length);
		if (ret < 0)
			return -1;
        ret = RecvRes(result);
    	if (ret < 0)
    		return -1;
    	if(result.resType != AngelaDefine.ServerRes_OK_DB_Modify)
    		return result.resType;

    	AngelaDefine.dataversion = result.dbDataVersion;

		return AngelaDefine.ServerRes_OK_DB_Modify;
	}
	
	/**
	 * Reads the appinfo row for theUid into app over the caller's open connection. After the
	 * handshake the server streams one header per column, each followed by dataLen payload bytes.
	 * A data-changed reply mid-stream restarts the whole request with the new version. Returns the
	 * last header's type, ServerRes_DB_Query_Accomplished if the stream ends early, or -1 on
	 * failure. Fields of app not sent stay as they were.
	 */
	private int QueryDbAppInfoByUid0(AngelaDefine.AngelaApp app, int theUid) {
		ClientReq request = new ClientReq();
		ServerRes result = new ServerRes();

		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = AngelaDefine.ANGELA_NET_MAGIC;
		request.reqType = AngelaDefine.ClientReq_DB_Query;
		
		String query = "select * from appinfo";
		{
			String where_str = " where uid = '" + theUid + "'";
			query += where_str;
		}
		
		byte[] data = query.getBytes();
		request.dataLen = data.length;
		int ret = 0;
		/* Send request then send value info, start over when the db version changes */
		while (SendReq(request) >= 0) {
	        ret = RecvRes(result);
	    	if (ret < 0)
	    		return -1;
	    	if (result.magic != AngelaDefine.ANGELA_NET_MAGIC) return AngelaDefine.ServerRes_Error_Magic;
	    	if (result.resType == AngelaDefine.ServerRes_Error_Psw)
	    		return AngelaDefine.ServerRes_Error_Psw;
	    	
	    	if (result.resType == AngelaDefine.ServerRes_Error_DB_Data_Changed) {
	    		AngelaDefine.dataversion = request.dbDataVersion = result.dbDataVersion;
	    	} else if (result.resType == AngelaDefine.ServerRes_Error_DB_Busy) {
	    		return AngelaDefine.ServerRes_Error_DB_Busy;
	    	}
	    	if (result.resType != AngelaDefine.ServerRes_OK)
	    		continue;

			ret = SendBytes(data, 0, data.length);
			if (ret < 0)
				return ret;
			
			boolean hasNext = false;
			while (true) {
		        ret = RecvRes(result);
		    	if (ret < 0)
		    		return -1;
		    	if(result.resType == AngelaDefine.ServerRes_DB_Query_Accomplished)
		    		return AngelaDefine.ServerRes_DB_Query_Accomplished;
		    	
		    	if(result.resType == AngelaDefine.ServerRes_Error_DB_Data_Changed) {
		    		AngelaDefine.dataversion = request.dbDataVersion = result.dbDataVersion;
		    		hasNext = true;
		    		break;
		    	}
		    	if(result.resType == AngelaDefine.ServerRes_Error_Psw)
		    		return AngelaDefine.ServerRes_Error_Psw;
		    	if(result.resType != AngelaDefine.ServerRes_OK_DB_Query)
		    		return result.resType;
		    	
				// The buffer size comes from the reply header; RecvBytes reads until it is full,
				// and its return value is not checked.
				byte[] dataBytes = new byte[result.dataLen];
				RecvBytes(dataBytes, 0, result.dataLen);

				// dataResNumber selects the column, from 1 (id) to 11 (state); other numbers are
				// ignored. Integer.parseInt throws NumberFormatException on non-numeric text,
				// which getApps catches and turns into null.
				switch(result.dataResNumber) {
					case 1:
		    			app.id = Integer.parseInt(new String(dataBytes));
						break;
					case 2:
		    			app.pkgname = new String(dataBytes);
						break;
					case 3:
		    			app.applabel = new String(dataBytes);
						break;
					case 4:
		    			app.uid = Integer.parseInt(new String(dataBytes));
						break;
					case 5:
						app.disableWifi = Integer.parseInt(new String(dataBytes));
						break;
					case 6:
						app.disableCelluar = Integer.parseInt(new String(dataBytes));
						break;
					case 7:
						app.disableImage = Integer.parseInt(new String(dataBytes));
						break;
					case 8:
						app.disablePkg = Integer.parseInt(new String(dataBytes));
						break;
					case 9:
						app.filterSetting = Integer.parseInt(new String(dataBytes));
						break;
					case 10:
						app.tags = new String(dataBytes);
						break;
					case 11:
						app.state = new String(dataBytes);
						break;
				}

		    	// Stops after the column whose number reaches dataResCount. Example: with count
		    	// 11, the header numbered 11 ends the loop.
		    	if(result.resType == AngelaDefine.ServerRes_DB_Query_Accomplished || result.dataResNumber >= result.dataResCount)
		    		break;
			}
			
			// One more header follows the last column and supplies the value returned below.
			if(result.resType != AngelaDefine.ServerRes_DB_Query_Accomplished) {
		        ret = RecvRes(result);
		    	if (ret < 0)
		    		return -1;
			}
			if(!hasNext)
				return result.resType;
		}
		
		return -1;
	}
	
	/**
	 * Loads the syssetting row whose username is admin into setting over its own connection,
	 * closed in finally. Columns arrive as in QueryDbAppInfoByUid0 and map by number from 1
	 * (username) to 21 (freeOptions). Any exception, including a parse failure, returns -1.
	 */
	public int QueryDbSysSetting(AngelaDefine.SysSetting setting)
	{
		if (!Connect()) {
			return -1;
		}
	
		ClientReq request = new ClientReq();
		ServerRes result = null;
		
		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = AngelaDefine.ANGELA_NET_MAGIC;
		request.reqType = AngelaDefine.ClientReq_DB_Query;
		
		String query = "select * from syssetting";
		{
			String where_str = " where username = 'admin'";
			query += where_str;
		}
		
		byte[] data = query.getBytes();
		request.dataLen = data.length;
		
		try {
			int ret = 0;
			do {
				/* Send request then send value info */
				ret = SendReq(request);
				if (ret < 0)
					return -1;
		        result = new ServerRes();
		        ret = RecvRes(result);
		    	if (ret < 0)
		    		return -1;
		    	if (result.magic != AngelaDefine.ANGELA_NET_MAGIC) return AngelaDefine.ServerRes_Error_Magic;
		    	
		    	// A reply can carry the right magic in its header and still report a magic error
		    	// as its type.
		    	if (result.resType == AngelaDefine.ServerRes_Error_Magic) {
		    		return AngelaDefine.ServerRes_Error_Magic;
		    	}
		    	if (result.resType == AngelaDefine.ServerRes_Error_Psw) {
		    		return AngelaDefine.ServerRes_Error_Psw;
		    	}
		    	// After a data change the header is resent with the new version; a busy database
		    	// ends the call.
		    	if (result.resType == AngelaDefine.ServerRes_Error_DB_Data_Changed) {
		    		AngelaDefine.dataversion = request.dbDataVersion = result.dbDataVersion;
		    	} else if (result.resType == AngelaDefine.ServerRes_Error_DB_Busy) {
		    		return AngelaDefine.ServerRes_Error_DB_Busy;
		    	}
			} while (result.resType != AngelaDefine.ServerRes_OK);

			ret = SendBytes(data, 0, data.length);
			if (ret < 0)
				return ret;
	    	
	    	while(true) {
		        ret = RecvRes(result);
		    	if (ret < 0)
		    		return ret;
		    	if(result.resType==AngelaDefine.ServerRes_DB_Query_Accomplished) {
		    		return AngelaDefine.ServerRes_DB_Query_Accomplished;
		    	}
		    	if(result.resType==AngelaDefine.ServerRes_Error_Psw) {
		    		return AngelaDefine.ServerRes_Error_Psw;
		    	}
		    	if(result.resType != AngelaDefine.ServerRes_OK_DB_Query)
		    		return result.resType;
		    	
				byte[] dataBytes = new byte[result.dataLen];
				RecvBytes(dataBytes, 0, result.dataLen);

				switch(result.dataResNumber) {
					case 1:
				    	setting.username = new String(dataBytes);
						break;
					case 2:
						setting.psw = new String(dataBytes);
						break;
					case 3:
						setting.netsetting = Integer.parseInt(new String(dataBytes));
						break;
					case 4:
						setting.imagesetting = Integer.parseInt(new String(dataBytes));
						break;
					case 5:
						setting.filtersetting = Integer.parseInt(new String(dataBytes));
						break;
					case 6:
						setting.pkgsetting = Integer.parseInt(new String(dataBytes));
						break;
					case 7:
						setting.usePsw = Integer.parseInt(new String(dataBytes));
						break;
					case 8:
						setting.useAppSetting = Integer.parseInt(new String(dataBytes));
						break;
					case 9:
						setting.useGoodDomain = Integer.parseInt(new String(dataBytes));
						break;
					case 10:
						setting.useUserBadUrl = Integer.parseInt(new String(dataBytes));
						break;
					case 11:
						setting.useSysBadUrl = Integer.parseInt(new String(dataBytes));
						break;
					case 12:
						setting.useUserBadWord = Integer.parseInt(new String(dataBytes));
						break;
					case 13:
						setting.useSysBadWord = Integer.parseInt(new String(dataBytes));
						break;
					case 14:
						setting.hideAppIcon = Integer.parseInt(new String(dataBytes));
						break;
					case 15:
						setting.uninstallProtect = Integer.parseInt(new String(dataBytes));
						break;
					case 16:
						setting.gateway = new String(dataBytes);
						break;
					case 17:
						setting.newappsetting = Integer.parseInt(new String(dataBytes));
						break;
					case 18:
						setting.useAdblock = Integer.parseInt(new String(dataBytes));
						break;
					case 19:
						setting.useMalware = Integer.parseInt(new String(dataBytes));
						break;
					case 20:
						setting.useBadHttpsDomain = Integer.parseInt(new String(dataBytes));
						break;
					case 21:
						setting.freeOptions = Integer.parseInt(new String(dataBytes));
						break;
				}
		    	
		    	// Keep reading columns until the header numbered dataResCount; then one trailing
		    	// header decides the return value.
		    	if (result.resType != AngelaDefine.ServerRes_DB_Query_Accomplished && result.dataResNumber < result.dataResCount)
		    		continue;
		    	
		    	if(result.resType != AngelaDefine.ServerRes_DB_Query_Accomplished) {
			    	ret = RecvRes(result);
			    	if (ret < 0)
			    		return ret;
		    	}
		    	return result.resType;
	    	}
		} catch (Exception e) {
			return -1;
		} finally {
			Close();
		}
	}
	
	/**
	 * Header-only reinstall request resent until the server answers OK; false on connect, send or
	 * receive failure, a bad magic or a password error, otherwise true.
	 */
	public boolean ReinstallAngela()
	{
		if (!Connect()) {
			return false;
		}

		ClientReq request = new ClientReq();
		ServerRes result = null;

		request.dataCheckSum = 0;
		request.dataReqCount = 1;
		request.dataReqNumber = 0;
		request.dbDataVersion = AngelaDefine.dataversion;
		request.magic = AngelaDefine.ANGELA_NET_MAGIC;
		request.reqType = AngelaDefine.ClientReq_DB_Reinstall;
		
		request.dataLen = 0;
		
		try {
			int ret = 0;
			do {
				/* Send request then send value info */
				ret = SendReq(request);
				if (ret < 0)
					return false;
		        result = new ServerRes();
		        ret = RecvRes(result);
		    	if (ret < 0)
		    		return false;
		    	if (result.magic != AngelaDefine.ANGELA_NET_MAGIC) return false;
		    	
		    	if (result.resType == AngelaDefine.ServerRes_Error_Psw) {
		    		return false;
		    	}
			} while (result.resType != AngelaDefine.ServerRes_OK);
		} finally {
			Close();
		}

		return true;
	}
    
    /**
     * Writes the request header as seven big-endian ints in fixed order: magic, reqType,
     * dbDataVersion, dataLen, dataReqNumber, dataReqCount, dataCheckSum, 28 bytes in all, flushed
     * together. psw is not sent. Returns -1 only when there is no connection; a write error is
     * logged and 0 is still returned, so the RecvRes that follows is where a broken link shows.
     */
    private int SendReq(ClientReq request)
    {
		if (out == null) {
			Log.e("Angela2.0", "RecvRes : Connect Error");
			return -1;
		}
		
		try { 
		    out.write(int2bytes(request.magic, 4),0,4);
		    out.write(int2bytes(request.reqType, 4));
		    out.write(int2bytes(request.dbDataVersion, 4));
		    out.write(int2bytes(request.dataLen, 4));
		    out.write(int2bytes(request.dataReqNumber, 4));
		    out.write(int2bytes(request.dataReqCount, 4));
		    out.write(int2bytes(request.dataCheckSum, 4));
		    
		    out.flush();
		} catch (IOException e) {
			System.out.println("Exception:"+e);
			Log.e("Angela2.0","SendReq : Write Error");
		}
		
		return 0;
    }

    /**
     * Fills result from the next 28 bytes of the shared input stream; 0 on success, -1 with no
     * connection or on any read error. Fields are set one by one, so a failure partway leaves the
     * later fields holding values from an earlier reply. DataInputStream keeps no buffer of its
     * own, so wrapping the stream anew on each call loses no bytes.
     */
    private int RecvRes(ServerRes result)
    {
    	byte[] tmpBytes;
		if (in == null) {
			Log.e("Angela2.0", "RecvRes : Connect Error");
			return -1;
		}
		
		try {
			tmpBytes = new byte[4];
			DataInputStream din = new DataInputStream(in);
			// The response header mirrors the request: seven big-endian ints read in the same
			// order, with resType, dataResNumber and dataResCount in the request's slots. A
			// reply cut short ends in an EOFException.
			din.readFully(tmpBytes,0,4);
			result.magic = bytes2int(tmpBytes);
			din.readFully(tmpBytes,0,4);
			result.resType = bytes2int(tmpBytes);
			din.readFully(tmpBytes,0,4);
			result.dbDataVersion = bytes2int(tmpBytes);
			din.readFully(tmpBytes,0,4);
			result.dataLen = bytes2int(tmpBytes);
			din.readFully(tmpBytes,0,4);
			result.dataResNumber = bytes2int(tmpBytes);
			din.readFully(tmpBytes,0,4);
			result.dataResCount = bytes2int(tmpBytes);
			din.readFully(tmpBytes,0,4);
			result.dataCheckSum = bytes2int(tmpBytes);
		} catch (IOException e) {
			Log.e("Angela2.0","RecvRes : Read Error");
			System.out.println("RecvRes() Exception:"+e);
			return -1;
		} 
		
		return 0;
    }
    
    /**
     * Writes and flushes a payload; -1 with no connection or on an I/O error (which also closes
     * the connection), -2 when offset and len fall outside data.
     */
    private int SendBytes(byte[] data, int offset, int len)
    {
		if(out == null) return -1;
		
		try {
			out.write(data, offset, len);
			out.flush();
		} catch (IOException e) {
			Close();
			System.out.println("Exception:"+e);
			return -1;
		} catch (IndexOutOfBoundsException e) {
			System.out.println("Exception:"+e);
			return -2;
		}
		
		return 0;
    }
    
    /**
     * Repeats read until len bytes are in data, since one read may return fewer. Example: for len
     * 10, reads of 6 and 4 return 10. -1 means no connection or end of stream, -2 an I/O error
     * (connection closed), -3 a bad range.
     */
    private int RecvBytes(byte[] data, int offset, int len)
    {
    	int bytesread = 0;
    	int result = 0;
    	
		if(in == null) return -1;
		
		while(bytesread < len) {
			try {
				result = in.read(data,offset + bytesread,len - bytesread);
			} catch (IOException e) {
				Close();
				System.out.println("Exception:"+e);
				return -2;
			} catch (IndexOutOfBoundsException e) {
				System.out.println("Exception:"+e);
				return -3;
			}
			if (result == -1) {
				return -1;
			}
			bytesread = bytesread + result;
		}
		
		return bytesread;
    }
    
	/**
	 * Reply header in wire order; dataResNumber and dataResCount number the column carried by this
	 * header and the total number of columns.
	 */
	private static class ServerRes {
		int magic;
		int resType;
		int dbDataVersion;
		int dataLen;
	    int dataResNumber;        //which arg
	    int dataResCount;        //how many data to send
	    int dataCheckSum;
	}

	/**
	 * Request header in wire order; SendReq writes every field except psw.
	 */
	private static class ClientReq {
		int magic;
	    int reqType;
	    int dbDataVersion;
	    int dataLen;
	    int dataReqNumber;        //which arg
	    int dataReqCount;        //how many data to send
	    int dataCheckSum;
	    String psw;
	};

    public static void applicationRemoved(Context context, int uid) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_ANGELA_APPLABELS_CACHE, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        ApplicationInfo app = new ApplicationInfo();
        try {
                editor.remove("cache.label." + app.packageName);
                editor.commit();
        } catch (Exception e) {
            System.out.println("Exception:"+e);
        }
    }

    /**
     * Reads appcfg.txt from the files directory, one trimmed non-blank line per entry in the form
     * name or name/setting. The setting falls back to deffilterSetting when it is absent, not a
     * number, or the line has more than one slash. Examples: com.foo/0 gives setting 0, com.foo/x
     * and a/b/c keep the default (the latter with name a). Returns null when the file is missing
     * or holds no entries.
     */
    private AppConfig[] loadAppConfig(int deffilterSetting)
    {
    	AppConfig res[] = null;
    	List<AppConfig> list = new ArrayList<AppConfig>();
    	
    	File dataDir = getFilesDir();
    	BufferedReader fp = null;
        try {
        	FileInputStream in = new FileInputStream(dataDir + "/appcfg.txt");
        	fp = new BufferedReader(new InputStreamReader(in));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        if (fp != null) {
	    	try {
				while (true) {
					String data = fp.readLine();
		            if (data == null)
		            	break;
		            data = data.trim();
		            if (data.length() == 0)
		            	continue;
		            AppConfig tmp = new AppConfig();
	                System.out.println(data);
	                String args[] = data.split("/");
	                tmp.filterSetting = deffilterSetting;
	                if (args.length == 2) {
	                	try {
	                		tmp.filterSetting = Integer.parseInt(args[1]);
	                	} catch(Exception e) {
	                		tmp.filterSetting = deffilterSetting;
	                	}
	                }
	                tmp.pkgname = args[0];
	                list.add(tmp);
		        }
				// The finally block closes the reader again; a second close on a BufferedReader
				// has no effect.
				fp.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
		    	try {
					fp.close();
				} catch (IOException e) {
				}
			}
        }
        
        if (list.size() == 0)
        	return null;
        /** convert to array */
        res = list.toArray(new AppConfig[list.size()]);
    	
        return res;    	
    }

	/**
	 * Builds the three advanced-option entries, all unchecked, on first use and caches them in
	 * advcfgs. The post-increment on name means each desc line uses i-1 to reach the same entry.
	 */
	public AngelaDefine.AdvCfg[] getAdvCfgs() {
        /* if cached, return it */
        if (advcfgs != null) {
                return advcfgs;
        }
        int i = 0;
        advcfgs = new AngelaDefine.AdvCfg[3];
        advcfgs[i] = new AngelaDefine.AdvCfg();
        advcfgs[i].checked = false;
        advcfgs[i++].name = "不再申请ROOT权限";
        advcfgs[i-1].desc = "适用于定制系统、已在ROOT管理器中设置允许、放弃ROOT等情况";
        advcfgs[i] = new AngelaDefine.AdvCfg( );
        advcfgs[i].checked = false;
        advcfgs[i++].name = "禁用新增APP";
        advcfgs[i-1].desc = " ";

        advcfgs[i] = new AngelaDefine.AdvCfg( );
        advcfgs[i].checked = false;
        advcfgs[i++].name = "禁止新增APP访问网络";
        advcfgs[i-1].desc = " ";
        return advcfgs;
	}
	/**
	 * 1 for any package never written to these preferences.
	 */
	public int getAppCfg(String pkgname) {
		return prefs_appcfg.getInt(pkgname, 1);
	}
    /**
     * Builds and caches the list of apps that can be filtered, one entry per uid. Installed
     * packages are read from PackageManager, appcfg.txt supplies defaults for new uids, and each
     * uid's row on the server is fetched, or inserted when missing, over one connection closed in
     * finally. A VPN entry is appended when that uid exists. Returns the cached array if present,
     * and null on connect failure, a query result of -1 or any exception.
     */
    public AngelaDefine.AngelaApp[] getApps() {
            if (applications != null) {
                    return applications;
            }

            try {
            	SharedPreferences.Editor prefsEditor = null;
            	AppConfig app_cfg_tmp[] = loadAppConfig(2);
            	
        		// The private query and insert helpers below reuse this connection rather than
        		// opening their own.
        		if (Connect() == false) {
        			Log.e("Angela2.0", "Connect error");
        			return null;
        		}
        		
            	prefsEditor = prefs_appcfg.edit();                
                
                /* get application labels cache */
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME_ANGELA_APPLABELS_CACHE, MODE_PRIVATE);
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> installed =
                        pm.getInstalledApplications(0);
                HashMap<Integer, AngelaDefine.AngelaApp> apps = new HashMap<Integer, AngelaDefine.AngelaApp>();

                boolean dirty = false;
                SharedPreferences.Editor editor = prefs.edit();
                for (ApplicationInfo app : installed) {
                	
                	if(app.packageName != null) Log.i("Angela2.0", app.packageName);
                	
                        /**
                         * if it's our package, donot include
                         */
                        if (app.packageName.contains("com.weldavia."))
                        	continue;
                        
                        AngelaDefine.AngelaApp data = apps.get(app.uid);
                        // Only the first package seen for a uid must hold INTERNET; later packages
                        // sharing that uid join it without the check.
                        if (data == null) {
                                /* no INTERNET, don't bother */
                                if (pm.checkPermission(Manifest.permission.INTERNET,
                                        app.packageName) != PackageManager.PERMISSION_GRANTED) {
                                        continue;
                                }
                        }

                        /* get label */
                        String label;
                        String key = "cache.label." + app.packageName;

                        label = prefs.getString(key, "");
                        boolean isNew = false;
                        // An empty cached label marks a package not seen before: its label is
                        // fetched, cached, and the entry is flagged as first seen.
                        if (label.length() == 0) {
                                isNew = true;
                                label = pm.getApplicationLabel(app).toString();
                                editor.putString(key, label);
                                dirty = true;
                        }

                        if (data == null) {
                            data = new AngelaDefine.AngelaApp();
                            data.uid = app.uid;
                            data.names = new String[] {label};
                            data.pkgname = app.packageName;
                            data.applabel = label;
                            data.appinfo = app;
                            data.disableImage = 0;
                            data.disableWifi = 0;
                            // A disabled package starts with disablePkg 1.
                            data.disablePkg = app.enabled ? 0 : 1;
                            data.filterSetting = AngelaDefine.FilterSetting_HTTP;
                            {
                                Log.w("Angela2.0 new app ", data.pkgname + " : " + data.disablePkg);
                                for (int i=0; app_cfg_tmp != null && i<app_cfg_tmp.length; i++) {
                                	// An entry starting with a bar must equal the package name
                                	// after the bar; any other entry matches as a substring.
                                	// Example: |com.a matches only com.a, while com.a also matches
                                	// com.a.b. Later matching entries overwrite earlier ones.
                                	if ((app_cfg_tmp[i].pkgname.subSequence(0, 1).equals("|") && app_cfg_tmp[i].pkgname.substring(1).equals(app.packageName))
                                			|| app.packageName.contains(app_cfg_tmp[i].pkgname)) {
                                		data.filterSetting = app_cfg_tmp[i].filterSetting;
                                		if ((app_cfg_tmp[i].filterSetting & AngelaDefine.FilterSetting_DISALBE_NET) != 0)
                                			data.disableWifi = 1;
                                		if ((app_cfg_tmp[i].filterSetting & AngelaDefine.FilterSetting_DISABLE_IMG) != 0)
                                			data.disableImage = 1;
                                		/**
                                		 * dis-allow internet for the apps listed in appcfg file
                                		 */
                                		if (app_cfg_tmp[i].filterSetting == 0) {
                                			prefsEditor.putInt(app_cfg_tmp[i].pkgname, 0);
                                			prefsEditor.commit();
                                		}
                                	}
                                }
                            }
                            apps.put(app.uid, data);
                            
                        } else {
                            // A package sharing a known uid only adds its label to that entry's
                            // names.
                            String[] newNames = new String[data.names.length + 1];
                            System.arraycopy(data.names, 0, newNames, 0, data.names.length);
                            newNames[data.names.length] = label;
                            data.names = newNames;
                        }

                            /* save into database */
                            AngelaDefine.AngelaApp dbData = new AngelaDefine.AngelaApp();
                            // uid 0 marks "no row found": the query fills uid only from column 4,
                            // and a uid still at 0 afterwards triggers an insert.
                            dbData.uid = 0;
                            int ret1;
                            // This loop ends on 1, 3 or 4, and getApps gives null on -1 (no
                            // connection or no answer). -1000 reconnects after 50 ms, and every
                            // other result reconnects after 20 ms.
                            while (true) {
                            	ret1 = QueryDbAppInfoByUid0(dbData,data.uid);
                            	
                            	Log.e("Angela2.0","query db returns : " + ret1);
                            	if(ret1 == AngelaDefine.ServerRes_Error_DB_Busy)
                            	{
                            		Close();
                            		/**
                            		 * give angela some time to finish things, wakeup after a while
                            		 */
                            		Utils.AngelaSleep(50);
                            		Connect();
                            		continue;
                            	}
                            	if(ret1 == AngelaDefine.ServerRes_OK || ret1 == AngelaDefine.ServerRes_OK_DB_Query || ret1 == AngelaDefine.ServerRes_DB_Query_Accomplished)
                            		break;
                            	if(ret1 == -1)
                            		return null;
                            	/**
                            	 * re-connect and try again
                            	 */
                            	Close();
                            	Utils.AngelaSleep(20);
                            	Connect();
                            }
                            // A negative insert result reconnects and tries the insert once more.
                            if (ret1 != -1 && dbData.uid == 0) {
                                Log.w("Angela2.0 insert new app ", data.pkgname + " : " + data.disablePkg);
                                ret1 = InsertDbAppInfo0(data);
                                if (ret1 < 0) {
                                	Log.e("Angela2.0","insert db returns : " + ret1);
                               		Close();
                               		Connect();
                                	ret1 = InsertDbAppInfo0(data);
                                }
                            } else if (ret1 == AngelaDefine.ServerRes_DB_Query_Accomplished) {
                                data.id = dbData.id;
                                data.disableWifi = dbData.disableWifi;
                                data.disableCelluar = dbData.disableCelluar;
                                data.disableImage = dbData.disableImage;
                                data.filterSetting = dbData.filterSetting;
                                Log.w("Angela2.0 found new app ", data.pkgname + " : " + data.disablePkg);
                            }
                            data.firstseem = isNew;
                }

                if (dirty)
                        editor.commit();
                
        		// Entries are only added for a uid that resolves (not -1) and is not already used
        		// by an installed app.
        		int vpnuid = android.os.Process.getUidForName("vpn");
        		
        		AngelaDefine.AngelaApp[] others = new AngelaDefine.AngelaApp[] {
        				new AngelaDefine.AngelaApp(vpnuid, "VPN networking", 0),
        		};
        		
        		for (int i = 0; i < others.length; i ++) {
        			AngelaDefine.AngelaApp tmpdata = others[i];
        			if (tmpdata.uid != -1 && !apps.containsKey(tmpdata.uid)) {
        				if (tmpdata.names == null) {
        					tmpdata.names = new String[] {" "};
        				}
        				if (tmpdata.pkgname == null) {
        					tmpdata.pkgname = " ";
        				}
        				if (tmpdata.applabel == null) {
        					tmpdata.applabel = " ";
        				}
        				tmpdata.disableImage = 0;
        				tmpdata.disableWifi = 0;
        				tmpdata.filterSetting = AngelaDefine.FilterSetting_HTTP;
        				
        				apps.put(tmpdata.uid, tmpdata);
        			}
        		}

                /* store in cache */
                applications = apps.values().toArray(
                        new AngelaDefine.AngelaApp[apps.size()]);

                return applications;
                
            } catch (Exception e) {
                Log.e("Angela2.0", "Error: ", e);
                return null;
            } finally {
            	Close();
            }
        }
    
	/**
	 * Disables the SplashScreen component of this package; DONT_KILL_APP keeps the running process
	 * alive. ShowIcon returns it to its manifest default.
	 */
	public static void HideIcon(Context context) {
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName("com.weldavia.android", "com.weldavia.android.SplashScreen"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
	public static void ShowIcon(Context context) {
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName("com.weldavia.android", "com.weldavia.android.SplashScreen"),
				PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}
	
	/**
	 * Returns the Starer component to its manifest default state.
	 */
	public static void EnableStart(Context context) {
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName("com.weldavia.android", "com.weldavia.android.Starer"),
				PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	}
	
    /**
     * Overwrites report.txt in the external files directory with a single byte of value 1; false
     * only when the file cannot be opened.
     */
    public boolean CleanSystemStateFromExternalPath() {
    	OutputStream os;
    	File report = new File(getExternalFilesDir(null), "report.txt");
		try {
			os = new FileOutputStream(report);
			os.write(1);
			os.close();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
    }
    
    /**
     * Copies the output of ls -l on the files directory into report.txt, each line ending in CRLF.
     * The process is waited for before its output is read. Returns false only when the report file
     * cannot be opened.
     */
    public boolean SaveSystemStateIntoExternalPath() {
    	Process execute = null;
    	OutputStream os;
    	File report = new File(getExternalFilesDir(null), "report.txt");
		try {
			os = new FileOutputStream(report);
		} catch (FileNotFoundException e) {
			return false;
		}
    	BufferedReader fp = null;
    	String dataDir = getFilesDir().toString();

			String data = null;
			try {
				execute = Runtime.getRuntime().exec("ls -l " + dataDir);
	            try {
					execute.waitFor();
					fp = new BufferedReader(new InputStreamReader(execute.getInputStream()));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	            if (fp != null) {
	            	while ( (data = fp.readLine()) != null) {
	            		os.write( (data + "\r\n").getBytes());
	            	}
		            fp.close();
	            }
	            
	        } catch (IOException ex) {
	        }
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        
    	
		return true;
    }
    
    /**
     * The first ps line containing /angelasvr decides: 1 if that line also contains root anywhere,
     * -1 if not; 0 when no line matches or an error occurs.
     */
    public static int isAngelaSvrRunAsRoot() {
    	Process execute = null;
    	BufferedReader fp = null; 
    	try {
        	execute = Runtime.getRuntime().exec("ps");
            try {
				execute.waitFor();
				fp = new BufferedReader(new InputStreamReader(execute.getInputStream()));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            String data = null;
            while ( (data = fp.readLine()) != null ) {
            	if(data.contains("/angelasvr")) {
            		fp.close();
            		if(data.contains("root"))
            			return 1;
            		else
            			return -1;
            	}
            }
            fp.close();
            return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return 0;
    }
    
    /**
     * True as soon as any ps line contains processname; both branches return true, and the root
     * test does not change the result.
     */
    public static boolean isProcessExist(String processname) {
    	Process execute = null;
    	BufferedReader fp = null; 
    	try {
        	execute = Runtime.getRuntime().exec("ps");
            try {
				execute.waitFor();
				fp = new BufferedReader(new InputStreamReader(execute.getInputStream()));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            String data = null;
            while ( (data = fp.readLine()) != null ) {
            	if(data.contains(processname)) {
	        		if(data.contains("root")) {
	            		fp.close();
	        			return true;
	        		} else
	        			return true;
	        	}
	        }
            fp.close();
	        execute.destroy();
	        execute = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (execute != null)
				execute.destroy();
		}
			
		return false;
    }
	
    /**
     * Hands every file in the files directory back to this app's uid through a root shell. False
     * without root or on shell errors; a shell timeout still counts as success.
     */
    private boolean chownAngelaDb()
    {
        File dataDir = getFilesDir();
        if(dontaskRoot == 1) {
        	rootPrivilege = true;
        } else {
        	rootPrivilege = getRootPrivilege();
        }
        if(!rootPrivilege){
            return false;
        }
        PackageInfo pinfo;
        int user = 0;
        try {
                pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                user = pinfo.applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
        		return false;
        }
        
        String chownCmd = "chown " + String.valueOf(user) + ":" + String.valueOf(user)
        		+ " " + dataDir + File.separator + "* ";
        try {
        	RootTools.sendShell(chownCmd, DEFAULT_TIMEOUT);
        } catch (IOException e) {
			e.printStackTrace();
			return false;
        } catch (RootToolsException e) {
			e.printStackTrace();
			return false;
		} catch (TimeoutException e) {
			e.printStackTrace();
			return true;
		}
        
        return true;
    }

    /**
     * Lines containing /angelasvr are skipped because that text also contains /angela; any other
     * line with /angela means the filter process is running.
     */
    public boolean isAngelaProcessExist() {
		Process execute = null;
		BufferedReader fp = null; 
		try {
	    	execute = Runtime.getRuntime().exec("ps");
	        try {
				execute.waitFor();
				fp = new BufferedReader(new InputStreamReader(execute.getInputStream()));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        String data = null;
	        while ( (data = fp.readLine()) != null ) {
	        	if(data.contains("/angelasvr"))
                	continue;
	        	if (data.contains("/angela")) {
	        		return true;
	        	}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (execute != null)
				execute.destroy();
		}
		
		return false;
	}
	
    /**
     * True when a netstat line contains SERVER_IP, a colon and SRVPORT, meaning something is using
     * the control port.
     */
    public boolean isAngelaSvrSocketPortBusy() {
		Process execute = null;
		BufferedReader fp = null; 
		try {
	    	execute = Runtime.getRuntime().exec("netstat");
	        try {
				execute.waitFor();
				fp = new BufferedReader(new InputStreamReader(execute.getInputStream()));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        String data = null;
	        while ( (data = fp.readLine()) != null ) {
        		if(data.contains(AngelaDefine.SERVER_IP + ":" + String.valueOf(AngelaDefine.SRVPORT))) {
        			return true;
	        	}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Starts angelasvr with normal user privilege.
	 */
	public int ExecuteAngelaSvr() {
		// The command is the server binary followed by two arguments, the files directory and the
		// external files directory. Runtime.exec(String) splits the line on whitespace. The
		// process is started and not waited for, so 1 means launched, not running; -1 means exec
		// failed.
		String angelasvrCmd = "";
		String data_dir = getFilesDir().toString();
		String external_dir = null;
		File angelasvr = new File(data_dir + File.separator + angelaServerName);
		angelasvr.setExecutable(true, false);
		
		try {
			external_dir = getApplicationContext().getExternalFilesDir(null).toString();
			angelasvrCmd = data_dir + File.separator + angelaServerName  + " " + data_dir + " " + external_dir;
		}
		catch (NullPointerException e)
		{
			// getExternalFilesDir returns null when external storage is unavailable, and toString
			// then throws; the fixed temp path takes its place.
			angelasvrCmd = data_dir + File.separator + angelaServerName  + " " + data_dir + " " + "/data/local/tmp";
		}
		
		try {
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(angelasvrCmd);
			Log.e(TAG, angelasvrCmd);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
			return -1;
		}
		
		return 1;
	}
	
	/**
	 * Launches the server through a RootTools root shell, then hands the files directory back to
	 * this app's uid as chownAngelaDb does. Returns Error_RootPermisstionExcetion without root or
	 * on a root shell error, Error_IoExcetion on I/O failure, 5000 when the shell times out,
	 * otherwise 1. StartAngelaSvrManually and StartAngelaSvrRoot treat 5000 like success;
	 * StartAngelaSvrAtBootTime does not.
	 */
	public int ExecuteAngelaSvrRoot() {
		if(dontaskRoot == 1) {
			rootPrivilege = true;
		} else {
			rootPrivilege = getRootPrivilege();
		}
		if(rootPrivilege == false) {
			Log.e(TAG, "request root privilege permission failed");
			return AngelaDefine.Error_RootPermisstionExcetion;			
		}
		String angelasvrCmd = "";
		String data_dir = getFilesDir().toString();
		String external_dir = "";
		File angelasvr = new File(data_dir + File.separator + angelaServerName);
		angelasvr.setExecutable(true, false);
		
		try {
			external_dir = getApplicationContext().getExternalFilesDir(null).toString();
			angelasvrCmd = data_dir + File.separator + angelaServerName  + " " + data_dir + " " + external_dir + " ";
		} catch (NullPointerException e) {
			/**
			 * in this case, external_dir is invalid
			 */
			angelasvrCmd = data_dir + File.separator + angelaServerName  + " " + data_dir + " ";
		}
		try {
			RootTools.sendShell(angelasvrCmd, DEFAULT_TIMEOUT);
	        int user = 0;
	        try {
	                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	                user = pinfo.applicationInfo.uid;
	                String chownCmd = "chown " + String.valueOf(user) + ":" + String.valueOf(user)
	        			+ " " + data_dir + File.separator + "* ";
	            	RootTools.sendShell(chownCmd, DEFAULT_TIMEOUT);
	        } catch (PackageManager.NameNotFoundException e) {
	                e.printStackTrace();
	        }			
		} catch (IOException e) {
			e.printStackTrace();
			return AngelaDefine.Error_IoExcetion;
		} catch (RootToolsException e) {
			e.printStackTrace();
			return AngelaDefine.Error_RootPermisstionExcetion;
		} catch (TimeoutException e) {
			e.printStackTrace();
			return 5000;
		}
		
		return 1;
	}
	
	/**
	 * Launches the filter binary as this app's user with the files and external directories as
	 * arguments; the files directory stands in for both when no external directory is available.
	 * Returns 1 in every case, including when exec fails.
	 */
	public int ExecuteAngela() {
		String angelaCmd = "";
		String exdata_dir = "";
		String data_dir = getFilesDir().toString();
		File angela = new File(data_dir + File.separator + angelaName);
		
		angela.setExecutable(true, false);
		try {
			exdata_dir = getApplicationContext().getExternalFilesDir(null).toString();
			angelaCmd = data_dir + File.separator + angelaName  + " " + data_dir + " " + exdata_dir;
		} catch(Exception e) {
			/**
			 * in this case, external_dir is invalid
			 */
			angelaCmd = data_dir + File.separator + angelaName  + " " + data_dir + " " + data_dir;
		}
		
		try {
			Runtime run = Runtime.getRuntime();
			run.exec(angelaCmd);
		} catch (IOException e) {
			 return 1;
		}
		
		return 1;
	}
	
	/**
	 * Root-shell version of ExecuteAngela; the trailing & puts the process in the background so
	 * sendShell does not wait for it. The result of the first isAccessGiven call is not used.
	 * Return codes match ExecuteAngelaSvrRoot.
	 */
	public int ExecuteAngelaRoot() {
		RootTools.isAccessGiven();
		String angelaCmd = "";
		String data_dir = getFilesDir().toString();
		File angela = new File(data_dir + File.separator + angelaName);
		
		angela.setExecutable(true, false);
		String exdata_dir = "";
		try {
			exdata_dir = getApplicationContext().getExternalFilesDir(null).toString();
			angelaCmd = data_dir + File.separator + angelaName  + " " + data_dir + " " + exdata_dir + " & ";
		} catch (Exception e) {
			/**
			 * in this case, external_dir is invalid
			 */
			angelaCmd = data_dir + File.separator + angelaName  + " " + data_dir + " " + data_dir + " & ";
		}
		
		try {
			RootTools.sendShell(angelaCmd, DEFAULT_TIMEOUT);
		} catch (IOException e) {
			e.printStackTrace();
			return AngelaDefine.Error_IoExcetion;
		} catch (RootToolsException e) {
			e.printStackTrace();
			return AngelaDefine.Error_RootPermisstionExcetion;
		} catch (TimeoutException e) {
			e.printStackTrace();
			return 5000;
		}
		
		return 1;
	}
	
    /**
     * This app's own uid from its PackageInfo; -1 only if the package cannot be found.
     */
    int getUid() {
        PackageInfo pinfo;
        int user = 0;

        try {
                pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
                user = pinfo.applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
                return -1;
        }

        return user;
    }
    
	/**
	 * Reports whether the global HTTP proxy points at SERVER_IP. Above API 10 the http.proxyHost
	 * and http.proxyPort system properties are read; on older releases the android.net.Proxy
	 * defaults. With reverse false, PORT_DEFAULT gives 1 and PORT_DEFAULT_NOIMG gives -1; with
	 * reverse true these swap. Any other host, port or missing value gives 0.
	 */
	public static int CheckProxySetting(boolean reverse) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			String proxyAddress = System.getProperty("http.proxyHost", null);
			if (proxyAddress != null) {
				if (0 < proxyAddress.length()) {
					if (proxyAddress.equals(AngelaDefine.SERVER_IP)) {
						String proxyPort = System.getProperty("http.proxyPort", null);
						if (proxyPort != null) {
							if (0 < proxyPort.length()) {
								if (proxyPort.equals(String.valueOf(AngelaDefine.PORT_DEFAULT))) {
									if (reverse == false)
										return 1;
									else
										return -1;
								} else if (proxyPort.equals(String.valueOf(AngelaDefine.PORT_DEFAULT_NOIMG))) {
									if (reverse == true)
										return 1;
									else
										return -1;
								}
							}
						}
					}
				}
			}
		} else {
			String proxyAddress = Proxy.getDefaultHost();
			if (proxyAddress != null) {
				if (0 < proxyAddress.length()) {
					if (proxyAddress.equals(AngelaDefine.SERVER_IP)) {
						int proxyPort = Proxy.getDefaultPort();
						if (proxyPort == AngelaDefine.PORT_DEFAULT) {
							if (reverse == false)
								return 1;
							else
								return -1;
						} else if (proxyPort == AngelaDefine.PORT_DEFAULT_NOIMG) {
							if (reverse == true)
								return 1;
							else
								return -1;
						}
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Reads config.bin as GBK and sets redirectUrl from the first non-blank line containing either
	 * redirect key. The value is the text after as many chars as the key is long, so the key is
	 * expected at the start of the line. A missing file leaves redirectUrl unchanged.
	 */
	public void loadRedirectUrl() {
		File dataDir = getFilesDir();
		BufferedReader fp = null;
        try {
        	FileInputStream in = new FileInputStream(dataDir + "/config.bin");
        	try {
				fp = new BufferedReader(new InputStreamReader(in, "GBK"));
				while (true) {
					String data = fp.readLine();
		            if (data == null)
		            	break;
		            data = data.trim();
		            if (data.length() == 0)
		            	continue;
		            if (data.contains("RedirectUrl_Unused:")) {
		            	redirectUrl = data.substring("RedirectUrl_Unused:".length());
		            	break;
		            } else if (data.contains("RedirectUrl:")) {
		            	redirectUrl = data.substring("RedirectUrl:".length());
		            	break;
		            }
		        }
				fp.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
		    	try {
		    		if (fp != null)
		    			fp.close();
				} catch (IOException e) {
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites config.bin in GBK from sysSetting, one key:0 or key:1 line per option, each ending
	 * in CRLF. URL-rule, adblock and malware lines are 1 only when filtersetting is 1 as well. The
	 * file is replaced on every call, so redirectUrl must already hold the value to keep.
	 */
	void SaveConfig() {
        File dataDir = getFilesDir();
        BufferedWriter fp = null;

    	try {
			File configFile = new File(dataDir + "/config.bin");
			FileOutputStream out = new FileOutputStream(configFile);
			fp = new BufferedWriter(new OutputStreamWriter(out, "GBK"));
			if (sysSetting.filtersetting == 1)
				fp.write("FilterBadWord:1\r\n");
			else
				fp.write("FilterBadWord:0\r\n");
			
			fp.write("FilterVideoAd:0\r\n");
			if (sysSetting.useGoodDomain == 1) {
				fp.write("GoodDomain:1\r\n");
			} else {
				fp.write("GoodDomain:0\r\n");
			}
			if (sysSetting.useBadHttpsDomain == 1) {
				fp.write("BadHttpsDomain:1\r\n");
			} else {
				fp.write("BadHttpsDomain:0\r\n");
			}
			
			if ((sysSetting.freeOptions & AngelaDefine.FreeOption_BlockWeixinVideo) != 0) {
				fp.write("BlockWeiXinVideo:1\r\n");
			} else {
				fp.write("BlockWeiXinVideo:0\r\n");
			}
			if ((sysSetting.freeOptions & AngelaDefine.FreeOption_BlockWeixinTools) != 0) {
				fp.write("BlockWeiXinTools:1\r\n");
			} else {
				fp.write("BlockWeiXinTools:0\r\n");
			}
			if ((sysSetting.freeOptions & AngelaDefine.FreeOption_BlockQQWeb) != 0) {
				fp.write("BlockQQWeb:1\r\n");
			} else {
				fp.write("BlockQQWeb:0\r\n");
			}
			
			if (sysSetting.useSysBadWord == 1) {
				fp.write("DefaultBadWords:1\r\n");
			} else {
				fp.write("DefaultBadWords:0\r\n");
			}
			if (sysSetting.useUserBadWord == 1) {
				fp.write("UserBadWords:1\r\n");
			} else {
				fp.write("UserBadWords:0\r\n");
			}
			if (sysSetting.filtersetting == 1 && sysSetting.useUserBadUrl == 1) {
				fp.write("UserUrlRules:1\r\n");
			} else {
				fp.write("UserUrlRules:0\r\n");
			}
			if (sysSetting.filtersetting == 1 && sysSetting.useSysBadUrl == 1) {
				fp.write("DefaultUrlRules:1\r\n");
			} else {
				fp.write("DefaultUrlRules:0\r\n");
			}
			if (sysSetting.filtersetting == 1 && sysSetting.useAdblock == 1) {
				fp.write("DefaultUrlRules:1\r\n");
			} else {
				fp.write("DefaultUrlRules:0\r\n");
			}

			if (sysSetting.filtersetting == 1 && sysSetting.useMalware == 1) {
				fp.write("FilterVirus:1\r\n");
			} else {
				fp.write("FilterVirus:0\r\n");
			}

			if (sysSetting.imagesetting == 1) {
				fp.write("NoImage:1\r\n");
			} else {
				fp.write("NoImage:0\r\n");
			}

			// The gateway line is written only for 1 to 63 chars; an empty or 64-char gateway is
			// left out.
			if ((sysSetting.gateway != null) 
				 && (sysSetting.gateway.length() > 0)
				 && (sysSetting.gateway.length() < 64)) {
				fp.write("gateway:" + sysSetting.gateway + "\r\n");
			} 
			// Logging defaults to on when the EnableLog preference has never been set.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("EnableLog", true)) {
				fp.write("LogInMemory:1\r\n");
			} else {
				fp.write("LogInMemory:0\r\n");
			}
			fp.write("firsttimerun:0\r\n");
			try {
				// The key depends on the FreeOption_UserRedirectUrl bit; loadRedirectUrl accepts
				// both keys, so the URL survives either way.
				if (redirectUrl != null && redirectUrl.length() > 0) {
					if ((sysSetting.freeOptions & AngelaDefine.FreeOption_UserRedirectUrl) != 0) {
						fp.write("RedirectUrl:");
					} else {
						fp.write("RedirectUrl_Unused:");
					}
					fp.write(redirectUrl);
					fp.write("\r\n");
				}
			} catch (Exception e) {
				Log.w("Angela:", "save user defined redirect url failed!");
			}
			fp.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
	    	try {
	    		if (fp != null)
	    			fp.close();
			} catch (IOException e) {
			}
		}
	}
    
    /**
     * checks that ProxyService is listed as running and has a live process
     */
    public static boolean isServiceRunning(Context context) {
    	// Looks at no more than 100 entries of the running-services list. Example: if ProxyService
    	// is entry 101, the result is false.
    	int tryTimes = 100;
    	boolean ret = false;
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> infos = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo m : infos) {
        	if (m.service.getClassName().equals(ProxyService.class.getCanonicalName())) {
        		if (m.pid > 0) {
        			ret = true;
        			break;
        		}
        	}
        	tryTimes--;
        	if (tryTimes < 1) {
        		break;
        	}
        }
        return ret;
    }

	/**
	 * Checks whether the NAT table already redirects to the port chosen by the global image
	 * setting: PORT_DEFAULT when imagesetting is 0, otherwise PORT_DEFAULT_NOIMG. This is a
	 * substring test on each rule line. False without root or when NetManager cannot start.
	 */
	public boolean checkFilterRules()
	{
		if (dontaskRoot == 1) {
			rootPrivilege = true;
		} else {
			rootPrivilege = getRootPrivilege();
		}
		if (!rootPrivilege) {
			return false;
		}
		NetManager newManager = new NetManager();
		if (!newManager.initNetManager(getApplicationContext())) {
			return false;
		}
		List<String> nat_table = newManager.net_manager_get_nat_table();
		String redir_port = String.valueOf(AngelaDefine.PORT_DEFAULT);
		if (sysSetting.imagesetting == 0) {
			redir_port = String.valueOf(AngelaDefine.PORT_DEFAULT);
		} else {
			redir_port = String.valueOf(AngelaDefine.PORT_DEFAULT_NOIMG);
		}
		
		for (String line : nat_table) {
			if (line.contains(redir_port)) {
				return true;
			}
		}	
		return false;
	}
    
	/**
	 * Clears the NAT table through NetManager. Unlike the other rule methods it ignores
	 * dontaskRoot and relies on the cached rootPrivilege or a fresh RootTools request.
	 */
	public boolean cleanFilterRules() {

		if (rootPrivilege) {
		} else {
			rootPrivilege = getRootPrivilege();
		}
		if (!rootPrivilege) {
			return false;
		}
		
		NetManager newManager = new NetManager();
		if (!newManager.initNetManager(getApplicationContext())) {
			return false;
		}
		newManager.net_manager_clean_nat_table();
		return true;
	}
	
	/**
	 * Rebuilds the NAT redirect rules. With filtering off it returns true and leaves the current
	 * rules untouched. Otherwise it needs root and a working NetManager, clears the table, exempts
	 * this app's uid and the system, root and shell users, adds per-app rules when useAppSetting
	 * is 1, and finally sends every app's HTTP ports to the ports chosen by the global image
	 * setting. Errors for a single app are logged and skipped, so true does not mean every app
	 * rule was applied.
	 */
	public boolean applyFilterRules(AngelaDefine.SysSetting setting, AngelaDefine.AngelaApp[] apps)
	{
		if (setting.filtersetting == 0){
			/**
			 * when filter is disbaled, return immediately
			 */
			return true;
		}

		if (dontaskRoot == 1) {
			rootPrivilege = true;
		} else {
			rootPrivilege = getRootPrivilege();
		}
		
		/**
		 *  without root privilege the rules below cannot be applied
		 */
		if (!rootPrivilege) {
			Log.e(TAG, "request root failed");
			return false;
		}
		NetManager newManager = new NetManager();
		if (!newManager.initNetManager(getApplicationContext())) {
			Log.e(TAG, "init new manager failed");
			return false;
		}
		
		/**
		 * remove all rules first, then always bypass our own app
		 */
		newManager.net_manager_clean_nat_table();
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int user = pinfo.applicationInfo.uid;
			newManager.net_manager_bypass_app(String.valueOf(user));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

    	/**
    	 * system should never be filtered
    	 */
		newManager.net_manager_bypass_app("system");
		newManager.net_manager_bypass_app("root");
		newManager.net_manager_bypass_app("shell");

        if (setting.useAppSetting == 1) {
    	    // Per-app rules are added before the final all-app hook.
    	    for (int i=0; i<apps.length; i++) {
   	        	try {
   		        		AngelaDefine.AngelaApp app = apps[i];
   		        		if (app == null) {
   		        			continue;
   		        		}
   		        		
   		        		/**
   		        		 * this app has Wifi network disabled, block it
   		        		 */
   		        		if (app.disableWifi == 1) {
   		        			// A blocked app gets no other rule.
   		        			newManager.net_manager_block_app(String.valueOf(app.uid));
   		        			continue;
   		        		} 
   		        		
   		        		/** 
   		        		 * app is neither filtered nor image-blocked, bypass it
   		        		 */
   		        		if (app.filterSetting == AngelaDefine.FilterSetting_NONE && app.disableImage == 0) {
   		        			newManager.net_manager_bypass_app(String.valueOf(app.uid));
   		        		}
   		        		/**
   		        		 * unfiltered app with images disabled
   		        		 */
   		        		else if (app.filterSetting == AngelaDefine.FilterSetting_NONE && app.disableImage != 0) {
   		        			newManager.net_manager_hook_app_80_port(String.valueOf(app.uid), AngelaDefine.PORT_DEFAULT_NOIMG_NOFILTER);
   		        			newManager.net_manager_hook_app_8080_port(String.valueOf(app.uid), AngelaDefine.PORT_DEFAULT_WEBCACHE_NOIMG_NOFILTER);
   		        			if (app.filterSetting == AngelaDefine.FilterSetting_AllPort) {
   		        				newManager.net_manager_hook_app_allport(String.valueOf(app.uid), AngelaDefine.PORT_DEFAULT_NOIMG_NOFILTER);
   		        			}
   		        		}
   		        		/**
   		        		 * filtered app with images disabled
   		        		 */
   		        		else if (app.filterSetting != AngelaDefine.FilterSetting_NONE && app.disableImage != 0) {
   		        			// A redirect is added only when the app's image switch differs from
   		        			// the global one. Example: global imagesetting 0 with disableImage 1
   		        			// hooks ports 80 and 8080 to the no-image ports. When both are 1, the
   		        			// final all-app hook already sends it there.
   		        			if (app.disableImage != setting.imagesetting) {
   		        				newManager.net_manager_hook_app_80_port(String.valueOf(app.uid), AngelaDefine.PORT_DEFAULT_NOIMG);
   		        				newManager.net_manager_hook_app_8080_port(String.valueOf(app.uid), AngelaDefine.PORT_DEFAULT_WEBCACHE_NOIMG);
   		        			}
   		                    /**
   		                     * filterSetting 2 hooks all ports
   		                     */
   		                    if (app.filterSetting == AngelaDefine.FilterSetting_AllPort) {
   		                		newManager.net_manager_hook_app_allport(String.valueOf(app.uid), AngelaDefine.PORT_DEFAULT_NOIMG);
   		                    }
   		        		}
   		        		/**
   		        		 * filterSetting 2 with images allowed for the app
   		        		 */
   		        		else if (app.filterSetting != AngelaDefine.FilterSetting_NONE && app.disableImage == 0 && app.filterSetting == AngelaDefine.FilterSetting_AllPort) {
   		        			/**
   		        			 * images disabled globally: hook all ports to the
   		        			 * normal http service port (20158)
   		        			 */
   		        			if (setting.imagesetting != 0) {
   		        				newManager.net_manager_hook_app_allport(String.valueOf(app.uid), AngelaDefine.PORT_DEFAULT);
   		        			}
   		        			/**
   		        			 * images allowed globally: hook all ports to the
   		        			 * image-filter port (20160)
   		        			 */
   		        			else{
   		        				newManager.net_manager_hook_app_allport(String.valueOf(app.uid), AngelaDefine.PORT_DEFAULT_NOIMG);
   		        			}
   		        		}
   	        	} catch (Exception e) {
   	        		Log.e(TAG, e.toString());
   	        	}
    	    }
        }
	    /**
	     * *** DEFAULT MODE GOES HERE ***
	     * if no app is listed in AppSetting, all app will goes default path via:
	     * application -> iptables -> nat( 80 / 8080 port ) -> port 20158/20160 -> application
	     */
	    if(setting.imagesetting == 0) {
	    	// Apps without a per-app rule, and filtered apps that allow images without AllPort,
	    	// take this default path.
	    	newManager.net_manager_hook_all_app_http_port(AngelaDefine.PORT_DEFAULT, AngelaDefine.PORT_DEFAULT_WEBCACHE);
    	} else {
    		newManager.net_manager_hook_all_app_http_port(AngelaDefine.PORT_DEFAULT_NOIMG, AngelaDefine.PORT_DEFAULT_WEBCACHE_NOIMG);
    	}

		return true;
	}
	
	/**
	 * When the .hide marker file exists in the files directory, it is deleted and the SplashScreen
	 * component goes back to its manifest default; true only in that case, and any exception gives
	 * false.
	 */
	public boolean checkSplashScreenHideOption(Context context) {
		boolean ret = false;
		File dataDir = getFilesDir();
		try {
			File hidefile = new File(dataDir + "/.hide");
			if (hidefile.exists()) {
				hidefile.delete();
	            PackageManager packageManager = context.getPackageManager();
	            packageManager.setComponentEnabledSetting(
	                    new ComponentName("com.weldavia.android", "com.weldavia.android.SplashScreen"),
	                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
	    		ret = true;
			}
		} catch (Exception e) {
		}
		return ret;
	}

    /**
     * A cached true returns at once. Otherwise RootTools must report root available and access
     * given, and that result is cached in rootPrivilege. A false result is not kept as a decision,
     * so the next call asks again.
     */
    public boolean getRootPrivilege() {
		if (rootPrivilege == true) {
    		Log.w("angela2.0:", "get root privilege ok");
			return true;
		}
        if (!RootTools.isRootAvailable()) {
            Log.w("angela2.0:", "isRootAvailable reurn false");
        	return false;
        }
        if ((rootPrivilege = RootTools.isAccessGiven())) {
            Log.w("angela2.0:", "isAccessGiven reurn true");
        } else {
            Log.w("angela2.0:", "isAccessGiven reurn false");
        }
		return rootPrivilege;
    }
    
    /**
     * Fetches the dynamic password once and caches it in dynamicPsw: up to 1024 bytes are
     * downloaded, base64-decoded and decrypted by Utils.rc4decrypt with a fixed key. Returns true
     * when a password is already cached or was fetched, false without a network or on any failure.
     */
    public static boolean GetDynamicPsw(Context context) {
    	
    	/**
    	 * if already have a psw, return true.
    	 */
    	if (dynamicPsw != null) {
    		return true;
    	}
    	
    	if (Utils.isNetworkConnected(context) == false) {
    		return false;
    	}
    	
        try {
            URL url = new URL("https://www.filter-vendor.example/update/android2/dynpsw");
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(3000);
            connection.connect();
            InputStream input = new BufferedInputStream(url.openStream());
            byte data[] = new byte[1024];
            int total = 0;
            // Stops at end of stream or once the 1024-byte buffer is full.
            while (true) {
            	int count = input.read(data, total, 1024 - total);
            	if (count == -1)
            		break;
            	total += count;
            	if (total == 1024)
            		break;
            }
            input.close();

            byte de[] = Utils.base64decode(new String(data));
        	byte skey[] = "RC4_KEY_PLACEHOLDER".getBytes();
        	byte[] res = Utils.rc4decrypt(de, skey);
        	dynamicPsw = new String(res);
        	
        } catch(Exception e) {
            Log.e(TAG, "Download error", e);
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads at most 64 bytes and parses them as a decimal long. Example: a body of 12345 gives
     * 12345. Any failure, including non-numeric text, is logged and gives 0.
     */
    public static long GetServerTime(Context context) {
    	long ret = 0;
    	try {
			URL url = new URL("https://www.filter-vendor.example/api/getTime.php");
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(1000);
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);
			connection.connect();
			InputStream input = new BufferedInputStream(url.openStream());
			byte data[] = new byte[64];
			for (int i=0;i<64;i++) {
				data[i] = 0;
			}
			int total = 0;
			while (true) {
				int count = input.read(data, total, 64 - total);
				if (count == -1)
					break;
				total += count;
				if (total == 64)
					break;
			}
			input.close();
			// Only the bytes actually read are parsed, so the zero fill after them is left out.
			byte content[] = Arrays.copyOfRange(data, 0, total);
			
			String strTimestamp = new String(content);
	    	ret = Long.valueOf(strTimestamp);
    	} catch (Exception e) {
    		Log.e(TAG, "get time from server failed: ", e);
    	}
    	
    	 return ret;
     }
    
    /**
     * LockTimeEnd is compared with System.currentTimeMillis, so it is read as milliseconds; with
     * no stored value it is 0 and any current time passes. Past those checks psw must equal the
     * downloaded dynamic password exactly.
     */
    public boolean checkRc4Psw(Context context, String psw) {
    	/**
    	 * return true when 
    	 * 1. Uninstall protect is disabled
    	 * 2. local timestamp is larger than lockend
    	 */
    	if (!prefs_appcfg.getBoolean("UninstallProtect", false)) {
    		return true;
    	}
    	if (System.currentTimeMillis() > prefs_appcfg.getLong("LockTimeEnd", 0)) {
			return true;
		}

    	/**
    	 * if psw is null, return false
    	 */
    	if (psw == null) {
    		return false;
    	}
    	
    	GetDynamicPsw(context);
    	if (dynamicPsw == null)
    		return false;
    	if (dynamicPsw.equals(psw))
    		return true;
    	
    	return false;
    }
    
    /**
     * Reads LockTimeEnd from the default preferences rather than prefs_appcfg and compares it with
     * the server time. If the server cannot be reached GetServerTime gives 0, so any positive
     * LockTimeEnd counts as locked.
     */
    boolean checkIfLocked(Context context) {
    	long localsec;
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	if ((localsec = GetServerTime(context)) < prefs.getLong("LockTimeEnd", 0)) {
			return true;
		} else {
			return false;
		}
    }
}
