/*
 * A dialog that wraps a DatePicker and is configured entirely from its arguments. These give the
 * initial year, month and day, the title, the button labels and the theme. An optional TimeTravel
 * name stored under "greatScott" limits the selectable range. onCreateDialog builds the picker and
 * the AlertDialog, keeping the picker in a field so the positive button can read the chosen date.
 * The three outcomes (confirm, negative button and cancel) are each reported to the optional
 * listener.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CustomDatePickerFragment extends DialogFragment {
    /**
     * BOTH leaves the range open; PAST caps it with a max date and FUTURE bounds it with a min
     * date.
     */
    public enum TimeTravel {
        BOTH,
        PAST,
        FUTURE
    }

    public interface CustomDatePickerListener {
        void onDateSelected(CustomDatePickerFragment dialog, int year, int month, int dayOfMonth);
        void onNegativeButtonClick(CustomDatePickerFragment dialog);
        void onCancelled(CustomDatePickerFragment dialog);
    }

    private CustomDatePickerListener _listener;
    private DatePicker _datePicker;

    public CustomDatePickerFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int year = args.getInt("year");
        final int month = args.getInt("month");
        final int day = args.getInt("day");
        final int title = args.getInt("title");
        final int positiveResource = args.getInt("positiveResource");
        final int negativeResource = args.getInt("negativeResource");
        final int theme = args.getInt("theme");
        final String timeTravelName = args.getString("greatScott");
        // A missing name means BOTH. A name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        final TimeTravel timeTravel = (timeTravelName == null) ? TimeTravel.BOTH : TimeTravel.valueOf(timeTravelName);

        final int buttonPositive = (positiveResource != 0) ? positiveResource : android.R.string.ok;
        final int buttonNegative = (negativeResource != 0) ? negativeResource : android.R.string.cancel;

        // A theme in the arguments takes precedence over the fragment's own theme. If both are 0,
        // the context is used unwrapped.
        final int selectedTheme = theme != 0 ? theme : getTheme();

        Context context = (selectedTheme == 0) ? getContext() : new ContextThemeWrapper(getContext(), selectedTheme);

        _datePicker = new DatePicker(context);

        // Below API 24, both the spinners and the calendar view are turned on explicitly.
        if (Build.VERSION.SDK_INT < 24) {
            _datePicker.setSpinnersShown(true);
            _datePicker.setCalendarViewShown(true);
        }

        // month is passed straight through, so it follows the zero-based numbering used by
        // DatePicker and GregorianCalendar.
        _datePicker.init(year, month, day, null);

        // The limit is widened so the initial date never falls outside the range. For PAST, an
        // initial date next week sets the max to that date, while a date last year sets the max to
        // now. FUTURE mirrors this, using the earlier of the two as the min.
        if (timeTravel != TimeTravel.BOTH) {
            Calendar now = Calendar.getInstance();
            Calendar selected = new GregorianCalendar(year, month, day);

            if (timeTravel == TimeTravel.PAST) {
                selected = selected.after(now) ? selected : now;
                _datePicker.setMaxDate(selected.getTimeInMillis());
            } else {
                now = selected.before(now) ? selected : now;
                _datePicker.setMinDate(now.getTimeInMillis());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(_datePicker);
        builder.setPositiveButton(buttonPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (_listener != null) {
                    // Reports the picker's current values rather than the initial arguments, so
                    // the user's change is reflected; the month stays zero-based.
                    _listener.onDateSelected(CustomDatePickerFragment.this,
                            _datePicker.getYear(),
                            _datePicker.getMonth(),
                            _datePicker.getDayOfMonth());
                }
            }
        });
        builder.setNegativeButton(buttonNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (_listener != null) {
                    _listener.onNegativeButtonClick(CustomDatePickerFragment.this);
                }
            }
        });

        if (title != 0) {
            builder.setTitle(title);
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels are reported here, separately from onNegativeButtonClick.
        if (_listener != null) {
            _listener.onCancelled(this);
        }
    }

    public void setCustomDatePickerListener(CustomDatePickerListener listener) {
        _listener = listener;
    }
}
