// Stand-in for android.support.v4.content.ContextCompat of the old support library, which
// MultiSlider 1.2 calls: hands on to androidx.core.content.ContextCompat.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        return androidx.core.content.ContextCompat.getDrawable(context, id);
    }
}
