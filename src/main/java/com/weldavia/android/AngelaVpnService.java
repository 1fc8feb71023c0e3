package com.weldavia.android;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class AngelaVpnService extends VpnService {

	private static final String TAG = "AngelaVpnService";

	private Thread m_tunnelThread = null;
	private ParcelFileDescriptor mInterface;
	private String mParameters;
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		startTunnel();

		// START_STICKY has the system restart the service after it is killed. Each onStartCommand
		// starts another tunnel thread, but configure reuses an existing interface.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy () {
		// Closing the interface ends the tunnel and the bridge's reads on it.
		try {
			if (mInterface != null)
				mInterface.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mInterface = null;
	}
	
	public void startTunnel() {		
		m_tunnelThread = new Thread (new Runnable() {
			@Override
			public void run() {
				try {
					configure(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// No interface when configuration failed or VPN permission was not granted
				if (mInterface == null)
					return;
				// mInterface keeps the descriptor, so a later start reuses it and onDestroy
				// closes it.
				int fd = mInterface.getFd(); 
				if ( fd != 0 )
					Vpn2Proxy.Start( fd, AngelaDefine.VPN_INTERFACE_MTU );					
			}
		});		
		m_tunnelThread.start();
	}
	
	private void configure(String parameters) throws Exception {
				
        // Reuse the existing interface if there is one.
        if (mInterface != null ) {
            Log.i(TAG, "Using the previous interface");
            return;
        }
		
		String privateAddress = Utils.selectPrivateAddress();
		String subNetwork = Utils.getPrivateAddressSubnet( privateAddress );
		int prefixLenght = Utils.getPrivateAddressPrefixLength( privateAddress );
		
		Utils.getPrivateAddressRouter( privateAddress );
		
		// Configure a builder for the tunnel interface, routing all traffic through it.
		Builder builder = new Builder();

		builder.setSession( "AngelaVpnService" ).
				addAddress( privateAddress, prefixLenght ).
				addRoute( "0.0.0.0", 0 ).
				addRoute( subNetwork, prefixLenght );

        // Create a new interface using the builder and save the parameters.
        mInterface = builder
                .establish();
        mParameters = parameters;
        Log.i(TAG, "New interface: " + parameters);
		
	}
}
