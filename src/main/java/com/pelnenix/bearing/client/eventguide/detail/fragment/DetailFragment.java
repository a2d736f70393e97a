package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DetailOptionallyLoginCallback;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.EditNotesFragment;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * Base for detail screens. It loads the T with this fragment's oid off the main thread, lets the
 * subclass build related objects there, then finishes setup on the main thread.
 */
public abstract class DetailFragment<T extends SyncObject> extends Fragment {
	private static final String TAG = DetailFragment.class.getSimpleName();

	protected ContentObserver contentObserver;

	private T dataModel;

	private String oid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		if (getArguments() != null) {
			this.oid = getArguments().getString("oid");
		}

		if (savedInstanceState != null) {
			// Runs only on recreation: a restored login dialog needs this instance's listener
			// again.
			Fragment fragment = getFragmentManager().findFragmentByTag("optionalLoginDialog");
			if (fragment instanceof AlertDialogFragment) {
				((AlertDialogFragment) fragment).setDelegate(getOptionalLoginDialogOnClickListener());
			}
			// Unchecked cast. Only Parcelable models are ever saved, so other models come back
			// null here and are rebuilt in loadData.
			this.dataModel = (T) savedInstanceState.getParcelable("dataModel");
		}
	}

	abstract Class<? extends T> getDataModelClass();

	protected T getDataModel() {
		return this.dataModel;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		loadData(savedInstanceState);
	}

	protected void loadData(Bundle savedInstanceState) {
		// Loads run on the thread pool and are not serialized. The content observer starts one per
		// change, and each load assigns dataModel.
		new AsyncTask<Bundle, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Bundle... params) {
				boolean success = false;
				Bundle savedInstanceState = null;
				if (params != null && params.length > 0) {
					savedInstanceState = params[0];
				}
				// Build the data model when none was restored from the saved state.
				if ((dataModel == null || savedInstanceState == null) && !TextUtils.isEmpty(oid)) {
					dataModel = buildDataModel();
				}

				// The Activity may be detached while the data is being retrieved.
				try {
					// success stays false when detached or on IllegalStateException, so
					// onPostExecute skips all UI work.
					if (isAdded()) {
						buildOtherObjects(savedInstanceState);
						success = true;
					}
				} catch (IllegalStateException exception) {
					CCLogger.warn(TAG, "buildOtherObjects", "Activity might be destroyed - " + exception.getMessage());
				}
				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (!success || !isAdded()) {
					return;
				}
				// The title is set before the metric is logged because logPageViewedMetric reads
				// the activity title.
				onFinishFetchingAllRelatedObjects();
				setupTitleBarText();
				logPageViewedMetric();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, savedInstanceState);
	}

	protected void logPageViewedMetric() {
		CharSequence title = "";
		if (getActivity() != null) {
			title = getActivity().getTitle();
		}
		TrackedParameterMap optionalParams = new TrackedParameterMap();
		// A detached fragment or a null activity title logs "".
		optionalParams.put(TrackedParameterType.VIEW_TITLE,(title != null) ? title : "");
		AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), optionalParams);
	}

	/**
	 * Builds the main data model by looking up the object of the data model class with this fragment's oid. It is
	 * executed in the background while loading data.
	 */
	protected T buildDataModel() {
		if (!TextUtils.isEmpty(oid)) {
			return SyncObject.findFirstByOid(getDataModelClass(), oid);
		}
		return null;
	}

	/**
	 * Abstract method of constructing the extra Objects which need to be referenced after creation of main dataModel.
	 * It is executed in the background while loading data.
	 */
	protected abstract void buildOtherObjects(Bundle savedInstanceState);

	/**
	 * It is executed after buildOtherObjects method, which means as long as it is called all required data will be
	 * fetched or created. We can safely do related initializations here.
	 */
	protected abstract void onFinishFetchingAllRelatedObjects();

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() instanceof BaseDrawerOrBottomNavActivity && !ApplicationDelegate.isTablet()) {
			((BaseDrawerOrBottomNavActivity) getActivity()).showUpButton();
		}
		// Refreshed on every start, which can be before the data has loaded.
		setupTitleBarText();
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);

		// Non-Parcelable models are not saved and are rebuilt after recreation.
		if (dataModel instanceof Parcelable) {
			outBundle.putParcelable("dataModel", (Parcelable) dataModel);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Subclasses register the observer themselves; it is removed on each stop.
		unregisterContentObserver();
	}

	protected ContentObserver getContentObserver() {
		if (contentObserver == null) {
			// new Handler() takes the calling thread's looper, so the first call must be on a
			// looper thread such as the main thread. Each change reloads with a null bundle,
			// forcing a rebuild.
			contentObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange, Uri uri) {
					super.onChange(selfChange, uri);

					loadData(null);
				}
			};
		}
		return contentObserver;
	}

	protected void registerContentObserver(Uri uri) {
		// notifyForDescendants is false: only changes to this exact URI are reported.
		getContext().getContentResolver().registerContentObserver(uri, false, getContentObserver());
	}

	protected void unregisterContentObserver() {
		if (contentObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(contentObserver);
		}
	}

	/**
	 * Abstract method for updating different title on different DetailFragment. It may deal with updating the current
	 * title when loading or loaded status has changed.
	 */
	protected abstract String setupTitleBarText();

	protected String getOid() {
		// Prefers the loaded model's oid over the argument.
		return dataModel != null ? dataModel.getOid() : this.oid;
	}

	/**
	 * Runs the access check for the given action to decide whether it may proceed.
	 *
	 * @param action   any action that user try to perform.
	 * @return if this action has been redirected
	 */
	protected boolean actionRedirected(SyncableAction action) {
		// Any result other than PROCEED_TO_CONTENT counts as redirected. Without an AccessHandler
		// the action proceeds.
		return handleAccess(action) != NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
	}

	private NavigationAccessController.AuthenticationAction handleAccess(SyncableAction action) {
		NavigationAccessController.AuthenticationAction authenticationAction = NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
		AccessHandler accessHandler = AccessHandler.get(getActivity());

		if (accessHandler != null) {
			// Share and photo use the hidden-attendee access check; all other actions use the
			// general one.
			if (action == SyncableAction.SHARE_TO_COMPASS_ITEM || action == SyncableAction.PHOTO) {
				authenticationAction = accessHandler.handleAccessCheckforHiddenAttendee(action, null, "nx://detail");
			} else {
				authenticationAction = accessHandler.handleAccess(action, null, "nx://detail");
			}
		}

		return authenticationAction;
	}

	private AlertDialogFragment.DialogOnClickListener getOptionalLoginDialogOnClickListener() {
		return new AlertDialogFragment.DialogOnClickListener() {
			@Override
			public void doPositiveClick(AlertDialogFragment fragment) {
				//If "Login" has been tapped, then we should redirect the user to login page
				AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);
			}

			@Override
			public void doNegativeClick(AlertDialogFragment fragment) {
				super.doNegativeClick(fragment);
				if (DetailFragment.this instanceof DetailOptionallyLoginCallback) {
					((DetailOptionallyLoginCallback) DetailFragment.this).onOptionalLoginIgnored(fragment);
				}
			}
		};
	}

	protected void showLoginOptionDialog(String settingName, int dialogType) {
		// The setting is stored as "true" before the dialog shows, so it holds whichever button is
		// tapped.
		AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), settingName);

		AlertDialogFragment fragment = new AlertDialogFragment();
		fragment.setArguments(
				getString(R.string.optional_login_dialog_title),
				getString(R.string.optional_login_dialog_body),
				getString(R.string.universal_login_action),
				getString(R.string.universal_continue));

		Bundle extra = new Bundle();
		extra.putInt("optionalLoginDialogType", dialogType);
		fragment.setArguments(extra);

		fragment.setDelegate(getOptionalLoginDialogOnClickListener());
		// This tag must match the lookup in onCreate for the delegate to be reattached after
		// recreation.
		fragment.show(getFragmentManager(), "optionalLoginDialog");
	}
	protected void showDetailEditNotesFragment() {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		Fragment fragment = new EditNotesFragment();
		Bundle args = new Bundle();
		args.putString("oid", getOid());
		args.putString("tableName", getNoteTableName());
		fragment.setArguments(args);

		// Replaces this fragment inside its own container. The back stack entry lets Back return
		// to the detail.
		fragmentManager.beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null)
				.replace(getId(), fragment, "edit_notes_fragment_tag")
				.commit();
	}

	/**
	 * Returns the title of the detail content.
	 *
	 * @return detail content type
	 */
	protected abstract String getDetailContentTitle();

	/**
	 * Get the String name of the appropriate table
	 */
	protected abstract String getTableName();

	/**
	 * Get a String corresponding to the name of the table containing the content for a Note. By default, this will
	 * simply be the table for the current detail pages content however it is possible for certain detail pages to use
	 * note tables in other detail pages.
	 */
	protected String getNoteTableName() {
		// Defaults to the detail's own table; override to store notes against another table.
		return getTableName();
	}

}
