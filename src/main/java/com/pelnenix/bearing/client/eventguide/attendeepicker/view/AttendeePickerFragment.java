package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.databinding.AttendeePickerBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks attendees of the event: a search lists them, a tap picks one (a removable name above the list).
 * The guest picker answers Done with RESULT_OK and "selectedAttendees"; attendees of "immutableAttendees"
 * are shown and stay. Subclasses change the texts (setupResources) and the menu.
 */
public class AttendeePickerFragment extends Fragment {
    protected AttendeePickerBinding binding;
    protected AttendeePickerViewModel viewModel;
    private String defaultEmptyStateText;
    private final List<Attendee> matches = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        viewModel = new AttendeePickerViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = AttendeePickerBinding.inflate(inflater, container, false);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        binding.attendeeList.setAdapter(adapter);
        binding.attendeeList.setOnItemClickListener((parent, view, position, id) -> {
            addAttendeeToView(matches.get(position), true);
            binding.searchText.setText("");
        });
        binding.searchIcon.setOnClickListener(view -> {
            view.setVisibility(View.GONE);
            binding.searchText.setVisibility(View.VISIBLE);
        });
        binding.searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                matches.clear();
                adapter.clear();
                if (text.toString().trim().isEmpty()) {
                    showEmptyStatePage("emptyStateDefault");
                    return;
                }
                matches.addAll(viewModel.search(text.toString()));
                for (Attendee attendee : matches) {
                    adapter.add(attendee.fullNameWithSuffix());
                }
                showEmptyStatePage(matches.isEmpty() ? "emptyStateNoResults" : null);
            }
        });
        Bundle extras = getActivity().getIntent().getExtras() != null ? getActivity().getIntent().getExtras() : new Bundle();
        Parcelable[] immutable = extras.getParcelableArray("immutableAttendees");
        for (Attendee attendee : SyncObject.restoreObjectFromParcelableArray(immutable, Attendee.class)) {
            addAttendeeToView(attendee, false);
        }
        ArrayList<Attendee> selected = (savedInstanceState != null ? savedInstanceState : extras).getParcelableArrayList("selectedAttendees");
        for (Attendee attendee : selected == null ? new ArrayList<Attendee>() : selected) {
            addAttendeeToView(attendee, true);
        }
        setupResources();
        return binding.getRoot();
    }

    protected void setupResources() {
        getActivity().setTitle(R.string.attendee_picker_title);
        setDefaultEmptyStateText(getString(R.string.attendee_picker_help));
        showEmptyStatePage("emptyStateDefault");
    }

    public void setDefaultEmptyStateText(String text) {
        defaultEmptyStateText = text;
    }

    /** "emptyStateDefault" (the help text), "emptyStateNoResults", or null for the list. */
    public void showEmptyStatePage(String key) {
        binding.emptyState.setVisibility(key == null ? View.GONE : View.VISIBLE);
        binding.attendeeList.setVisibility(key == null ? View.VISIBLE : View.GONE);
        binding.emptyState.setText("emptyStateDefault".equals(key) ? defaultEmptyStateText : getString(R.string.attendee_picker_no_results));
    }

    /** Shows the attendee as picked; a removable one is among the selected attendees and a tap removes it. */
    public void addAttendeeToView(Attendee attendee, boolean isRemovable) {
        TextView name = new TextView(getContext());
        name.setText(attendee.fullNameWithSuffix());
        name.setTag(attendee);
        if (isRemovable) {
            viewModel.getSelectedAttendees().add(attendee);
            name.setOnClickListener(this::removeAttendeeFromView);
        }
        binding.selectedAttendees.addView(name);
    }

    public void removeAttendeeFromView(View attendeeView) {
        if (attendeeView != null) {
            binding.selectedAttendees.removeView(attendeeView);
            viewModel.getSelectedAttendees().remove(attendeeView.getTag());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, R.id.action_done, Menu.NONE, R.string.attendee_picker_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }
        getActivity().setResult(Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selectedAttendees",
                viewModel.getSelectedAttendees()));
        getActivity().finish();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("selectedAttendees", viewModel.getSelectedAttendees());
    }
}
