package ads.rewarded

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

/**
 * No-op handlers for rewarded ad lifecycle events.
 * They only require their ad info and error arguments to be non-null.
 */
object RewardedAdCallbacks {

    @JvmStatic
    fun notifyAdLoaded(
        listener: LevelPlayRewardedAdListener?,
        adInfo: LevelPlayAdInfo
    ) {}

    /**
     * Both error and adInfo must be non-null; the listener is never invoked.
     */
    @JvmStatic
    fun notifyAdShowFailed(
        listener: LevelPlayRewardedAdListener?,
        error: LevelPlayAdError,
        adInfo: LevelPlayAdInfo
    ) {}

    @JvmStatic
    fun notifyAdOpened(
        listener: LevelPlayRewardedAdListener?,
        adInfo: LevelPlayAdInfo
    ) {}

    @JvmStatic
    fun notifyAdClosed(
        listener: LevelPlayRewardedAdListener?,
        adInfo: LevelPlayAdInfo
    ) {}
}
