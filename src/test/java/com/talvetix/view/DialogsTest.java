/*
 * Shows AlertDialogFragment and CustomDatePickerFragment in a resumed activity and drives their
 * buttons. Each show or click idles the main looper so the fragment transaction commits and button
 * callbacks and dismissals run before asserting. Listener callbacks append to events, so a test
 * can check the exact order of positive, negative, cancel and picked dates. The date picker tests
 * also check which minimum or maximum date the "greatScott" argument sets.
 */
package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private AppCompatActivity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * The dialog is only created once the show transaction runs, which idling forces; before that
     * getDialog returns null.
     */
    private AlertDialog show(DialogFragment fragment) {
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * performClick alone does not finish the work, so idling lets posted dismissal and listener
     * calls complete.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers both button listeners and the cancel listener, each logging one word to events.
     */
    private AlertDialogFragment withListeners(AlertDialogFragment fragment) {
        fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            public void onAlertDialogPositiveButton(AlertDialogFragment dialog) { events.add("positive"); }
            public void onAlertDialogNegativeButton(AlertDialogFragment dialog) { events.add("negative"); }
        });
        fragment.setAlertDialogFragmentCancelListener(dialog -> events.add("cancelled"));
        return fragment;
    }

    @Test
    public void alertDialogShowsItsArgumentsAndReportsEachButtonAndCancel() {
        // Resource id overload with title, message, positive label and negative label.
        AlertDialogFragment fragment = withListeners(AlertDialogFragment.newInstance(
                android.R.string.dialog_alert_title, android.R.string.copy, android.R.string.yes, android.R.string.no));
        AlertDialog dialog = show(fragment);

        assertEquals(activity.getString(android.R.string.copy), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(android.R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(android.R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // A second dialog built with the String overload is cancelled rather than clicked to reach
        // the cancel listener, and events are checked once all three have fired.
        dialog = show(withListeners(AlertDialogFragment.newInstance("Again", true)));
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("positive", "negative", "cancelled"), events);
    }

    @Test
    public void alertDialogWithoutListenerDismissesAndStringsWin() {
        // No listener is set, so clicking positive only dismisses; with false there is no visible
        // negative button and the positive label defaults to OK.
        AlertDialog dialog = show(AlertDialogFragment.newInstance("Title", "Plain message", false));
        assertEquals("Plain message", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(android.R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());

        // With true, a negative button labelled Cancel appears, and it also dismisses.
        dialog = show(AlertDialogFragment.newInstance(android.R.string.copy, true));
        assertEquals(activity.getString(android.R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
    }

    /**
     * Puts the arguments in a bundle under the keys the fragment reads; in these tests
     * "greatScott" is PAST, FUTURE or null.
     */
    private CustomDatePickerFragment datePicker(int year, int month, int day, String timeTravel) {
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        args.putString("greatScott", timeTravel);
        CustomDatePickerFragment fragment = new CustomDatePickerFragment();
        fragment.setArguments(args);
        fragment.setCustomDatePickerListener(new CustomDatePickerFragment.CustomDatePickerListener() {
            public void onDateSelected(CustomDatePickerFragment dialog, int y, int m, int d) { events.add(y + "-" + m + "-" + d); }
            public void onNegativeButtonClick(CustomDatePickerFragment dialog) { events.add("negative"); }
            public void onCancelled(CustomDatePickerFragment dialog) { events.add("cancelled"); }
        });
        return fragment;
    }

    /**
     * Depth-first search of the dialog's view tree that returns the first DatePicker found, since
     * the test has no id for it.
     */
    private static DatePicker findPicker(android.view.View view) {
        if (view instanceof DatePicker) return (DatePicker) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DatePicker found = findPicker(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void datePickerHandsTheEditedDateAndButtonsToItsListener() {
        AlertDialog dialog = show(datePicker(2020, 1, 29, null));
        DatePicker picker = findPicker(dialog.getWindow().getDecorView());
        assertEquals(2020, picker.getYear());
        // DatePicker months are zero-based, and the listener receives the picker's values
        // unchanged, so month 6 is logged as 6.
        picker.updateDate(2021, 6, 4);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("2021-6-4"), events);

        dialog = show(datePicker(2020, 1, 29, null));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog = show(datePicker(2020, 1, 29, null));
        // cancel() reaches onCancelled, not the negative button callback, once idling delivers it.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("2021-6-4", "negative", "cancelled"), events);
    }

    @Test
    public void datePickerLimitsKeepTodayAndTheInitialDateSelectable() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);

        // PAST caps the max date at now, compared within a minute because the clock moves on
        // during the test.
        DatePicker past = findPicker(show(datePicker(year - 5, 0, 1, "PAST")).getWindow().getDecorView());
        assertTrue(Math.abs(past.getMaxDate() - now.getTimeInMillis()) < 60_000);
        // When the initial date lies in the future, PAST extends the max date to that year, so the
        // initial date stays selectable.
        DatePicker pastFuture = findPicker(show(datePicker(year + 5, 0, 1, "PAST")).getWindow().getDecorView());
        assertEquals(year + 5, yearOf(pastFuture.getMaxDate()));

        // FUTURE mirrors this with the min date: it is now, or the initial year when that lies in
        // the past.
        DatePicker future = findPicker(show(datePicker(year + 5, 0, 1, "FUTURE")).getWindow().getDecorView());
        assertTrue(Math.abs(future.getMinDate() - now.getTimeInMillis()) < 60_000);
        DatePicker futurePast = findPicker(show(datePicker(year - 5, 0, 1, "FUTURE")).getWindow().getDecorView());
        assertEquals(year - 5, yearOf(futurePast.getMinDate()));
    }

    /**
     * Year of an epoch-millisecond time in the default time zone.
     */
    private static int yearOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.YEAR);
    }
}
