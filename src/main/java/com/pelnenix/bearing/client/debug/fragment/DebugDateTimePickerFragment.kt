/*
 * Shows a dialog with two tabbed pages, a date picker and a time picker, which both edit one
 * shared Calendar. The pickers' change listeners write into that calendar and then rewrite the two
 * tab titles through the adapter, which keeps the titles and the pages in matching lists. Save
 * stores the calendar's epoch millis for the selected event through PreferencesHelper, and cancel
 * stores 0L instead. Each button then reports to the target fragment through onActivityResult and
 * dismisses the dialog. The millis survive recreation through the instance state bundle, and pages
 * that the child fragment manager restores are given the listeners and calendar again in
 * onCreateView.
 */
package com.pelnenix.bearing.client.debug.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.util.GuideHelper
import com.pelnenix.bearing.client.global.helper.PreferencesHelper
import com.pelnenix.bearing.client.model.Event
import com.google.android.material.tabs.TabLayout
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

class DebugDateTimePickerFragment : DialogFragment() {
    /**
     * Null until onCreateView builds it, so updateTabs does nothing before then; each view
     * creation replaces it with a new adapter.
     */
    private var adapter: DateTimePickerAdapter? = null
    /**
     * Starts from GuideHelper.getToday in the selected event's time zone, or the device zone when
     * Event gives null. Both pages receive this same Calendar object, so every edit lands here and
     * a page whose view is rebuilt reads the latest value.
     */
    private var dateTime = GuideHelper.getToday(Event.getSelectedEventTimeZone() ?: TimeZone.getDefault())

    private val dateChangedListener = object : DatePicker.OnDateChangedListener {
        override fun onDateChanged(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
            // Calendar.set(year, month, date) leaves the hour and minute as they were. The month
            // is zero-based in both DatePicker and Calendar, so the third month arrives and is
            // stored as 2.
            dateTime.set(year, monthOfYear, dayOfMonth)
            updateTabs()
        }

    }

    private val timeChangedListener = object : TimePicker.OnTimeChangedListener {
        override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
            // hourOfDay runs from 0 to 23 even though the picker shows a 12-hour clock, so 3:15 PM
            // arrives as 15 and 15; seconds and milliseconds keep their earlier values.
            dateTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
            dateTime.set(Calendar.MINUTE, minute)
            updateTabs()
        }
    }

    private fun updateTabs() {
        // Positions 0 and 1 depend on onCreateView adding the date page before the time page. Both
        // formats use the calendar's own zone, so the titles match what the pickers show.
        // setPageTitle notifies the adapter, and the TabLayout linked through setupWithViewPager
        // then reads the new titles.
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        dateFormat.timeZone = dateTime.timeZone
        adapter?.setPageTitle(0, dateFormat.format(dateTime.time))

        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        timeFormat.timeZone = dateTime.timeZone
        adapter?.setPageTitle(1, timeFormat.format(dateTime.time))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the millis are kept; the zone comes again from the field initializer after
        // recreation.
        outState.putLong("dateTime", dateTime.timeInMillis)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.date_time_picker_fragment, container, false)

        val tabLayout: TabLayout = fragmentView.findViewById(R.id.dateTimePickerTabLayout)
        val viewPager = fragmentView.findViewById<ViewPager>(R.id.dateTimePickerViewPager)

        val saveButton = fragmentView.findViewById<Button>(R.id.dateTimePickerSaveButton)
        saveButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Stores the shared calendar's epoch millis, keyed by the selected event's oid.
                PreferencesHelper.setUsingCustomTime(Event.getSelectedEventOid(), dateTime.timeInMillis)

                val fragment = targetFragment
                if (fragment != null) {
                    // Both buttons use request code 42 with null data, so the result code (1 here,
                    // 0 on cancel) is the only difference the target sees. The call comes after
                    // the preference write.
                    fragment.onActivityResult(42, 1, null)
                }
                dismiss()
            }

        })
        val cancelButton = fragmentView.findViewById<Button>(R.id.dateTimePickerCancelButton)
        cancelButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Writes 0L for the same event where save writes the chosen millis.
                PreferencesHelper.setUsingCustomTime(Event.getSelectedEventOid(), 0L)

                val fragment = targetFragment
                if (fragment != null) {
                    fragment.onActivityResult(42, 0, null)
                }
                dismiss()
            }

        })

        // After recreation the saved time comes back, and the pages the child manager restored
        // (which the pager shows in place of new ones) get the listeners and calendar again.
        savedInstanceState?.let { dateTime.timeInMillis = it.getLong("dateTime") }
        for (page in childFragmentManager.fragments) {
            (page as? DatePickerFragment)?.let { it.listener = dateChangedListener; it.date = dateTime }
            (page as? TimePickerFragment)?.let { it.listener = timeChangedListener; it.date = dateTime }
        }

        // A fresh adapter and fresh pages are built on every view creation. The tabs show "Date"
        // and "Time" until the first change, because updateTabs is not called here.
        adapter = DateTimePickerAdapter(childFragmentManager)
        // Date and time picker initialized with current date/time.
        adapter?.addFragment("Date", DatePickerFragment.createInstance(dateChangedListener, dateTime))
        adapter?.addFragment("Time", TimePickerFragment.createInstance(timeChangedListener, dateTime))

        viewPager.setAdapter(adapter)
        tabLayout.setupWithViewPager(viewPager)

        return fragmentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Reads year, month and day from date only when its view is created, and passes the user's
     * changes to listener. Both fields are set by createInstance or by the parent's rewiring loop;
     * without either, the page shows the current date and reports nowhere.
     */
    class DatePickerFragment : Fragment() {
        var date: Calendar = Calendar.getInstance()
        var listener: DatePicker.OnDateChangedListener? = null
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val year = date.get(Calendar.YEAR)
            val month = date.get(Calendar.MONTH)
            val day = date.get(Calendar.DAY_OF_MONTH)

            val datePickerView = inflater.inflate(R.layout.date_picker, container, false)
            val datePicker: DatePicker = datePickerView.findViewById(R.id.dateTimePickerDatePicker)

            // init attaches the listener on every API level (setOnDateChangedListener exists only
            // from API 26), so date changes reach dateTime and the tab title.
            datePicker.init(year, month, day, listener)
            datePicker.updateDate(year, month, day)

            return datePickerView
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        companion object {
            fun createInstance(dateSetListener: DatePicker.OnDateChangedListener?, calendar: Calendar): DatePickerFragment {
                val datePickerFragment = DatePickerFragment()
                datePickerFragment.listener = dateSetListener
                datePickerFragment.date = calendar
                return datePickerFragment
            }
        }
    }

    /**
     * Reads the hour and minute from date only when its view is created, and hands changes to
     * listener. The parent sets both fields the same way it does for the date page.
     */
    class TimePickerFragment : Fragment() {
        var date: Calendar = Calendar.getInstance()
        var listener: TimePicker.OnTimeChangedListener? = null
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // HOUR_OF_DAY gives 0 to 23, for example 15 for 3 PM, which the picker then shows as 3
            // PM.
            val hour = date.get(Calendar.HOUR_OF_DAY)
            val minute = date.get(Calendar.MINUTE)

            val timePickerView = inflater.inflate(R.layout.time_picker, container, false)
            val timePicker = timePickerView.findViewById<TimePicker>(R.id.dateTimePickerTimePicker)

            // setHour and setMinute exist only from API 23; these setters work on every level the
            // app runs on.
            timePicker.currentHour = hour
            timePicker.currentMinute = minute
            // Affects only the display; the listener still receives hours from 0 to 23.
            timePicker.setIs24HourView(false)

            // The listener is attached after the hour and minute are set, so filling in the
            // starting time does not fire updateTabs.
            timePicker.setOnTimeChangedListener(listener)

            return timePickerView
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        companion object {
            fun createInstance(timeSetListener: TimePicker.OnTimeChangedListener?, calendar: Calendar): TimePickerFragment {
                val timePickerFragment = TimePickerFragment()
                timePickerFragment.listener = timeSetListener
                timePickerFragment.date = calendar
                return timePickerFragment
            }
        }
    }

    /**
     * Keeps titles and pages in two parallel lists indexed by position, and addFragment fills both
     * in the same order. setPageTitle on a position not yet added throws
     * IndexOutOfBoundsException.
     */
    inner class DateTimePickerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragmentList: MutableList<Fragment> = ArrayList()
        private val fragmentTitlesList: MutableList<String> = ArrayList()
        fun addFragment(title: String, fragment: Fragment) {
            fragmentTitlesList.add(title)
            fragmentList.add(fragment)
        }

        fun setPageTitle(position: Int, title: String) {
            fragmentTitlesList[position] = title
            notifyDataSetChanged()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return fragmentTitlesList[position]
        }

        /**
         * Returns the stored instance. FragmentPagerAdapter calls this only when no fragment for
         * the position is already attached in the manager.
         */
        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }
    }
}
