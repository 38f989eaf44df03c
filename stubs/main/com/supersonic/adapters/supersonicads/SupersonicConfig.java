/*
 * Stand-in for the Supersonic mediation SDK (ad service, not rebuilt): called members only.
 */
package com.supersonic.adapters.supersonicads;

import java.util.Map;

public class SupersonicConfig {
	private static final SupersonicConfig sConfig = new SupersonicConfig();
	private boolean clientSideCallbacks;

	public static SupersonicConfig getConfigObj() {
		return sConfig;
	}

	public void setClientSideCallbacks(boolean clientSideCallbacks) {
		this.clientSideCallbacks = clientSideCallbacks;
	}

	public boolean getClientSideCallbacks() {
		return clientSideCallbacks;
	}

	/**
	 * The params are dropped here; the Supersonic SDK sends them with the offerwall.
	 */
	public void setOfferwallCustomParams(Map<String, String> params) {
	}
}
