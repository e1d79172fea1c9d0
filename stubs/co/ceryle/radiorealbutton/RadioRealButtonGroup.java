/*
 * Stand-in for RadioRealButtonGroup (co.ceryle.radiorealbutton): a LinearLayout of
 * RadioRealButton children (from the layout) of which one is selected. The selected
 * button sits on a filled selector in the selector colour; a click on a button selects
 * it and tells the OnClickedButtonListener. setPosition() selects without telling it.
 */
package co.ceryle.radiorealbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RadioRealButtonGroup extends LinearLayout {

    public interface OnClickedButtonListener {
        void onClickedButton(RadioRealButton button, int position);
    }

    private final List<RadioRealButton> buttons = new ArrayList<>();
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF selectorRect = new RectF();
    private OnClickedButtonListener onClickedButtonListener;
    private int position = 0;

    public RadioRealButtonGroup(Context context) {
        this(context, null);
    }

    public RadioRealButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // the theme's primary colour until the app sets one
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorPrimary});
        selectorPaint.setColor(a.getColor(0, Color.DKGRAY));
        a.recycle();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RadioRealButton) {
            final RadioRealButton button = (RadioRealButton) child;
            buttons.add(button);
            button.setOnClickListener(v -> {
                int index = buttons.indexOf(button);
                setPosition(index, true);
                if (onClickedButtonListener != null) onClickedButtonListener.onClickedButton(button, index);
            });
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        buttons.remove(child);
    }

    public List<RadioRealButton> getButtons() {
        return buttons;
    }

    public int getPosition() {
        return position;
    }

    // the selector moves at once; there is no slide animation here
    public void setPosition(int position, boolean animate) {
        this.position = position;
        invalidate();
    }

    public void setSelectorColor(int color) {
        selectorPaint.setColor(color);
        invalidate();
    }

    public void setOnClickedButtonListener(OnClickedButtonListener listener) {
        onClickedButtonListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (position < 0 || position >= buttons.size()) return;
        RadioRealButton selected = buttons.get(position);
        if (selected.getVisibility() == View.GONE) return;
        float radius = 4 * getResources().getDisplayMetrics().density;
        selectorRect.set(selected.getLeft(), selected.getTop(), selected.getRight(), selected.getBottom());
        canvas.drawRoundRect(selectorRect, radius, radius, selectorPaint);
    }
}
