package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.databinding.ObservableField;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;

/**
 * The appointment of a detail screen: loaded off the main thread into an observable field (which
 * tells of every load, also one that found nothing); deleting it closes the screen.
 */
public class AppointmentViewModel {
    public final ObservableField<Appointment> appointment = new ObservableField<>();
    private final AppointmentDataModel dataModel;
    private String oid;

    public AppointmentViewModel(String oid, AppointmentDataModel dataModel) {
        this.oid = oid;
        this.dataModel = dataModel;
    }

    public Appointment getData() {
        return appointment.get();
    }

    public void restoreState(Bundle savedInstanceState) {
        if (oid == null && savedInstanceState != null) {
            oid = savedInstanceState.getString("appointment_oid");
        }
    }

    public void saveInstanceState(Bundle outState) {
        outState.putString("appointment_oid", oid);
    }

    /** Loads unless an appointment is loaded already and no reload is asked for. */
    public void loadData(boolean forceReload) {
        if (!forceReload && getData() != null) {
            return;
        }
        new AsyncTask<Void, Void, Appointment>() {
            @Override
            protected Appointment doInBackground(Void... voids) {
                return dataModel.loadAppointment(oid);
            }

            @Override
            protected void onPostExecute(Appointment loaded) {
                if (loaded == getData()) {
                    appointment.notifyChange();
                } else {
                    appointment.set(loaded);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Deletes the appointment, then the screen closes with item status 3 (deleted). */
    public void deleteAppointment(final FragmentActivity activity) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                dataModel.deleteAppointment(oid);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("itemStatusKey", 3));
                activity.finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
