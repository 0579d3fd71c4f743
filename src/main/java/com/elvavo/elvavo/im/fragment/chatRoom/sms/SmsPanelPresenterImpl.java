/*
 * Loads the SMS panel's balance and per-message cost off the main thread and hands the formatted
 * strings back to the View. Each load wraps one blocking call (amount formatting, rate lookup,
 * balance read or credit check) in an RxJava Observable. The Observable runs on the io scheduler
 * and delivers on the main thread, so every View call happens on the UI thread. All subscriptions
 * go into one CompositeSubscription that unsubscribe() tears down at once. Result arrays carry the
 * main cost text at index 0 and, when present, a local-currency string at index 1, which goes
 * through normalizeRateText before display.
 */
package com.elvavo.elvavo.im.fragment.chatRoom.sms;

import android.content.Context;

import com.elvavo.elvavo.R;
import com.elvavo.elvavo.rateTable.RateTableManagerApiWrapper;
import com.elvavo.elvavo.utils.BalanceUtils;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.TempFixUtils;
import com.elvavo.utils.RateTableManager;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SmsPanelPresenterImpl implements SmsPanelPresenter {

    private static final String TAG = SmsPanelPresenterImpl.class.getSimpleName();

    private View view;
    private Context context;
    private RateTableManagerApiWrapper rateTableManagerApiWrapper;

    /**
     * Collects every in-flight load; once it is unsubscribed, RxJava 1 immediately unsubscribes
     * anything added later, so this presenter delivers nothing after unsubscribe().
     */
    private CompositeSubscription subscriptions;

    public SmsPanelPresenterImpl(View view, Context context, RateTableManagerApiWrapper rateTableManagerApiWrapper) {
        this.view = view;
        this.context = context;
        this.rateTableManagerApiWrapper = rateTableManagerApiWrapper;
        this.subscriptions = new CompositeSubscription();
    }

    @Override
    public void unsubscribe() {
        // Cancels pending loads so no callback reaches the View after teardown; a new presenter is
        // needed to load again.
        subscriptions.unsubscribe();
    }

    @Override
    public void loadRealTimeCostByAmount(final double amount) {
        Subscription subscription = Observable
                .fromCallable(new Callable<String[]>() {
                    @Override
                    public String[] call() throws Exception {
                        // formatAmount takes a float, so the double amount is narrowed here; this
                        // runs on an io thread.
                        return rateTableManagerApiWrapper.formatAmount(context, (float) amount);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String[]>() {
                    @Override
                    public void call(String[] realTimeCost) {
                        showRealTimeCost(realTimeCost);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any failure blanks the cost fields instead of leaving an earlier price
                        // on screen.
                        showRealTimeCost(null);
                    }
                });
        // Nothing cancels an earlier load, so overlapping amount or number lookups may complete in
        // any order, and the last one to finish sets the text.
        subscriptions.add(subscription);
    }

    @Override
    public void loadRealTimeCostByNumber(final String number) {
        Subscription subscription = Observable
                .fromCallable(new Callable<String[]>() {
                    @Override
                    public String[] call() throws Exception {
                        // Looks up SMS-type rate descriptions for the recipient number; results
                        // and failures take the same display path as loadRealTimeCostByAmount.
                        return rateTableManagerApiWrapper.getRateDescriptions(context, number,
                                RateTableManager.ChargingRateType.SMS);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String[]>() {
                    @Override
                    public void call(String[] realTimeCost) {
                        showRealTimeCost(realTimeCost);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showRealTimeCost(null);
                    }
                });
        subscriptions.add(subscription);
    }

    @Override
    public void loadBalanceCost() {
        Subscription subscription = Observable
                .fromCallable(new Callable<String[]>() {
                    @Override
                    public String[] call() throws Exception {
                        // The balance is read and formatted together on the io thread, not on the
                        // UI thread.
                        return rateTableManagerApiWrapper.formatAmount(context, (float) BalanceUtils.getBalance());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String[]>() {
                    @Override
                    public void call(String[] balanceCost) {
                        view.setBalanceCostText(balanceCost[0]);
                        if (balanceCost.length >= 2) {
                            // Unlike the real-time cost, the local-currency balance line is shown
                            // only when the config enables balance display, even if a second
                            // string exists.
                            view.setBalanceCostLocalVisible(ConfigUtils.isBalanceShown());
                            view.setBalanceCostLocalText(rateTableManagerApiWrapper.normalizeRateText(balanceCost[1]));
                        } else {
                            view.setBalanceCostLocalVisible(false);
                            view.setBalanceCostLocalText("");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Keep the current balance text.
                    }
                });
        subscriptions.add(subscription);

        // A second, independent load picks the balance icon; it may finish before or after the
        // balance text.
        Subscription subscription1 = Observable
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return TempFixUtils.isUserCreditAvailable();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isCreditAvailable) {
                        // Activated icon when credit is available, expired icon otherwise.
                        if (isCreditAvailable) {
                            view.setBalanceIconDrawable(R.drawable.icon_credit_activated);
                        } else {
                            view.setBalanceIconDrawable(R.drawable.icon_credit_expired);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Keep the current balance icon.
                    }
                });
        subscriptions.add(subscription1);
    }

    /**
     * Single display path for both real-time lookups. A null or empty array blanks all three
     * fields. One element sets the main text and hides and empties the local line. Two or more
     * also show index 1, normalized. E.g. {"A","B"} shows A plus normalized B, and {"A"} shows A
     * with the local line hidden.
     */
    private void showRealTimeCost(String[] realTimeCost) {
        if (realTimeCost != null && realTimeCost.length > 0) {
            view.setRealTimeSmsCostText(realTimeCost[0]);
            if (realTimeCost.length >= 2) {
                view.setRealTimeSmsCostLocalVisible(true);
                view.setRealTimeSmsCostLocalText(rateTableManagerApiWrapper.normalizeRateText(realTimeCost[1]));
            } else {
                view.setRealTimeSmsCostLocalVisible(false);
                view.setRealTimeSmsCostLocalText("");
            }
        } else {
            view.setRealTimeSmsCostText("");
            view.setRealTimeSmsCostLocalVisible(false);
            view.setRealTimeSmsCostLocalText("");
        }
    }


}
