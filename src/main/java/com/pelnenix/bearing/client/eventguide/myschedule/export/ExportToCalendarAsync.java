/*
 * Exports the user's filtered schedule to a device calendar off the main thread and reports the
 * outcome with a toast. doInBackground builds a CalendarExporter and logs the number of filtered
 * schedule items. It then creates a calendar for the user's display email in the given color and
 * exports the events. A result of -1 marks failure of either step; any other value is the
 * exporter's event count.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.model.User;

public class ExportToCalendarAsync extends AsyncTask<Void, Void, Integer> {

    private Context context;
    private final Integer backgroundColor;

    public ExportToCalendarAsync(Context context, Integer backgroundColor) {
        this.context = context;
        this.backgroundColor = backgroundColor;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        CalendarExporter calendarExporter = new CalendarExporter(context);

        AnalyticsEngine.logCalendarExport(calendarExporter.getFilteredScheduleItem().size());

        String displayEmail = User.getInstance().getDisplayEmail();
        // Because && short-circuits, exportEvents runs only when createCalendar returned true.
        if(calendarExporter.createCalendar(displayEmail, backgroundColor) && calendarExporter.exportEvents()) {
            return calendarExporter.getCalendarEventCount();
        }
        else {
            return -1;
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
        super.onPostExecute(count);

        // Only -1 means failure, so a count of 0 still shows the success message.
        if(count != -1) {
            Toast.makeText(
                    context,
                    R.string.schedule_my_schedule_export_success_message,
                    Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(
                    context,
                    R.string.schedule_my_schedule_export_failure_message,
                    Toast.LENGTH_SHORT).show();

        }
    }

}
