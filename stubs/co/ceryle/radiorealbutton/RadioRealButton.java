/*
 * Stand-in for RadioRealButton (co.ceryle.radiorealbutton): one button of a
 * RadioRealButtonGroup. A centred TextView (text and compound drawables from the layout's
 * android: attributes) whose drawables can be tinted; text colour and typeface are the
 * TextView's own.
 */
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class RadioRealButton extends TextView {

    public RadioRealButton(Context context) {
        this(context, null);
    }

    public RadioRealButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setDrawableTint(int color) {
        for (Drawable drawable : getCompoundDrawablesRelative()) {
            if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        invalidate();
    }
}
