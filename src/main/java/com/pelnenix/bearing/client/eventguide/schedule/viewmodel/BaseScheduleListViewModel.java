package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.databinding.ObservableArrayList;

import com.pelnenix.arch.lifecycle.ObservedViewModel;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilter;
import com.pelnenix.bearing.client.eventguide.schedule.SessionRequirements;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View model for the base schedule list view.
 */
public class BaseScheduleListViewModel extends ObservedViewModel<ObservableArrayList<ScheduleListItemViewModel>>
{
    private String selectedDate = "";
    protected String searchTerm;
    protected ScheduleFilter scheduleFilter;
    private String userIdent = "";
    private OnUserActionsCallback userActionsCallback;

    public interface OnUserActionsCallback
    {
        void onSuccess(boolean isScheduling);
    }

    /**
     * Maps each activity oid to its view model and that model's index in data. It is rebuilt on
     * every deliverResult, so indexes match the list last delivered.
     */
    private Map<String, Pair<ScheduleListItemViewModel, Integer>> viewModelLookup = new HashMap<>();

    /**
     * Getter of selectedDate
     *
     * @return The selected date.
     */
    public String getSelectedDate()
    {
        return selectedDate;
    }

    /**
     * Set the initial filter that will be used in the query (default means none selected.)
     *
     * @param filter The filter to use for query.
     */
    public void setInitialScheduleFilter(ScheduleFilter filter)
    {
        this.scheduleFilter = filter;
    }

    /**
     * Get the schedule filter most recently used to load the list data.
     *
     * @return The schedule filter most recently used in a call to loadScheduleListData.
     */
    public ScheduleFilter getScheduleFilter()
    {
        return scheduleFilter;
    }

    @Override
    protected void deliverResult(ObservableArrayList<ScheduleListItemViewModel> data)
    {
        super.deliverResult(data);

        // Maintain a map of activity oid to view model for faster look-up when updating the list of observables.
        viewModelLookup.clear();
        // When data is null the lookup stays empty, and item-change broadcasts update nothing.
        if (this.data != null)
        {
            for (int i = 0; i < this.data.size(); i++)
            {
                ScheduleListItemViewModel vm = this.data.get(i);
                // If two rows share an activityOid, the later index wins.
                viewModelLookup.put(vm.activityOid, Pair.create(vm, i));
            }
        }
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent)
    {
        if ("com.pelnenix.schedule.scheduleItemsChanged".equals(intent.getAction()))
        {
            String changeType = intent.getStringExtra("changeType");
            String changedOid = intent.getStringExtra("changedOid");

            // Oids not in the current list are ignored, but contentChanged is still set below.
            // With enableReloadWhenContentChanged, the next load then reloads.
            Pair<ScheduleListItemViewModel, Integer> viewModelLookupResult = viewModelLookup.get(changedOid);
            if (viewModelLookupResult != null)
            {
                ScheduleListItemViewModel vm = viewModelLookupResult.first;
                processModelChange(changeType, vm);
                // The same model is set back at its own index so the observable list notifies
                // observers of the changed row.
                data.set(viewModelLookupResult.second, vm);
            }
            contentChanged = true;
        }
        else if ("com.pelnenix.downsync.finished".equals(intent.getAction()))
        {
            // Reload the data if the user has changed since the last load.
            if (!TextUtils.equals(User.getInstance().getIdent(), userIdent))
            {
                // The forced reload also records the new user ident, so the next downsync does not
                // reload again for the same user.
                loadScheduleListData(selectedDate, scheduleFilter, searchTerm, true);
            }
        }
    }

    private void processModelChange(final String changeType, final ScheduleListItemViewModel vm)
    {
        // Unknown change types leave the model as it is.
        switch (changeType)
        {
            case "sessionsAdded":
                if (!vm.isScheduled && userActionsCallback != null)
                {
                    // Only notify the viewcontroller in the case where the item isn't already scheduled.
                    // An add can happen if they intend to add something, or after an unregister. The UI
                    // needs to be resposive, but should only show messages at appropriate times.
                    userActionsCallback.onSuccess(true);
                }

                vm.isScheduled = true;
                vm.isProcessingUserAction = false;
                vm.isReservationPending = false;
                break;
            // The spinner stays on until an added, removed or full broadcast clears it.
            case "sessionsPending":
                vm.isReservationPending = true;
                vm.isProcessingUserAction = true;
                break;
            case "sessionsRemoved":
                vm.isScheduled = false;
                vm.isProcessingUserAction = false;
                vm.isReservationPending = false;
                break;
            // Same as removed, but the row also shows the session as full.
            case "sessionsFull":
                vm.isScheduled = false;
                vm.isProcessingUserAction = false;
                vm.isReservationPending = false;
                vm.sessionState = "full";
                break;
        }
    }

    public void setOnUserActionsCallback(OnUserActionsCallback callback)
    {
        this.userActionsCallback = callback;
    }

    public void clearUserAction()
    {
        userActionsCallback = null;
    }

    /**
     * Load data in the background thread, this method will only execute the request only when something
     * is changed.
     *
     * @param selectedDate Date to return data for.
     * @param scheduleFilter Applied filter, null for no filter.
     * @param searchTerm String to filter on.
     * @param forceRefresh true to ignore cached data and reload regardless of whether values have changed
     * @return true if started a load operation, false if returned the cached data.
     */
    public boolean loadScheduleListData(String selectedDate, ScheduleFilter scheduleFilter, String searchTerm, boolean forceRefresh)
    {
        // we only care about performing a new load if something has changed that warrants it
        boolean shouldReload = shouldReload(selectedDate, scheduleFilter, searchTerm, forceRefresh);

        // The arguments are stored before the task starts, so later shouldReload calls compare
        // against this request even while it is still loading. Clearing contentChanged drops
        // earlier item changes because this load reads fresh data.
        if (shouldReload)
        {
            this.selectedDate = selectedDate;
            this.contentChanged = false;
            this.userIdent = User.getInstance().getIdent();
            LoadScheduleListAsyncTask task = new LoadScheduleListAsyncTask(this);
            this.scheduleFilter = scheduleFilter;
            this.searchTerm = searchTerm;
            ScheduleCriteriaHelper criteria = getScheduleCriteriaHelper(selectedDate, scheduleFilter, searchTerm);
            // Loads run on the serial executor so they complete in order.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, criteria );
        }
        else
        {
            // unnecessary reload, but still need to broadcast.
            deliverResult(data);
        }
        return shouldReload;
    }

    private boolean shouldReload(String selectedDate, ScheduleFilter scheduleFilter, String searchTerm, boolean forceRefresh)
    {
        // TextUtils.equals treats two nulls as equal. Going from a filter to null, or to an
        // unequal filter, reloads; null to null does not.
        return (forceRefresh
                || this.data == null
                || !TextUtils.equals(selectedDate, this.selectedDate)
                || !TextUtils.equals(searchTerm, this.searchTerm)
                || (scheduleFilter == null && this.scheduleFilter != null)
                || (scheduleFilter != null && !scheduleFilter.equals(this.scheduleFilter))
                // if the old selected date, search term or filters have changed then we will need to reload the data
                || (enableReloadWhenContentChanged && contentChanged));
    }

    @Override
    protected IntentFilter getBroadcastIntentFilter()
    {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.schedule.scheduleItemsChanged");
        filter.addAction("com.pelnenix.downsync.finished");
        return filter;
    }

    protected ScheduleCriteriaHelper getScheduleCriteriaHelper(String selectedDate, ScheduleFilter scheduleFilter, String searchTerm)
    {
        return new ScheduleCriteriaHelper.Builder()
                .selectedEvent(Event.getSelectedEvent())
                .listName("activity-tracks")
                .dateValue(selectedDate)
                .searchTerm(searchTerm)
                .scheduleFilter(scheduleFilter)
                .build();
    }

    /**
     * Toggle the specified item in the list view to be one of: reserved, waitlist or none.
     *
     * @param eventOid The current event oid context.
     * @param listItemPosition The index in the list that should be toggled.
     * @param sessionOid The session oid of the session to toggle.
     * @param shouldReserve boolean flag indicating that the intent is to reserve the spot.
     */
    public void toggleAddToScheduleForLimitedCapacitySession(String eventOid, int listItemPosition, String sessionOid, boolean shouldReserve)
    {
        // data must be loaded and listItemPosition must be a valid index, or this throws.
        final ScheduleListItemViewModel listItem = data.get(listItemPosition);
        // Show the loading spinner:
        listItem.isProcessingUserAction = true;
        // Setting the same item back notifies observers so the spinner shows straight away.
        data.set(listItemPosition, listItem);

        // Handle the actual registration
        new ToggleLimitedCapacitySession(eventOid, sessionOid, shouldReserve).execute();
    }

    @Override
    public void onCleared()
    {
        super.onCleared();

        clearUserAction();
    }

    public static class ToggleLimitedCapacitySession extends AsyncTask<Void, Void, Session>
    {
        private String eventOid;
        private boolean intendToAdd;
        private String sessionOid;

        public ToggleLimitedCapacitySession(String eventOid, String sessionOid, boolean intendToAdd)
        {
            this.eventOid = eventOid;
            this.intendToAdd = intendToAdd;
            this.sessionOid = sessionOid;
        }

        @Override
        protected Session doInBackground(Void... params)
        {
            return SyncObject.findFirstByOid(Session.class, sessionOid);
        }

        @Override
        protected void onPostExecute(Session session)
        {
            super.onPostExecute(session);
            if (session == null)
            {
                // The session is not found locally, so no request is sent. Instead the add/remove
                // broadcast is sent with the opposite of the intended action.
                SessionRegistrationState.sendAddRemoveBroadcast(!intendToAdd, sessionOid);
            }
            else
            {
                // The session_capacity feature flag chooses between the current and the legacy
                // scheduling path.
                if (ApplicationSettings.isFeatureEnabled("session_capacity"))
                {
                    SessionRequirements.handleSessionSchedulingRequest(eventOid, session, intendToAdd, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
                }
                else
                {
                    SessionRequirements.handleSessionSchedulingRequestLegacy(eventOid, session, intendToAdd, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
                }
            }
        }
    }

    /**
     * Holds the view model until the load finishes and delivers to it even if it was cleared in
     * the meantime.
     */
    private static class LoadScheduleListAsyncTask extends AsyncTask<ScheduleCriteriaHelper, Void, List<ScheduleListItemViewModel>>
    {
        private BaseScheduleListViewModel viewModel;

        public LoadScheduleListAsyncTask(BaseScheduleListViewModel viewModel)
        {
            this.viewModel = viewModel;
        }

        @Override
        protected List<ScheduleListItemViewModel> doInBackground(ScheduleCriteriaHelper... params)
        {
            ScheduleCriteriaHelper criteria = params[0];
            Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(criteria.getListUri(),
                    null,
                    criteria.getSelection(),
                    criteria.getSelectionArgs(),
                    criteria.getSortOrder());

            List<ScheduleListItemViewModel> items = new ArrayList<>();
            // A null cursor gives an empty list, which is still delivered.
            if (cursor != null)
            {
                try
                {
                    while (cursor.moveToNext())
                    {
                        items.add(ScheduleListItemViewModel.buildScheduleListItemViewModel(cursor));
                    }
                }
                finally
                {
                    // Closed in finally, so the cursor is released even if building a row throws.
                    cursor.close();
                }
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<ScheduleListItemViewModel> scheduleListItemViewModels)
        {
            ObservableArrayList<ScheduleListItemViewModel> observableItems = new ObservableArrayList<>();
            observableItems.addAll(scheduleListItemViewModels);

            // Runs on the main thread, which rebuilds viewModelLookup for the new list.
            viewModel.deliverResult(observableItems);
        }
    }
}
