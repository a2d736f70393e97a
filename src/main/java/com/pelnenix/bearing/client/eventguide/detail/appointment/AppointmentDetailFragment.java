/*
 * Shows the details of one appointment, picked by the "oid" fragment argument, through an
 * AppointmentViewModel. A change callback on the view model's appointment observable redraws the
 * screen. The list is rebuilt from section binders each time it is drawn. When the loaded
 * appointment is editable, the options menu offers edit and delete. Edit opens an activity with
 * request code 121, and the data is reloaded when that activity reports item status 2. Delete asks
 * for confirmation in an AlertDialogFragment before calling the view model.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.databinding.Observable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.adapter.AppointmentMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SimpleTextDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.EditScheduleItemIntentBuilder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.util.ProgressUtil;

import java.util.ArrayList;
import java.util.List;

public class AppointmentDetailFragment extends Fragment {
	/**
	 * Created with the fragment and handed to the view model in onCreate.
	 */
	AppointmentDataModel dataModel = new AppointmentDataModel();
	AppointmentViewModel viewModel;
	/**
	 * Stays null when the fragment has no arguments, and is passed to the view model as it is.
	 */
	private String oid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			this.oid = getArguments().getString("oid");
		}
		viewModel = new AppointmentViewModel(oid, dataModel);
		// showAppointment sets the title first and returns early when there is no view yet, so a
		// change that comes before onCreateView only updates the title.
		viewModel.appointment.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
			@Override
			public void onPropertyChanged(Observable sender, int propertyId) {
				showAppointment(viewModel.getData());
			}
		});
		setHasOptionsMenu(true);
		// A dialog under the "alertDialog" tag can outlive a recreated fragment, so it gets a new
		// delete listener bound to this instance.
		Fragment fragment = getFragmentManager().findFragmentByTag("alertDialog");
		if (fragment instanceof AlertDialogFragment) {
			((AlertDialogFragment) fragment).setDelegate(getAppointmentOnDeleteListener());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_detail_main_list, container, false);
	}

	/**
	 * Does nothing when no event is selected or the builder returns null. Otherwise the intent
	 * carries the event, the appointment type, the oid and the name, and the 121 request code is
	 * matched in onActivityResult.
	 */
	private void editScheduleItem() {
		Event event = Event.getSelectedEvent();
		if (event != null) {
			Intent intent = EditScheduleItemIntentBuilder
					.newInstance(event, viewModel.appointment.get().getAppointmentType())
					.scheduleItem(oid)
					.title(viewModel.appointment.get().getName())
					.build(getContext());

			if (intent != null) {
				startActivityForResult(intent, 121);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Until the appointment has loaded, no menu is inflated. showAppointment later calls
		// invalidateOptionsMenu, so this runs again once the data is there.
		if (viewModel != null && viewModel.appointment != null && viewModel.appointment.get() != null) {
			if (viewModel.appointment.get().isEditable()) {
				inflater.inflate(R.menu.appointment_detail_fragment_menu, menu);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including unknown ones after they go to super.
		switch (item.getItemId()) {
			case R.id.action_delete:
				onDelete();
				break;
			case R.id.action_edit:
				editScheduleItem();
				break;
			default:
				super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ProgressBar progressBar = view.findViewById(R.id.view_detail_main_progressbar);

		ProgressUtil.themeIndeterminateProgressBarWithAppTheme(progressBar);

		// Data already held by the view model, for example after the view is recreated, is drawn
		// at once, before state is restored and loading starts.
		if (viewModel.getData() != null) {
			showAppointment(viewModel.getData());
		}

		// State is restored before loadData(false) so that the load sees the restored values. The
		// edit flow reloads with true instead.
		viewModel.restoreState(savedInstanceState);
		viewModel.loadData(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() instanceof BaseDrawerOrBottomNavActivity && !ApplicationDelegate.isTablet()) {
			((BaseDrawerOrBottomNavActivity) getActivity()).showUpButton();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		viewModel.saveInstanceState(outBundle);
	}

	/**
	 * Returns the appointment name, "" for a null appointment, or null when detached from an
	 * activity. The returned value is also the analytics view title.
	 */
	protected String setupTitleBarText(Appointment appointment) {
		String title = null;
		if (getActivity() != null) {
			if (appointment != null) {
				title = appointment.getName();
			} else {
				title = "";
			}

			getActivity().setTitle(title);
		}

		return title;
	}

	@SuppressWarnings("deprecation")
	public void showAppointment(Appointment appointment) {
		String title = setupTitleBarText(appointment);
		View self = getView();
		if (self == null) {
			return;
		}
		self.findViewById(R.id.view_detail_main_progressbar).setVisibility(View.GONE);

		// A new adapter is built on every call, so a null appointment leaves an empty list that is
		// still shown.
		final RecyclerViewListBindAdapter adapter = new RecyclerViewListBindAdapter();
		if (appointment != null) {
			final List<RecyclerViewDataBinder> binders = new ArrayList<>();
			binders.add(new AppointmentMainSectionDataBinder(adapter, appointment));
			final String description = appointment.getDescription();

			if (!TextUtils.isEmpty(description)) {
				binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.appointment_detail_description_title)));
				binders.add(new SimpleTextDataBinder(adapter, R.layout.session_detail_description_simple, R.id.session_detail_description_simple, description));
			}

			// The requested-by section needs both lists to be non-empty. For example, one
			// requester and zero attendees gives no section.
			if (appointment.getRequesters().size() > 0 && appointment.getAttendees().size() > 0) {
				binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.appointment_detail_requested_by_title)));
				binders.add(new AppointmentAttendeesDataBinder(adapter, appointment.getRequesters()));
			}
			
			Event myEvent = Event.getSelectedEvent();
			// Attendees are hidden only when all of these hold: an event is selected, the
			// "ext_appts_option" feature is on, the event's appointment mode is "other", and the
			// user is not the requester. If the user is the requester, the attendees are shown.
			boolean externalAppointmentsEnabled = myEvent != null && ApplicationSettings.isFeatureEnabled("ext_appts_option") && "other".equals(myEvent.getAppointmentMode());
			boolean notSelfRequested = !appointment.isSelfRequester();
			boolean shouldHideAttendees = externalAppointmentsEnabled && notSelfRequested;
			if (!shouldHideAttendees && appointment.getAttendees().size() > 0) {
				binders.add(new SectionHeaderDataBinder(adapter, getString(R.string.appointment_detail_attendees_title)));
				binders.add(new AppointmentAttendeesDataBinder(adapter, appointment.getAttendees()));
			}
			
			adapter.addAllBinder(binders);
			// Makes onCreateOptionsMenu check isEditable again with the loaded appointment.
			if (getActivity() != null) {
				getActivity().invalidateOptionsMenu();
			}
		}

		RecyclerView view = self.findViewById(R.id.view_detail_main_recyclerview);
		view.setLayoutManager(new LinearLayoutManager(getActivity()));
		view.setAdapter(adapter);
		view.setVisibility(View.VISIBLE);

		// Log page view metric for this page.
		TrackedParameterMap optionalParams = new TrackedParameterMap();
		// A page view is logged on every call, including each redraw from the property callback.
		optionalParams.put(TrackedParameterType.VIEW_TITLE, title);
		AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), optionalParams);
	}

	private void onDelete() {
		AlertDialogFragment.buildAndShowDialog(R.string.universal_delete, R.string.schedule_new_schedule_item_delete_item_dialog_message,
				R.string.universal_ok, R.string.universal_cancel, getActivity(), getAppointmentOnDeleteListener());
	}

	// Initializes delegate
	private AlertDialogFragment.DialogOnClickListener getAppointmentOnDeleteListener() {
		// Only the positive click is handled. It deletes through the view model using the current
		// activity, and nothing happens when the view model is null.
		return new AlertDialogFragment.DialogOnClickListener() {

			@Override
			public void doPositiveClick(AlertDialogFragment fragment) {
				if (viewModel != null) {
					viewModel.deleteAppointment(getActivity());
				}
			}
			// Does nothing for negative click
		};
	}

	// Reload the data when the edit screen returns item status 2
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == 121) {
			// Stays -1 when there is no result intent or extra. Any status other than 2 leaves the
			// data as it is.
			int itemStatus = -1;
			if (data != null) {
				itemStatus = data.getIntExtra("itemStatusKey", -1);
			}
			if (viewModel != null && itemStatus == 2) {
				viewModel.loadData(true);
			}
		}
	}
}
