package com.hg.framework.manager;

/**
 * Why a banner request failed. The ordinal is sent to the game, so the order must be kept.
 */
public enum AdError {
	/**
	 * The ordinal goes out as text, so AD_ERROR_NO_FILL arrives as "1".
	 */
	AD_ERROR_NETWORK,
	AD_ERROR_NO_FILL,
	AD_ERROR_INVALID_REQUEST,
	AD_ERROR_UNKNOWN,
}
