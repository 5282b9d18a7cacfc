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

    /**
     * Calls the wrapped listener with a null View, so listeners must not use their argument. With
     * a null listener, the button only dismisses the dialog.
     */
    static final class PositiveClickListener implements DialogInterface.OnClickListener {
        final View.OnClickListener listener;

        PositiveClickListener(View.OnClickListener onClickListener) {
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

    /**
     * Same contract as PositiveClickListener, applied to the negative button.
     */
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
            Calendar instance = Calendar.getInstance();
            instance.set(5, dayOfMonth);
            instance.set(2, month);
            instance.set(1, year);
            EditText editText = this.text;
            AppUtils appUtils = AppUtils.INSTANCE;
            // The picked date replaces the field's text, written in yyyy-MM-dd form.
            editText.setText(appUtils.formatDate(instance.getTimeInMillis(), "yyyy-MM-dd"));
        }
    }

    public final void showDatePicker(Context context, EditText editText) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerListener(editText), Calendar.getInstance().get(1), Calendar.getInstance().get(2), Calendar.getInstance().get(5));
        Calendar instance = Calendar.getInstance();
        // Both bounds come from one Calendar, so the maximum must be read before the second add
        // moves it. That add stacks on the first, putting the minimum at -118 in that field from
        // now, not -100.
        instance.add(1, -18);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        datePicker.setMaxDate(instance.getTimeInMillis());
        instance.add(1, -100);
        DatePicker datePicker2 = datePickerDialog.getDatePicker();
        datePicker2.setMinDate(instance.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Entry point for defaults. Bit 32 nulls the positive listener, bit 64 nulls the negative one,
     * and bit 128 forces cancelable to true. Other bits and marker are ignored. For example, mask
     * 96 drops both listeners but keeps the given cancelable.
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
        Context context2 = context;
        // Both buttons are always added, even with null listeners. An AlertDialog button dismisses
        // the dialog after its listener runs.
        Dialog dialog = new MaterialAlertDialogBuilder(context2).setTitle(title).setCancelable(cancelable).setMessage(message).setPositiveButton(positiveButton, new PositiveClickListener(onClickListener)).setNegativeButton(negativeButton, new NegativeClickListener(onClickListener2)).create();
        dialog.show();
    }
}
