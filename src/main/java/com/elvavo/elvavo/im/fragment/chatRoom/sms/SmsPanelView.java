/*
 * Custom FrameLayout that inflates the SMS panel layout and acts as the presenter's View,
 * forwarding each setter to one child widget. The owner calls attachPresenter before any load
 * method; this creates a SmsPanelPresenterImpl bound to this view with a new
 * RateTableManagerApiWrapper. Loads are then triggered through the pass-through methods, and
 * unsubscribePresenter is called on teardown to stop pending results.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.rateTable.RateTableManagerApiWrapper;
import com.elvavo.elvavo.utils.ConfigUtils;

public class SmsPanelView extends FrameLayout implements SmsPanelPresenter.View {

    private static final String TAG = SmsPanelView.class.getSimpleName();

    private ImageView balanceIcon;
    private TextView balanceCost;
    private TextView balanceCostLocalCurrency;
    private TextView realTimeSmsCost;
    private TextView realTimeSmsCostLocalCurrency;

    private SmsPanelPresenter presenter;

    public SmsPanelView(Context context) {
        super(context);
        initView(context);
    }

    public SmsPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SmsPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates with this view as the root and attaches the children, so the lookups below
        // search the inflated hierarchy.
        View view = inflater.inflate(R.layout.chat_room_sms_panel, this);

        balanceIcon = (ImageView) view.findViewById(R.id.balance_icon);
        balanceCost = (TextView) view.findViewById(R.id.balance_cost);
        balanceCostLocalCurrency = (TextView) view.findViewById(R.id.balance_cost_local_currency);
        realTimeSmsCost = (TextView) view.findViewById(R.id.real_time_sms_cost);
        realTimeSmsCostLocalCurrency = (TextView) view.findViewById(R.id.real_time_sms_cost_local_currency);

        // Balance visibility is decided once, at construction; later config changes do not re-show
        // or re-hide these views.
        if (!ConfigUtils.isBalanceShown()) {
            // Hide the balance icon and layout if disabled in the config
            balanceIcon.setVisibility(View.GONE);
            view.findViewById(R.id.balance_layout).setVisibility(View.GONE);
        }
    }

    public void attachPresenter() {
        // Each call builds a presenter with an empty subscription set, so loading again after
        // unsubscribePresenter needs another attachPresenter call.
        presenter = new SmsPanelPresenterImpl(this,
                getContext(),
                new RateTableManagerApiWrapper());
    }

    public void unsubscribePresenter() {
        // The null check lets teardown run even if attachPresenter was never called.
        if (presenter != null) {
            presenter.unsubscribe();
        }
    }

    public void loadRealTimeCostByAmount(double amount) {
        // Requires attachPresenter to have run first, since presenter is null until then.
        presenter.loadRealTimeCostByAmount(amount);
    }

    public void loadRealTimeCostByNumber(String number) {
        presenter.loadRealTimeCostByNumber(number);
    }

    public void loadBalanceCost() {
        presenter.loadBalanceCost();
    }

    @Override
    public void setBalanceIconDrawable(int drawableId) {
        balanceIcon.setImageResource(drawableId);
    }

    @Override
    public void setBalanceCostText(CharSequence cost) {
        balanceCost.setText(cost);
    }

    @Override
    public void setBalanceCostLocalVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden local-currency line takes no layout space.
        balanceCostLocalCurrency.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setBalanceCostLocalText(CharSequence cost) {
        balanceCostLocalCurrency.setText(cost);
    }

    @Override
    public void setRealTimeSmsCostText(CharSequence cost) {
        realTimeSmsCost.setText(cost);
    }

    @Override
    public void setRealTimeSmsCostLocalVisible(boolean visible) {
        realTimeSmsCostLocalCurrency.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setRealTimeSmsCostLocalText(CharSequence cost) {
        realTimeSmsCostLocalCurrency.setText(cost);
    }
}
