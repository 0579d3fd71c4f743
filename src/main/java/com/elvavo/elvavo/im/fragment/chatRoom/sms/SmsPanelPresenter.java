/*
 * Contract between the SMS cost panel and its presenter: the presenter loads balance and
 * per-message cost asynchronously and pushes cost text, local-currency text, visibility and icon
 * changes into the View callbacks.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.sms;

public interface SmsPanelPresenter {

    void unsubscribe();

    void loadRealTimeCostByAmount(double amount);

    void loadRealTimeCostByNumber(String number);

    void loadBalanceCost();

    interface View {

        void setBalanceIconDrawable(int drawableId);

        void setBalanceCostText(CharSequence cost);

        void setBalanceCostLocalVisible(boolean visible);

        void setBalanceCostLocalText(CharSequence cost);

        void setRealTimeSmsCostText(CharSequence cost);

        void setRealTimeSmsCostLocalVisible(boolean visible);

        void setRealTimeSmsCostLocalText(CharSequence cost);
    }
}
