/*
 * Shows rotating banner images in an ImageSwitcher fed by a bound BannerService, and opens the
 * banner's target when it is tapped. onStart binds the service; once connected, the fragment
 * registers itself as the service delegate, shows a first banner and resumes rotation, after which
 * each bannerTimerFired call advances through showNextBanner. When the service has no banner, the
 * area is either hidden or shows a built-in default image, tracked by showingCompassBanner and a
 * null currentBanner. onStop unbinds, and onClick uses currentBanner to log analytics and start an
 * activity for its URL or linked entity record.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCNavigationActionFact;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.StyledLinearLayout;

/**
 * Class for handling Banner service.
 *
 */
public class BannerFragment extends Fragment
							implements View.OnClickListener, ViewSwitcher.ViewFactory, IBannerServiceDelegate {

	/**
	 * Evaluated once when the class loads, so phone and tablet layouts get distinct tags such as
	 * "bannerFragmentPhone".
	 */
	public static final String BANNER_TAG = "bannerFragment" + (ApplicationDelegate.isTablet() ? "Tablet" : "Phone");
	/**
	 * Volatile because runnables posted with runOnUiThread read it and onDestroy sets it to null.
	 */
	private volatile ImageSwitcher bannerImageSwitcher;
	/**
	 * True while the default image is displayed; it stops showCompassBanner from reapplying the
	 * image and makes onClick ignore taps.
	 */
	private boolean showingCompassBanner = false;
	private BannerService bannerService;
	private Banner currentBanner;
	private StyledLinearLayout bannerExtraMargin;
	private View view;
	/**
	 * Set only once onServiceConnected receives a BannerService binder, so onStop unbinds only
	 * after a successful connection.
	 */
	private boolean isBannerServiceBound = false;
	private boolean isNaxEvent = false;
	private boolean showBottomMargin = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			// Defaults to false when the argument is absent, which leaves the extra bottom margin
			// hidden.
			showBottomMargin = getArguments().getBoolean("showBannerMargin", false);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent; the fragment framework attaches the returned view.
		this.view = inflater.inflate(R.layout.view_banner_image_area, null);
		if(!ApplicationDelegate.isTablet()){
			view.setBackgroundColor(Color.BLACK);
		}
		// Initialize image switcher and register this as class that will create each image in the
		// switcher.
		this.bannerImageSwitcher = view.findViewById(R.id.banner_view);
		// The switcher calls makeView to create its child image views, so the factory has to be
		// set before any banner is loaded into getNextView.
		this.bannerImageSwitcher.setFactory(BannerFragment.this);
		bannerExtraMargin = view.findViewById(R.id.banner_extra_margin);
		bannerExtraMargin.setVisibility(showBottomMargin ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		this.bannerImageSwitcher.setOnClickListener(BannerFragment.this);
		this.bannerImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		this.bannerImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		// Cached here; showNextBanner uses it to hide the area, and onClick uses it to flag the
		// analytics action.
		isNaxEvent = Event.isNAXEventSelected();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Intent serviceIntent = new Intent(getActivity(), BannerService.class);
		// BIND_AUTO_CREATE starts the service if needed; no banner is shown until bannerConnection
		// reports the connection.
		getActivity().bindService(serviceIntent, bannerConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (this.isBannerServiceBound) {
			getActivity().unbindService(bannerConnection);
			this.isBannerServiceBound = false;
		}
	}
	
	@Override
	public void onDestroy() {
		// Clearing the switcher makes later posted runnables in showCompassBanner skip view work,
		// and clearing currentBanner makes taps do nothing.
		this.bannerImageSwitcher = null;
		setCurrentBanner(null);
		super.onDestroy();
	}
	
	private ServiceConnection bannerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// Any other binder type is ignored, which leaves bannerService null and
			// isBannerServiceBound false.
			if (serviceBinder instanceof BannerService.BannerServiceBinder) {
				BannerService.BannerServiceBinder binder = (BannerService.BannerServiceBinder) serviceBinder;
				bannerService = binder.getService();
				isBannerServiceBound = true;
				// The delegate is set before the first banner is shown, so later rotation
				// callbacks reach bannerTimerFired.
				bannerService.setDelegate(BannerFragment.this);
				showNextBanner();
				bannerService.resumeBannerRotation();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Until a reconnect, pauseBannerRotation and resumeBannerRotation become no-ops.
			bannerService = null;
			isBannerServiceBound = false;
		}

	};
	
	/**
	 * Tries to get the next {@link Banner} object from the {@link BannerService} and sets it
	 * to be displayed onscreen.  Sets current object as the one retrieved.
	 */
	public void showNextBanner() {
		// Needs bannerService to be set, which holds when this is called from onServiceConnected.
		final Banner nextBanner = bannerService.getNextBanner();
		if (nextBanner == null) {
			bannerExtraMargin.setVisibility(View.GONE);
			// With no banner, NAX events and phones whose host activity is not an
			// EventGuideController hide the whole area; other cases show the default image
			// instead.
			if(isNaxEvent || (!ApplicationDelegate.isTablet() && !(getActivity() instanceof EventGuideController))) {
				this.view.setVisibility(View.GONE);
			}else {
				this.view.setVisibility(View.VISIBLE);
				showCompassBanner();
			}
			return;
		}

		if(showBottomMargin) {
			bannerExtraMargin.setVisibility(View.VISIBLE);
		}
		this.view.setVisibility(View.VISIBLE);
		// An equal banner is not reloaded, so rotating through a one-banner list keeps the image
		// without restarting the fade.
		if (!nextBanner.equals(currentBanner)) {
			if (bannerImageSwitcher != null) {
				// The view changes are posted to the UI thread so they run there whichever thread
				// calls showNextBanner.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (this) {
							String bannerAssetUrl = nextBanner.getBannerAssetUrl();
							// Loads into the hidden child so that showNext fades from the old
							// image to the new one, using the animations set in onViewCreated.
							ImageLoader.loadImage((ImageView) bannerImageSwitcher.getNextView(), bannerAssetUrl);
							bannerImageSwitcher.setContentDescription(nextBanner.getName());
							bannerImageSwitcher.setClickable(true);
							bannerImageSwitcher.showNext();
							showingCompassBanner = false;
						}
					}
				});
			}
			// Logging and recording the current banner happen right away rather than inside the
			// runnable, so onClick acts on the new banner even before the image switch runs.
			AnalyticsEngine.logBannerOid(nextBanner.getOid());
			setCurrentBanner(nextBanner);
		}
	}
	
	/**
	 * Replaces the image with the bundled default, makes it unclickable and clears currentBanner,
	 * so the next real banner counts as changed in showNextBanner; repeated calls return early
	 * while the default is shown.
	 */
	protected void showCompassBanner() {
		if (showingCompassBanner) {
			return;
		}
		
		// getActivity() is null when the fragment is detached, and then nothing is posted.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (this) {
						if(bannerImageSwitcher != null) {
							bannerImageSwitcher.setImageResource(R.drawable.ic_default_banner);
							bannerImageSwitcher.setContentDescription(getString(R.string.description_banner_image));
							bannerImageSwitcher.setClickable(false);
							showingCompassBanner = true;
							setCurrentBanner(null);
						}
					}
				}
			});
		}
	}
	
	@Override
	public View makeView() {
		// showNextBanner casts these views to ImageView, so the root of this layout must be one.
		return LayoutInflater.from(getActivity()).inflate(R.layout.view_banner_image, null);
	}

	@Override
	public void bannerTimerFired() {
		// Each rotation callback received through the delegate interface advances to the next
		// banner.
		showNextBanner();
	}
	
	public void setCurrentBanner(Banner currentBanner) {
		this.currentBanner = currentBanner;
	}

	@Override
	public void onClick(View v) {
		// Verify we have a banner before continuing
		if(currentBanner == null || showingCompassBanner)
			return;
		// Taps inside the event guide of a NAX event flag the action for analytics before the tap
		// is logged.
		if(isNaxEvent && (getActivity() instanceof EventGuideController)) {
			AnalyticsEngine.setIsActionFromDEG(true);
		}
		AnalyticsEngine.logBannerTap(TrackedActionType.EVENT_BANNER_TAPPED, currentBanner.getOid());
		CCAnalyticsExtentions.trackFact(() -> new CCNavigationActionFact("banner", currentBanner.getOid(),
				ApplicationDelegate.isTablet() ? "side_nav" : "event_guide", null, null));
		if (getActivity() instanceof BaseGameActivity) {
            ((BaseGameActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.TAP_BANNER);
        }
		// Only taps on the switcher navigate, and a non-empty URL takes precedence over a linked
		// entity record.
		if(v == bannerImageSwitcher) {
			if(currentBanner.getUrl() != null && currentBanner.getUrl().length() > 0) {
				String bannerUrl = this.currentBanner.getUrl();
				IntentBuilder intentBuilder = new IntentBuilder();
				// http and https links log external web metrics and use an intent built from the
				// URL; a NullIntentException means nothing can open it, and the tap is dropped.
				// Other URLs are treated as in-app navigation URLs.
				if (URLUtil.isHttpUrl(bannerUrl) || URLUtil.isHttpsUrl(bannerUrl)) {
					//if http url, log external web page metrics
					AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_BANNER, bannerUrl);
					try {
						startActivity(intentBuilder.buildIntentFromUrl(getActivity(), bannerUrl));
					} catch (NullIntentException e) {
						//No intent available to handle the URL, ignore.
					}
					
				} else {
					startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), bannerUrl));
				}
			} else if (currentBanner.getEntityRecordOid() != null && currentBanner.getEntityTableName() != null &&
					currentBanner.getEntityRecordOid().length() > 0 && currentBanner.getEntityTableName().length() > 0) {
				// Builds a detail navigation URL from the entity table name and record oid; an
				// ActivityNotFoundException is swallowed, so a missing handler leaves the screen
				// unchanged.
				String urlString = NavigatorUrl.detailUrlWithTableNameAndOid(currentBanner.getEntityTableName(), 
																			 currentBanner.getEntityRecordOid());
				IntentBuilder intentBuilder = new IntentBuilder();
				try {
					startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), urlString));
				} catch (ActivityNotFoundException e) {
					//No Activity found for intent.
				}
			}
		}
	}
	
	/**
	 * Both rotation controls check bannerService because they may be called before the service
	 * connection arrives or after a disconnect.
	 */
	public void pauseBannerRotation(){
		if(bannerService != null) {
			bannerService.pauseBannerRotation();
		}
	}
	
	public void resumeBannerRotation(){
		if(bannerService != null) {
			bannerService.resumeBannerRotation();
		}
	}
}
