package com.hg.framework.manager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.hg.framework.FrameworkWrapper;

/**
 * The frame a banner is shown in, placed on the game's layout by its anchor. It holds the banner
 * view in front of the offline banner, which is loaded when an ad fails, and the remove-ad button.
 */
public class AdBorder extends FrameLayout {

	private final String moduleIdentifier;
	private final String offlineBannerUrl;
	private final FrameLayout adFrame;
	private final Button removeAdButton;
	private WebView offlineBanner;
	private View adView;

	/**
	 * @param adSize the ad's size in dp; a border widens the frame to the screen and adds its size to the height
	 */
	public AdBorder(Activity activity, Point adSize, String anchor, String borderColorARGB, int borderSize, String offlineBannerUrl,
			final String moduleIdentifier, boolean removeAdButtonEnabled, boolean borderClickDisabled) {
		super(activity);
		this.moduleIdentifier = moduleIdentifier;
		this.offlineBannerUrl = offlineBannerUrl;
		final float density = FrameworkWrapper.getDisplayMetrics().density;

		// The color is hex text without "#", such as "FF102030". Malformed text makes parseColor
		// throw, and the constructor fails with it.
		this.setBackgroundColor(Color.parseColor("#" + borderColorARGB));
		this.adFrame = new FrameLayout(activity);
		// The dp values are converted to pixels and truncated. For example, a 320 x 50 ad at
		// density 2.0 gives a centred 640 x 100 px frame.
		this.addView(this.adFrame, new FrameLayout.LayoutParams((int) (adSize.x * density), (int) (adSize.y * density), Gravity.CENTER));

		// The button and the border both ask the game to remove the ads.
		final View.OnClickListener removeAd = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdManager.fireOnRemoveAdClicked(moduleIdentifier);
			}
		};
		// When the button is disabled it stays null, and both animation methods then do nothing.
		if (removeAdButtonEnabled) {
			this.removeAdButton = new Button(activity);
			this.removeAdButton.setText("Remove ads");
			this.removeAdButton.setOnClickListener(removeAd);
			this.addView(this.removeAdButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
		} else {
			this.removeAdButton = null;
		}
		// Unless disabled, a click on the border itself also asks the game to remove the ads.
		if (!borderClickDisabled) {
			this.setOnClickListener(removeAd);
		}

		// For example, with an ad of 320 x 50, a border of 4 and density 2.0, the frame is full
		// width and (50 + 4) * 2 = 108 px high. With a border of 0 it is 640 x 100 px.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				borderSize > 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (adSize.x * density),
				(int) ((adSize.y + borderSize) * density));
		// The anchor is split on "|", such as "bottom|center". Parts are trimmed, and unknown
		// words are ignored.
		for (String part : anchor.split("\\|")) {
			switch (part.trim()) {
				case "top": params.addRule(RelativeLayout.ALIGN_PARENT_TOP); break;
				case "bottom": params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); break;
				case "left": params.addRule(RelativeLayout.ALIGN_PARENT_LEFT); break;
				case "right": params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); break;
				// The check looks at the whole anchor. "left|center" centres vertically, while
				// "top|center" centres horizontally.
				case "center": params.addRule(anchor.contains("left") || anchor.contains("right") ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.CENTER_HORIZONTAL); break;
				default: break;
			}
		}
		this.setLayoutParams(params);
		// The border starts hidden, and setVisible shows it.
		this.setVisibility(View.INVISIBLE);
		// The border is added to the game's layout only after its layout params are set.
		FrameworkWrapper.addView(this);
	}

	/** Shows the given banner view, or none. */
	public void setAdView(View view) {
		// The old view is removed first, so the frame never holds two banner views. The offline
		// banner stays at index 0 behind them.
		if (this.adView != null) {
			this.adFrame.removeView(this.adView);
		}
		this.adView = view;
		if (view != null) {
			this.adFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/** Shows the offline banner, if there is one, behind the banner view. */
	public void adFailed() {
		// The offline banner is created only once, so later failures neither reload it nor add a
		// second one. A null URL means there is never an offline banner.
		if (this.offlineBannerUrl != null && this.offlineBanner == null) {
			this.offlineBanner = new WebView(this.getContext());
			// Index 0 puts it behind any banner view, which still covers it once shown.
			this.adFrame.addView(this.offlineBanner, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			this.offlineBanner.loadUrl(this.offlineBannerUrl);
		}
	}

	public void setVisible(boolean visible) {
		this.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public boolean isVisible() {
		return this.getVisibility() == View.VISIBLE;
	}

	public void removeFromSuperView() {
		// This does nothing when the border is not attached.
		if (this.getParent() != null) {
			((ViewGroup) this.getParent()).removeView(this);
		}
	}

	/** Pulses the remove-ad button and takes clicks off it until the animation stops. */
	public void startRemoveAdButtonAnimation() {
		if (this.removeAdButton != null) {
			// The button fades between full and 30% opacity, 500 ms each way, so one full pulse
			// takes 1 s. It repeats until stopped.
			final AlphaAnimation pulse = new AlphaAnimation(1.0f, 0.3f);
			pulse.setDuration(500);
			pulse.setRepeatMode(Animation.REVERSE);
			pulse.setRepeatCount(Animation.INFINITE);
			this.removeAdButton.setEnabled(false);
			this.removeAdButton.startAnimation(pulse);
		}
	}

	public void stopRemoveAdButtonAnimation(boolean reenableButton) {
		if (this.removeAdButton != null) {
			this.removeAdButton.clearAnimation();
			// Passing false leaves the button disabled after the animation stops.
			this.removeAdButton.setEnabled(reenableButton);
		}
	}
}
