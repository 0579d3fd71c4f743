/*
 * A two-state call-panel button that inflates its own icon and title, reads a title and icon for
 * each state from XML attributes, and redraws both whenever setActivated changes the state. All
 * constructors go through loadAttributes, which has to run before updateView because it assigns
 * the view fields that updateView uses.
 */
package com.elvavo.elvavo.ui.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.elvavo.R;

public class CallPanelButton extends FrameLayout
{
    private TextView titleView;
    private ImageView iconView;

    private int activeIconResId;
    private int inactiveIconResId;

    private String activeTitle;
    private String inactiveTitle;

    /**
     * Holds the button's state in place of View's own activated flag; setActivated and isActivated
     * both use only this field.
     */
    private boolean activated = false;
    private boolean showBackground = true;

    public CallPanelButton(Context context)
    {
        super(context);
        loadAttributes(null);
    }

    public CallPanelButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public CallPanelButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    /**
     * When attrs is null, as from the code-only constructor, the titles stay null and the icon ids
     * stay 0, so the button shows no text and setImageResource(0) leaves the icon empty.
     */
    private void loadAttributes(AttributeSet attrs)
    {
        LayoutInflater.from(getContext()).inflate(R.layout.call_button, this, true);
        titleView = (TextView) findViewById(R.id.btn_title);
        iconView = (ImageView) findViewById(R.id.btn_icon);

        if(attrs != null)
        {
            // Indices into the CallPanelButton styleable
            TypedArray values = getContext().obtainStyledAttributes(attrs, com.elvavo.elvavo.core.R.styleable.CallPanelButton);
            // The attributes are read by position 0 to 5, so these indices must follow the
            // declared order of the CallPanelButton styleable.
            inactiveTitle = values.getString(1);
            activeTitle = values.getString(3);
            inactiveIconResId = values.getResourceId(0, 0);
            activeIconResId = values.getResourceId(2, 0);
            activated = values.getBoolean(4, false);
            showBackground = values.getBoolean(5, true);
            values.recycle();
        }

        // Applies the initial state so the title and icon are right even if setActivated is never
        // called.
        setActivated(activated);
    }

    private void updateView()
    {
        // Clears any earlier background first so that going from active to inactive drops it; only
        // the active branch with showBackground set adds it back.
        iconView.setBackgroundResource(0);

        if(activated)
        {
            titleView.setText(activeTitle);
            iconView.setImageResource(activeIconResId);

            if(showBackground)
                iconView.setBackgroundResource(R.drawable.panel_button_bg);
        }
        else
        {
            titleView.setText(inactiveTitle);
            iconView.setImageResource(inactiveIconResId);
            iconView.setBackgroundResource(0);
        }
    }

    @Override
    public void setActivated(boolean activated)
    {
        this.activated = activated;
        updateView();
    }

    @Override
    public boolean isActivated()
    {
        return this.activated;
    }
}
