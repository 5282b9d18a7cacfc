// Stand-in for com.mukesh.OtpView (the "otpview" library): the one-time-code entry field, an edit
// text that takes digits only, at most as many as the code has (6).
package com.mukesh;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Six digits are fixed and no itemCount attribute or drawn boxes exist, unlike the otpview
 * library.
 */
public class OtpView extends AppCompatEditText {
    private static final int ITEM_COUNT = 6;

    public OtpView(Context context) {
        super(context);
        init();
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(ITEM_COUNT)});
    }
}
