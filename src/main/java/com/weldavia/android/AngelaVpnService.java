package com.weldavia.android;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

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
				// detachFd hands ownership of the raw descriptor to the caller, so mInterface no
				// longer closes it and whatever receives fd must.
				int fd = mInterface.detachFd(); 
				if ( fd != 0 )
					Vpn2Proxy.Start( fd, 1500 );					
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
