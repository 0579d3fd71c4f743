package com.elvavo.elvavo.store.fragment;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoSettingStore;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.launch.AndroidSystemInfo;
import com.elvavo.elvavo.utils.store.ServerItemUtils;

import java.lang.ref.WeakReference;

public class CreditDetailFragment extends PaidItemDetailFragment {

    private final static String TAG = "CreditDetailFragment";

    /**
     * Created once per fragment and handed to initBilling on each purchase tap, so later results
     * reach refreshAndClick.
     */
    private final StoreFragmentPurchaseFinishedListener purchaseFinishedListener
            = new MyStoreFragmentPurchaseFinishedListener(this);

    @Override
    protected void setupButtons() {

        // The listener is attached before the null check, so the button is wired even when item is
        // null and no text is added.
        purchaseButton.setOnClickListener(new MyOnClickListener(this));

        String detail = "";
        if (item == null) {
            Log.wtf("mServerItem = null !");
            return;
        }

        if (!Strings.isNullOrEmpty(item.getDetails())) {
            detail = item.getDetails();
        }
        if (item.getCopyright() != null && !Strings.isNullOrEmpty(item.getCopyright())) {
            if (!Strings.isNullOrEmpty(detail)) {
                detail += "\n\n";
            }
            detail += item.getCopyright();
        }

        TextView tv = new TextView(getActivity());
        tv.setText(detail);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(getResources().getColor(R.color.primary_text_color));
        AndroidSystemInfo sysInfo = new AndroidSystemInfo();
        // Padding is 8dp left and right and 4dp top and bottom, converted to pixels.
        int padding4 = sysInfo.dpToPx(4);
        int padding8 = sysInfo.dpToPx(8);
        tv.setPadding(padding8, padding4, padding8, padding4);
        gridContent.addView(tv);
    }

    @Override
    protected void setupPreview() {

        if (giftButton != null) {
            giftButton.setVisibility(View.GONE);
        }
        if (downloadButton != null) {
            downloadButton.setVisibility(View.GONE);
        }
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.VISIBLE);
        }
        // Consumable items are checked first, so they keep the purchase button even after a
        // completed transaction; only non-consumables switch to the installed button.
        if (item != null && item.isConsumable()) {
            if (purchaseButton != null) {
                purchaseButton.setVisibility(View.VISIBLE);
            }
            if (installedButton != null) {
                installedButton.setVisibility(View.GONE);
            }
        } else if (ServerItemUtils.hasCompletedTransaction(item)) {
            if (purchaseButton != null) {
                purchaseButton.setVisibility(View.GONE);
            }
            if (installedButton != null) {
                installedButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (purchaseButton != null) {
                purchaseButton.setVisibility(View.VISIBLE);
            }
            if (installedButton != null) {
                installedButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null or true result shows the purchased dialog; false shows nothing. In every case, even
     * with no activity, the buttons are reset by setupPreview.
     */
    private void refreshAndClick(Boolean isSuccess) {
        if (getActivity() != null && (isSuccess == null || isSuccess)) {
            AlertDialog.Builder builder =
                    ElvavoDialogFactory.createOkDialogBuilder(getActivity(), 0, R.string.POPUP_CREDIT_PURCHASED);
            if (builder == null) {
                Log.e("Cannot create alert dialog.");
            } else {
                builder.show();
            }
        }

        setupPreview();
    }

    private void onClick(int id) {

        switch (id) {
            case R.id.store_detail_purchase:
                ElvavoSettingStore settings = new ElvavoSettingStore("com.elvavo.application.credit.upperlimit");
                // A missing setting yields -1.0, and since the limit check needs a value of 0 or
                // more, the limit is then not applied.
                double limitedCredit = settings.getDoubleOrDefault(-1.0);
                Log.verbose(TAG, "limitedCredit: " + limitedCredit);

                double userCredit = ElvavoDatabase.UserCredit.balance.getDoubleOrDefault(0);

                // Worked example: limit 100 and balance 100 with an active balance state is
                // refused, because the test is >=; balance 99.5 goes to billing, as does any
                // balance when the limit is -1.0.
                if (limitedCredit >= 0 && userCredit >= limitedCredit && ElvavoDatabase.UserCredit.isBalanceStateActive()) {
                    Log.verbose("Buy credit over the limitation: " + userCredit + " > " + limitedCredit);
                    String message = String.format("The user credit is over %s. Cannot purchase more credit.", "$" + limitedCredit);

                    if (getActivity() != null) {
                        AlertDialog.Builder builder =
                                ElvavoDialogFactory.createTextDialogBuilder(getActivity(), null, message);
                        if (builder == null) {
                            Log.e("Cannot create alert dialog.");
                        } else {
                            builder.show();
                        }
                    }
                } else {
                    // The progress dialog is shown before billing starts; the result later arrives
                    // through purchaseFinishedListener.
                    showProgressDialog();
                    initBilling(purchaseFinishedListener);
                }
                break;
        }
    }

    /**
     * Holds the fragment weakly so the button's listener does not keep it alive; taps after the
     * fragment is detached are ignored.
     */
    private static class MyOnClickListener implements View.OnClickListener {

        private final WeakReference<CreditDetailFragment> fragmentRef;

        public MyOnClickListener(CreditDetailFragment detailFragment) {
            fragmentRef = new WeakReference<>(detailFragment);
        }

        @Override
        public void onClick(View v) {

            CreditDetailFragment detailFragment = fragmentRef.get();
            if (detailFragment == null || !detailFragment.isAdded()) {
                Log.debug("CreditDetailFragment has been released.");
                return;
            }

            // Dispatches on the tapped view's id; only the purchase button id is handled.
            detailFragment.onClick(v.getId());
        }
    }

    private static class MyStoreFragmentPurchaseFinishedListener extends StoreFragmentPurchaseFinishedListener {

        public MyStoreFragmentPurchaseFinishedListener(CreditDetailFragment detailFragment) {
            super(detailFragment);
        }

        @Override
        public void handlePurchaseResult(boolean isAlreadyBought, Boolean isSuccess, String transactionId) {

            StoreDetailFragmentBase fragment = baseRef.get();
            // A null fragment is only logged here and then falls into the else branch below; a
            // non-null fragment that is not added still goes on to be refreshed.
            if (fragment == null || !fragment.isAdded()) {
                Log.debug("StoreDetailFragmentBase has been released.");
            }

            if (fragment instanceof CreditDetailFragment) {
                CreditDetailFragment detailFragment = (CreditDetailFragment) fragment;
                detailFragment.refreshAndClick(isSuccess);
            } else {
                Log.wtf("Check your code !!! - Sam");
            }

        }
    }
}
