/*
 * Keeps the device's Wi-Fi on a target network while holding routes to selected hosts open over
 * cellular. connect sets the target SSID, switches Wi-Fi when needed, and schedules netCheck every
 * 5 s on the application's delay handler, which reconnects whenever the current SSID no longer
 * matches. disconnect cancels that check, forgets the network if it is the one Config stores as
 * the last drone SSID, clears the target and stops the cellular thread. A background thread
 * repeatedly enables the HIPRI mobile feature and requests routes to the socket IP set by
 * setSocketUrl and to one fixed API host. makeInstance must be called before getInstance returns
 * anything but null.
 */
package com.torrorio.android.torrorio.data;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

public class LocalNetwork {
	static private final String TAG = "LocalNetwork";

	public static interface NetworkPicked {
		public void onPicked(String SSID);
		public void onCancelled();
	}

	static private LocalNetwork instance = null;
	
	static private final long netCheckInterval = 5000;
	static private final long cellularPunchThroughKeepAliveTime = 40000;

	private WifiManager wifiManager;
	private String targetNetworkSSID = null;
	private NetworkPicked callback = null;
	private Runnable netCheckRunnable = new Runnable() {
		@Override
		public void run() {
			netCheck();
		}
	};
	/**
	 * Packed IPv4 address from getIP; -1 means unresolved, and forceMobileConnectionForAddress
	 * then skips that host.
	 */
	private int socketIP = -1;
	/**
	 * Volatile because the keep-alive thread reads it to decide whether to keep looping; clearing
	 * or replacing it ends the old loop at its next check.
	 */
	private volatile Thread cellularPunchThroughKeepAlive = null;
	
	static public void makeInstance(Context context) {
		instance = new LocalNetwork(context);	
	}
	
	static public LocalNetwork getInstance() {
		return instance;
	}
	
	public LocalNetwork(Context context) {
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}
	
	public boolean setSocketUrl(String url) {
		socketIP = getIP(url);
		
		if (-1 == socketIP) {
			Log.e(TAG, "getIP failed");
			return false;
		}
		
		return true;
	}
	
	public String getCurrentSSID() {
		WifiInfo wifiInfo  = wifiManager.getConnectionInfo();
		if (wifiInfo == null) return null;
				
		// Android returns the SSID wrapped in double quotes when it is a UTF-8 name, which is why
		// the comparisons below wrap the stored SSID in quotes.
		return wifiInfo.getSSID();
	}
	
	public int getCountStartsWith(String prefix) {
		int networkCount = 0;
		
		for (ScanResult scan : wifiManager.getScanResults()) {
			// Only the scanned SSID is lowercased, so the prefix must be lowercase to match: "ab"
			// counts "ABcd", but "Ab" counts nothing.
			if (scan.SSID.toLowerCase().startsWith(prefix)) {
				networkCount    += 1;
			}
		}

		return networkCount;
	}
	
	public boolean connectToLastDrone() {
		String lastSSID = Config.getInstance().getLastDroneSSID();

		// The connection info SSID is quoted and ScanResult.SSID is not, so lastSSID is quoted
		// here but compared bare in the scan loop. Returns true if already on that network or if a
		// visible scan result started a connection.
		if (!TextUtils.equals("\"" + lastSSID + "\"", getCurrentSSID())) {
			if (!TextUtils.isEmpty(lastSSID)) {
				for (ScanResult scan : wifiManager.getScanResults()) {
					if (TextUtils.equals(scan.SSID, lastSSID)) {
						connect(scan.SSID, true);
						return true;
					}
				}
			}

			return false;
		}

		return true;
	}
	
	/**
	 * The preferred SSID passed to the dialog is null unless the last drone SSID is in the current
	 * scan results. The shared callback fires at most once and is then cleared, and a second call
	 * replaces a pending one.
	 */
	public WiFiSelectDialogFragment pickDroneNetwork(Activity activity, NetworkPicked cb) {
		callback = cb;
		
		String targetSSID = null;
		String lastSSID = Config.getInstance().getLastDroneSSID();
		if (!TextUtils.isEmpty(lastSSID)) {
			for (ScanResult scan : wifiManager.getScanResults()) {
				if (TextUtils.equals(scan.SSID, lastSSID)) {
					targetSSID = scan.SSID;
					break;
				}
			}
		}

		WiFiSelectDialogFragment wifiSelector = new WiFiSelectDialogFragment();
		Bundle selectorArgs = new Bundle();
		selectorArgs.putString("preferredNetworkSSID", targetSSID);
		wifiSelector.setArguments(selectorArgs);
		wifiSelector.setCallback(new WiFiSelectDialogFragment.DialogCompletion() {
			@Override
			public void onDialogComplete(String networkSSID) {
				Log.d(TAG, "picking network " + networkSSID);

				if (null == networkSSID) {
					if (null != callback) {
						callback.onCancelled();
						callback = null;
					}
				} else {
					if (null != callback) {
						callback.onPicked(networkSSID);
						callback = null;
					}
				}
			}
		});
		
		wifiSelector.show(activity.getFragmentManager(), "wifi");
		
		return wifiSelector;
	}

	public void connect() {
		connect(null, false);
	}

	/**
	 * An empty SSID keeps the previous target, so connect() re-applies the last one. disconnect
	 * true forces a disconnect and reconnect even when already on the target.
	 */
	public void connect(String SSID, boolean disconnect) {
		if (! TextUtils.isEmpty(SSID)) {
			targetNetworkSSID = SSID;
		}
		
		if (!TextUtils.isEmpty(targetNetworkSSID)) {
			String lastSSID = Config.getInstance().getLastDroneSSID();
		
			if (!targetNetworkSSID.equals(lastSSID)) {
			}

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String currentNetworkSSID = wifiInfo.getSSID();

			Log.d(TAG, "current network SSID " + currentNetworkSSID + "(" + wifiInfo.getNetworkId() + "); target SSID " + targetNetworkSSID);

			if (!TextUtils.equals(currentNetworkSSID, "\"" + targetNetworkSSID + "\"") || disconnect) {
				wifiManager.disconnect();
				
				// getNetworkId may add a new open network configuration if none matches the
				// target.
				wifiManager.enableNetwork(getNetworkId(targetNetworkSSID), true);
				wifiManager.reconnect();
			}
			
			// netCheck reposts itself while the device stays on the target, so this one post keeps
			// the 5 s check running.
			Application.getInstance().getDelayHandler().postDelayed(netCheckRunnable, netCheckInterval);
		}
		
		// Starts a fresh keep-alive thread even when there is no target; replacing the field makes
		// any earlier thread exit after its current sleep.
		startCellularPunchThrough();
	}

	private void netCheck() {
		if (!TextUtils.isEmpty(targetNetworkSSID)) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String currentNetworkSSID = wifiInfo.getSSID();
			
			// If the device has left the target network, connect() redoes the switch and reposts
			// the check; otherwise the next check is simply scheduled.
			if (!TextUtils.equals(currentNetworkSSID, "\"" + targetNetworkSSID + "\"")) {
				connect();
			} else {
				Application.getInstance().getDelayHandler().postDelayed(netCheckRunnable, netCheckInterval);
			}
		}
		
	}

	public void disconnect() {
		Application.getInstance().getDelayHandler().removeCallbacks(netCheckRunnable);
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String currentNetworkSSID = wifiInfo.getSSID();
		
		if (!TextUtils.isEmpty(currentNetworkSSID)) {
			// Strips the surrounding quotes, for example "\"Net\"" becomes "Net", so it can be
			// compared with the unquoted SSID from Config.
			currentNetworkSSID = currentNetworkSSID.replaceAll("^\"|\"$", "");
		}

		if (TextUtils.equals(currentNetworkSSID, Config.getInstance().getLastDroneSSID())) {
			Log.d(TAG, "disconnect from target network; current SSID " + currentNetworkSSID);
			
			wifiManager.disconnect();
			
			// Removing and saving the configuration stops the device from rejoining this network,
			// and reconnect lets it return to another saved network.
			wifiManager.removeNetwork(getNetworkId(currentNetworkSSID));
			wifiManager.saveConfiguration();
			wifiManager.reconnect();
		}

		// With the target cleared, a netCheck that is already running does nothing and does not
		// reschedule itself.
		targetNetworkSSID = null;
		
		stopCellularPunchThrough();
	}
	
	/**
	 * Looks for a configured network by its quoted SSID. If none is found it adds an open
	 * configuration with no key management and returns the new id, which is -1 if adding fails.
	 */
	private int getNetworkId(String ssid) {
		List<WifiConfiguration> netConfigurations = wifiManager.getConfiguredNetworks();
		
		if (null != netConfigurations) {
			for (WifiConfiguration netConfiguration : netConfigurations) {
				if (TextUtils.equals("\"" + ssid + "\"", netConfiguration.SSID)) {
					return netConfiguration.networkId;
				}
			}
		}
		
		WifiConfiguration netConfiguration = new WifiConfiguration();
		netConfiguration.SSID = "\"" + ssid + "\"";
		netConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

		return wifiManager.addNetwork(netConfiguration);
	}

	public void startCellularPunchThrough() {
		cellularPunchThroughKeepAlive = new Thread(new Runnable() {
			@Override
			public void run() {
				// Renews both routes every 40 s until the field is cleared or replaced. An interrupt
				// only cuts the current sleep short.
				while (Thread.currentThread() == cellularPunchThroughKeepAlive) {
					Log.d(TAG, "punch cellular");

					if (!forceMobileConnectionForAddress(socketIP)) {
						Log.d(TAG, "couldn't connect via cellular");
					}

					// The host is resolved again on every loop through getIP, so the DNS lookup
					// runs on this background thread.
					if (!forceMobileConnectionForAddress(getIP("https://api.rollbar.com/api/1/item/"))) {
						Log.d(TAG, "couldn't connect to Rollbar via cellular");
					}

					try {
						Thread.sleep(cellularPunchThroughKeepAliveTime);
					} catch (InterruptedException ex) {
						Log.e(TAG, "punch thread interrupted", ex);
					}
				}
			}
		});

		cellularPunchThroughKeepAlive.start();
	}

	public void stopCellularPunchThrough() {
		// The thread is not interrupted, so it stops only after its current sleep, which can take
		// up to 40 s.
		cellularPunchThroughKeepAlive = null;
		
		ConnectivityManager connectivityManager = (ConnectivityManager)Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Requests a route to the socket IP on the preferred network type, then releases the HIPRI
		// feature started in forceMobileConnectionForAddress.
		connectivityManager.requestRouteToHost(connectivityManager.getNetworkPreference(), socketIP);
		connectivityManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
	}
	
	private static int getIP(String url) {
		int IP = -1;

		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(new URL(url).getHost());
		} catch (UnknownHostException | MalformedURLException ex) {
			return IP;
		}

		byte[] address = inetAddress.getAddress();
		IP = (address[3] & 0xff) << 24 | (address[2] & 0xff) << 16
				| (address[1] & 0xff) << 8 | address[0] & 0xff;

		return IP;
	}
	
	private boolean forceMobileConnectionForAddress(int destAddressInt) {
		boolean result = false;
		
		if (-1 == destAddressInt) {
			return result;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager)Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == connectivityManager) {
			Log.d(TAG, "ConnectivityManager is null, cannot try to force a mobile connection");
			return result;
		}

		NetworkInfo hipriInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
		if (null == hipriInfo) {
			Log.d(TAG, "TYPE_MOBILE_HIPRI network info unavailable");
			return result;
		}
		NetworkInfo.State networkState = hipriInfo.getState();
		Log.d(TAG, "TYPE_MOBILE_HIPRI network state: " + networkState);
		// While HIPRI is still connecting this returns true at once, without requesting a route
		// for this address.
		if (networkState == NetworkInfo.State.CONNECTING) {
			return true;
		}

		int resultInt = connectivityManager.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
		Log.d(TAG, "startUsingNetworkFeature for enableHIPRI result: " + resultInt);

		// startUsingNetworkFeature returning -1 leaves the result false. Returning 0 counts as
		// success without a route request, and any other value waits for HIPRI and then requests
		// the route.
		if (-1 == resultInt) {
			Log.e(TAG, "Wrong result of startUsingNetworkFeature, maybe problems");
		} else {
			if (0 == resultInt) {
				Log.d(TAG, "No need to perform additional network settings");
				result = true;
			} else {
				int count = 0;
				// Polls once a second for at most 30 s until HIPRI reports CONNECTED; an interrupt
				// stops the wait early. The route is requested after the wait either way.
				while (count < 30) {
					try {
						if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState().compareTo(NetworkInfo.State.CONNECTED) != 0) {
							Thread.sleep(1000);
							count++;
						} else {
							break;
						}
					} catch (InterruptedException e) {
						break;
					}
				}

				result = connectivityManager.requestRouteToHost(ConnectivityManager.TYPE_MOBILE_HIPRI, destAddressInt);
				Log.d(TAG, "requestRouteToHost result: " + result);
				
				if (!result) {
					Log.e(TAG, "Wrong requestRouteToHost result: expected true, but was false");
				}
			}
		}

		return result;
	}

}
