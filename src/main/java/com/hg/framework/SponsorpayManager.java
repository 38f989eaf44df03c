package com.hg.framework;

import com.fyber.Fyber;

/**
 * Starts the Fyber (SponsorPay) SDK session that the offer wall and currency requests use.
 */
public class SponsorpayManager {

	private static boolean sStarted = false;

	public static void create(String applicationIdentifier, String securityToken, String userIdentifier) {
		// Only the first create after start or after dispose starts a session. Later calls, along
		// with their settings, are ignored.
		if (!sStarted) {
			Fyber.with(applicationIdentifier, FrameworkWrapper.getActivity())
				.withSecurityToken(securityToken)
				.withUserId(userIdentifier)
				.start();
			sStarted = true;
		}
	}

	/** The next create starts the session again, with its own settings. */
	public static void dispose() {
		sStarted = false;
	}
}
