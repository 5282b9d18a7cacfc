/*
 * Shows two kinds of dialog from a singleton: a date picker limited to between 18 and 118 years
 * before today, which writes the chosen date into an EditText as yyyy-MM-dd, and a two-button
 * confirm dialog. Small listener classes adapt the dialog callbacks, forwarding button clicks to
 * optional View listeners and the chosen date into the text field. The $default method fills
 * omitted confirm-dialog arguments from a bit mask before delegating.
 */
package com.ralvenix.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Calendar;

public final class DialogUtils {
    public static final DialogUtils INSTANCE = new DialogUtils();

    private DialogUtils() {
    }

    static final class PositiveClickListener implements DialogInterface.OnClickListener {
        final View.OnClickListener listener;

        PositiveClickListener(View.OnClickListener onClickListener) {
            this.listener = onClickListener;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            View.OnClickListener onClickListener = this.listener;
            if (onClickListener != null) {
                // A dialog button has no View, so the listener receives null and must not depend
                // on its argument.
                onClickListener.onClick(null);
            }
        }
    }

    static final class NegativeClickListener implements DialogInterface.OnClickListener {
        final View.OnClickListener listener;

        NegativeClickListener(View.OnClickListener onClickListener) {
            this.listener = onClickListener;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            View.OnClickListener onClickListener = this.listener;
            if (onClickListener != null) {
                onClickListener.onClick(null);
            }
        }
    }

    static final class DatePickerListener implements DatePickerDialog.OnDateSetListener {
        final EditText text;

        DatePickerListener(EditText editText) {
            this.text = editText;
        }

        @Override
        public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            // The calendar starts from the current moment, so the time of day is kept, but only
            // the date part reaches the text. The picker's month is zero-based like
            // Calendar.MONTH, so month 0 is stored as is and formats as 01.
            Calendar instance = Calendar.getInstance();
            instance.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            instance.set(Calendar.MONTH, month);
            instance.set(Calendar.YEAR, year);
            this.text.setText(AppUtils.INSTANCE.formatDate(instance.getTimeInMillis(), "yyyy-MM-dd"));
        }
    }

    public final void showDatePicker(Context context, EditText editText) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerListener(editText), Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.YEAR, -18);
        datePickerDialog.getDatePicker().setMaxDate(instance.getTimeInMillis());
        // This subtracts from the already shifted calendar, so the earliest date is 118 years
        // before now, not 100.
        instance.add(Calendar.YEAR, -100);
        datePickerDialog.getDatePicker().setMinDate(instance.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Bit 32 clears the positive listener, bit 64 the negative one, and bit 128 forces cancelable
     * to true; other bits are ignored. A mask of 96 drops both listeners and keeps the given
     * cancelable flag.
     */
    public static void showConfirmDialog$default(DialogUtils dialogUtils, Context context, String title, String message, String positiveButton, String negativeButton, View.OnClickListener onClickListener, View.OnClickListener onClickListener2, boolean cancelable, int mask, Object marker) {
        if ((mask & 32) != 0) {
            onClickListener = null;
        }
        if ((mask & 64) != 0) {
            onClickListener2 = null;
        }
        if ((mask & 128) != 0) {
            cancelable = true;
        }
        dialogUtils.showConfirmDialog(context, title, message, positiveButton, negativeButton, onClickListener, onClickListener2, cancelable);
    }

    public final void showConfirmDialog(Context context, String title, String message, String positiveButton, String negativeButton, View.OnClickListener onClickListener, View.OnClickListener onClickListener2, boolean cancelable) {
        // Both buttons always get a listener wrapper, so tapping either one closes the dialog even
        // when its View listener is null.
        Dialog dialog = new MaterialAlertDialogBuilder(context).setTitle(title).setCancelable(cancelable).setMessage(message).setPositiveButton(positiveButton, new PositiveClickListener(onClickListener)).setNegativeButton(negativeButton, new NegativeClickListener(onClickListener2)).create();
        dialog.show();
    }
}
