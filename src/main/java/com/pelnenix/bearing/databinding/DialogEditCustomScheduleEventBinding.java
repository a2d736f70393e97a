/*
 * Binds an edit dialog both ways to an EditCustomScheduleItemViewModel. Each text field's edits
 * are written to the view model through its setter. Any property change of the view model marks
 * the binding dirty and asks for a rebind. executeBindings then copies the view model's values
 * back into the fields and wires the two buttons to it. The dirty flag is guarded by the binding's
 * own lock and is what hasPendingBindings reports. setVariable accepts no variable, so the view
 * model is set only through setViewModel.
 */
package com.pelnenix.bearing.databinding;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.Observable;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * The binding of layout dialog_edit_custom_schedule_event to its variable viewModel, both ways for its
 * text fields (written by hand in place of the generated one).
 */
public class DialogEditCustomScheduleEventBinding extends ViewDataBinding {

    public final EditText name;
    public final EditText location;
    public final EditText start;
    public final EditText end;
    public final EditText note;
    public final TextView invitees;
    public final Button addGuests;
    public final Button save;
    private EditCustomScheduleItemViewModel viewModel;
    private boolean dirty;
    /**
     * Rebinds everything on any property id, not only on the property that changed.
     */
    private final Observable.OnPropertyChangedCallback changed = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            invalidateAll();
        }
    };

    public DialogEditCustomScheduleEventBinding(DataBindingComponent component, View root) {
        // The base class observes no local fields (0); changes arrive through the callback above
        // instead.
        super(component, root, 0);
        name = bindBack(root, R.id.schedule_item_name, EditCustomScheduleItemViewModel::setName);
        location = bindBack(root, R.id.schedule_item_location, EditCustomScheduleItemViewModel::setLocation);
        start = bindBack(root, R.id.schedule_item_start, EditCustomScheduleItemViewModel::setStart);
        end = bindBack(root, R.id.schedule_item_end, EditCustomScheduleItemViewModel::setEnd);
        note = bindBack(root, R.id.schedule_item_note, EditCustomScheduleItemViewModel::setNote);
        invitees = root.findViewById(R.id.schedule_item_invitees);
        addGuests = root.findViewById(R.id.schedule_item_add_guests);
        save = root.findViewById(R.id.schedule_item_save);
        // setRootTag lets DataBindingUtil find this binding from its root view, and invalidateAll
        // schedules the first bind.
        setRootTag(root);
        invalidateAll();
    }

    /** The field's edits go to the view model. */
    private EditText bindBack(View root, int id, BiConsumer<EditCustomScheduleItemViewModel, String> setter) {
        EditText field = root.findViewById(id);
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Edits made before a view model is set are not stored. An edit that makes the
                // view model report a change leads to a rebind, where show leaves the equal text
                // alone.
                if (viewModel != null) {
                    setter.accept(viewModel, text.toString());
                }
            }
        });
        return field;
    }

    public static DialogEditCustomScheduleEventBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.dialog_edit_custom_schedule_event, root, attachToRoot);
    }

    public void setViewModel(EditCustomScheduleItemViewModel viewModel) {
        // Detaching from the old view model stops its changes from rebinding this dialog.
        if (this.viewModel != null) {
            this.viewModel.removeOnPropertyChangedCallback(changed);
        }
        this.viewModel = viewModel;
        if (viewModel != null) {
            viewModel.addOnPropertyChangedCallback(changed);
        }
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before the values are read, so a change arriving during binding sets the
            // flag again and requests another rebind.
            dirty = false;
        }
        // Read once into a local, so every field is bound from the same view model.
        EditCustomScheduleItemViewModel model = viewModel;
        show(name, model, EditCustomScheduleItemViewModel::getName);
        show(location, model, EditCustomScheduleItemViewModel::getLocation);
        show(start, model, EditCustomScheduleItemViewModel::getStart);
        show(end, model, EditCustomScheduleItemViewModel::getEnd);
        show(note, model, EditCustomScheduleItemViewModel::getNote);
        show(invitees, model, EditCustomScheduleItemViewModel::getInvitees);
        // With no view model, both buttons lose their click listeners.
        addGuests.setOnClickListener(model == null ? null : model::onAddGuestsClicked);
        save.setOnClickListener(model == null ? null : model::onSaveClicked);
    }

    /** Sets the text when it differs, so that a field being edited keeps its cursor. */
    private static void show(TextView view, EditCustomScheduleItemViewModel model,
                             Function<EditCustomScheduleItemViewModel, String> getter) {
        String text = model == null ? null : getter.apply(model);
        // Example: a field showing "Room 2" with a getter returning "Room 2" is not set again, so
        // its cursor stays. A null value compares as "", so an empty field is not reset.
        if (!TextUtils.equals(view.getText(), text == null ? "" : text)) {
            view.setText(text);
        }
    }
}
