/*
 * Adds, connects to and removes saved Wi-Fi networks through WifiManager. connectWifi skips
 * networks already saved with the same SSID and security label. Otherwise it maps the label WEP,
 * WPA or None to an internal code, builds a matching WifiConfiguration, and either only saves it
 * or saves it and switches the device to it. Saved entries are matched by quoted SSID, and removal
 * takes the first entry with that SSID whatever its security.
 */
package com.lannomex.android.bormdm.app.management.connectivity;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class WifiConfigManager
{
	private final Context context;
	
	public WifiConfigManager(final Context context)
	{
		this.context = context;
	}
	
	public void connectWifi(final String networkSSID, final String networkPass, final String securityType, final boolean connect)
	{
		// A request for WPA on an SSID saved with WPA-PSK returns here. The same SSID requested as
		// WEP is not treated as saved and goes on to be added or connected.
		if (!isSavedNetwork(networkSSID, securityType))
		{
			if(connect)
			{
				connectNetwork(networkSSID, networkPass, securityTypeToCode(securityType));
			}
			else
			{
				addNetwork(networkSSID, networkPass, securityTypeToCode(securityType));
			}
		}
	}
	
	private boolean isSavedNetwork(String networkSSID, String securityType)
	{
		final WifiManager manager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		final List<WifiConfiguration> configuredNetworks = manager.getConfiguredNetworks();
		// A null list counts as no saved networks, so the request proceeds.
		if (configuredNetworks == null) {
			return false;
		}
		// Check whether the network is already configured
		for (final WifiConfiguration existingConfig : configuredNetworks)
		{
			// Saved SSIDs are held in double quotes, so the plain name is quoted before comparing.
			if (existingConfig != null && existingConfig.SSID != null && 
				existingConfig.SSID.equals("\"" + networkSSID + "\""))
			{
				// Check if security type is the same
				if (getSecurityType(existingConfig).equals(securityType))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	private String getSecurityType(final WifiConfiguration existingConfig)
	{
		// Only WPA-PSK key management or a first WEP key is recognised; any other saved setup
		// reports None.
		if (existingConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
		{
			return "WPA";
		}
		else if (existingConfig.wepKeys[0] != null)
		{
			return "WEP";
		}
		
		return "None";
	}
	
	private int securityTypeToCode(final String securityType)
	{
		// Null, empty or unknown labels give -1, which createConfig turns into null, so add and
		// connect then return without doing anything.
		if (securityType == null || securityType.isEmpty())
		{
			return -1;
		}
		
		if ("WEP".equals(securityType))
		{
			return 0;
		}
		else if ("WPA".equals(securityType))
		{
			return 10;
		}
		else if ("None".equals(securityType))
		{
			return 20;
		}
		
		return -1;
	}

	public void addNetwork(final String networkSSID, final String networkPass, final int securityType)
	{
		final WifiConfiguration conf = createConfig(
			networkSSID,
			networkPass,
			securityType,
			-1
		);
		
		if (conf == null)
		{
			return;
		}
		
		final WifiManager manager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		manager.addNetwork(conf);
	}
	
	public void connectNetwork(final String networkSSID, final String networkPass, final int securityType)
	{
		final WifiConfiguration conf = createConfig(
			networkSSID,
			networkPass,
			securityType,
			-1
		);
		
		if (conf == null)
		{
			return;
		}
		
		final WifiManager manager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		
		final int id = manager.addNetwork(conf);
		
		// Enabling with true also disables the other saved networks, so reconnect moves the device
		// to the new entry.
		manager.disconnect();
		manager.enableNetwork(id, true);
		manager.reconnect();
	}
	
	public boolean removeNetwork(final String networkSSID)
	{
		final int networkId = this.findNetworkId(networkSSID);
		// -1 means no saved entry has that SSID, so nothing is removed.
		if (networkId < 0)
		{
			return false;
		}
		
		final WifiManager manager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		return manager.removeNetwork(networkId);
	}
	
	
	private WifiConfiguration createWepConfig(final String networkSSID, final String networkPass, final int netID)
	{
		final WifiConfiguration conf = new WifiConfiguration();
		
		conf.SSID = "\"" + networkSSID + "\"";
		// The key is quoted and put in slot 0, which wepTxKeyIndex selects. WEP uses no key
		// management plus the WEP40 group cipher.
		conf.wepKeys[0] = "\"" + networkPass + "\"";
		conf.wepTxKeyIndex = 0;
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		
		// Callers here always pass -1, so networkId keeps its default.
		if (netID >= 0)
		{
			conf.networkId = netID;
		}
		
		return conf;
	}
	
	private WifiConfiguration createWpaConfig(final String networkSSID, final String networkPass, final int netID)
	{
		final WifiConfiguration conf = new WifiConfiguration();
		
		conf.SSID = "\"" + networkSSID + "\"";
		conf.preSharedKey = "\"" + networkPass + "\"";
		
		if (netID >= 0)
		{
			conf.networkId = netID;
		}
		
		return conf;
	}
	
	private WifiConfiguration createOpenConfig(final String networkSSID, final int netID)
	{
		final WifiConfiguration conf = new WifiConfiguration();
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		
		conf.SSID = "\"" + networkSSID + "\"";
		
		if (netID >= 0)
		{
			conf.networkId = netID;
		}
		
		return conf;
	}

	private WifiConfiguration createConfig(final String ssid, final String pass, final int networkSecure, final int netID)
	{
		if (networkSecure == 0)
		{
			return this.createWepConfig(ssid, pass, netID);
		}
		else if (networkSecure == 10)
		{
			return this.createWpaConfig(ssid, pass, netID);
		}
		else if (networkSecure == 20)
		{
			return this.createOpenConfig(ssid, netID);
		}

		return null;
	}
	
	private int findNetworkId(final String networkSSID)
	{
		final WifiManager manager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		final List<WifiConfiguration> configuredNetworks = manager.getConfiguredNetworks();
		
		if (configuredNetworks == null) {
			return -1;
		}
		
		// Check whether the network is already configured
		for (final WifiConfiguration existingConfig : configuredNetworks)
		{
			if (existingConfig != null && existingConfig.SSID != null &&
				existingConfig.SSID.equals("\"" + networkSSID + "\""))
			{
				// Return the netID
				return existingConfig.networkId;
			}
		}
		
		return -1;
	}
}
