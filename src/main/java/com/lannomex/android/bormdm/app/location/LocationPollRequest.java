package com.lannomex.android.bormdm.app.location;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationPollRequest {
	private final Bundle extras;

    public LocationPollRequest(final Bundle extras) {
		this.extras = extras;
	}

	/**
	 * The network provider always gets 10 s. Other providers use the supplied timeout, defaulting
	 * to 60 s.
	 */
	public long getTimeout(String provider) {
        if (provider.equals(LocationManager.NETWORK_PROVIDER))
            return 10000;
        else
            return extras.getLong("com.commonsware.cwac.locpoll.EXTRA_TIMEOUT", 60000);
	}

	public void setUseCache(boolean useCache) {
		extras.putBoolean("com.commonsware.cwac.locpoll.EXTRA_USE_CACHE", useCache);
	}

    public Bundle getData() {
        return extras.getBundle("EXTRA_DATA");
    }

    public void setData(Bundle data) {
        extras.putBundle("EXTRA_DATA", data);
    }

	/**
	 * The array key takes precedence over the single-provider key. Null is returned when neither
	 * is set.
	 */
	public String[] getProviders() {
		String[] providers = extras.getStringArray("com.commonsware.cwac.locpoll.EXTRA_PROVIDERS");
		if (providers == null) {
			String provider = extras.getString("com.commonsware.cwac.locpoll.EXTRA_PROVIDER");
			if (provider != null)
				providers = new String[] { provider };
		}
		return providers;
	}

	public void setProviders(String[] providers) {
		extras.putStringArray("com.commonsware.cwac.locpoll.EXTRA_PROVIDERS", providers);
	}

	public Intent getIntent() {
		// Whatever is stored under this key is cast to Intent.
		return ((Intent) extras.get("com.commonsware.cwac.locpoll.EXTRA_INTENT"));
	}

	public void setIntent(Intent intent) {
		extras.putParcelable("com.commonsware.cwac.locpoll.EXTRA_INTENT", intent);
	}
}
