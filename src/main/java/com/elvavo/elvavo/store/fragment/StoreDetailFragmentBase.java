/*
 * Shows one store item's detail screen and holds what its subclasses share: binding the views of
 * the store detail layout, filling in publisher, name, price and description, a progress dialog,
 * and billing setup ahead of a purchase. The item must be set through setItem or
 * createDetailFragment before the view is created, because onViewCreated calls bindViews, which
 * reads it and then calls the subclass hooks setupButtons and setupPreview. To buy, a subclass
 * calls initBilling. The setup result comes back through a weakly held listener to
 * onBillingSetupResult, which either starts the purchase or shows a dialog about the store app.
 */
package com.elvavo.elvavo.store.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavo.Log;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.dialog.ElvavoProgressDialog;
import com.elvavo.elvavo.im.json.ElvavoURLSpan;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.store.fragment.ui.ResponsiveUiHelper;
import com.elvavo.elvavo.ui.fragmentbase.ElvavoFragmentBase;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.store.ElvavoStorefrontManager;
import com.elvavo.store.dto.IabResult;
import com.elvavo.store.utils.IInAppBillingHelper;

import java.lang.ref.WeakReference;

public abstract class StoreDetailFragmentBase extends ElvavoFragmentBase {
    /**
     * View references filled by bindViews and cleared in onDestroyView. Any of them may be null
     * before the view exists or after it is torn down, and findViewById gives null if the layout
     * lacks the id.
     */
    protected ImageButton purchaseButton;
    protected ImageButton downloadButton;
    protected ImageButton installedButton;
    protected ImageButton giftButton;
    protected ImageView cancelView;
    protected View progressLayout;
    protected View buttonLayout;
    protected ProgressBar progressBar;
    protected TextView progressText;
    protected ViewGroup previewLayer;
    protected ViewGroup gridContent;

    /**
     * Item being shown. Null means no item is known yet; bindViews then hides the whole view and
     * skips the text fields and setupPreview.
     */
    protected ServerItem item;

    /**
     * Created once per fragment instance, so it outlives view recreation. showProgressDialog and
     * hideProgressDialog check isShowing, so repeated calls neither stack dialogs nor dismiss one
     * that is not shown.
     */
    private ElvavoProgressDialog progressDialog;

    public StoreDetailFragmentBase() {
        item = null;
        progressDialog = new ElvavoProgressDialog();
    }

    /**
     * Only stores the reference and does not refresh views already bound, so it must be called
     * before onViewCreated to show on screen.
     */
    public void setItem(ServerItem item) {
        this.item = item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called, which is where the action bar title and back
        // icon are set.
        setHasOptionsMenu(true);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied; the
        // framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.store_detail_layout, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passing null still marks the root clickable in the Android View implementation, so
        // touches on empty areas are consumed here rather than falling through to views
        // underneath.
        view.setOnClickListener(null);
        bindViews(view);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.debug("StoreDetailFragmentBase", "onPrepareOptionsMenu");

        // The bar is changed only when isActiveFragment returns true. The title is the STORE
        // string formatted with the app name.
        if (isActiveFragment()) {
            ActionBar mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            mActionBar.setDisplayShowCustomEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setHomeAsUpIndicator(R.drawable.bar_icon_back);
            mActionBar.setTitle(getString(R.string.STORE, getString(R.string.app_name)));
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners are cleared and references dropped so the fragment holds no views between
        // onDestroyView and the next onViewCreated, which binds them again.
        if (cancelView != null) {
            cancelView.setOnClickListener(null);
            cancelView = null;
        }

        if (purchaseButton != null) {
            purchaseButton.setOnClickListener(null);
            purchaseButton = null;
        }

        if (downloadButton != null) {
            downloadButton.setOnClickListener(null);
            downloadButton = null;
        }

        if (giftButton != null) {
            giftButton.setOnClickListener(null);
            giftButton = null;
        }

        if (installedButton != null) {
            installedButton.setOnClickListener(null);
            installedButton = null;
        }

        // Child views of the preview and grid containers are removed before the containers are
        // released.
        if (previewLayer != null) {
            previewLayer.removeAllViews();
            previewLayer = null;
        }

        if (gridContent != null) {
            gridContent.removeAllViews();
            gridContent = null;
        }

        progressBar = null;
        progressText = null;
        progressLayout = null;
        buttonLayout = null;

        // A progress dialog still showing when the view goes away is dismissed here. Super is
        // called last, after this class has released its own references.
        hideProgressDialog();
        super.onDestroyView();
    }

    /**
     * The icon is loaded and every reference is looked up before setupButtons and setupPreview
     * run, so the subclass hooks find these fields already set.
     */
    protected void bindViews(View view) {
        ResponsiveUiHelper.layoutStoreDetail(view);

        loadIcon(view);

        purchaseButton = (ImageButton) view.findViewById(R.id.store_detail_purchase);
        downloadButton = (ImageButton) view.findViewById(R.id.store_detail_download);
        buttonLayout = view.findViewById(R.id.store_detail_button_layout);
        giftButton = (ImageButton) view.findViewById(R.id.store_detail_gift);
        installedButton = (ImageButton) view.findViewById(R.id.store_detail_installed);

        cancelView = (ImageView) view.findViewById(R.id.store_detail_cancel);
        progressLayout = view.findViewById(R.id.store_detail_progress_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.store_detail_progress);
        progressText = (TextView) view.findViewById(R.id.store_detail_progress_text);
        previewLayer = (ViewGroup) view.findViewById(R.id.preview_layer);
        gridContent = (ViewGroup) view.findViewById(R.id.store_detail_grid_content);


        // With no item the root is hidden but setupButtons still runs, and
        // StoreDetailTransitionFragment relies on this to start loading the item. setupPreview is
        // not called in this case.
        if (item == null) {
            view.setVisibility(View.GONE);
            setupButtons();
        }
        else {
            TextView companyText = (TextView) view.findViewById(R.id.store_detail_company);
            TextView nameText = (TextView) view.findViewById(R.id.store_detail_name);
            TextView priceText = (TextView) view.findViewById(R.id.store_detail_price);
            TextView descriptionText = (TextView) view.findViewById(R.id.store_detail_description);
            companyText.setText(item.getPublisher());
            nameText.setText(item.getName());
            // Free items show the FREE string; otherwise item.getPrice() is shown as is.
            priceText.setText(item.isFreeItem() ? getResources().getString(R.string.FREE) : item.getPrice());
            descriptionText.setText(item.getDescription());
            setupButtons();
            setupPreview();
        }

        // For a CREDIT tab type a rate table button is made visible and opens an in-app link
        // through ElvavoURLSpan. Other types leave the button as the layout defines it.
        if (StorefrontUtils.getTabType(item) == StorefrontTabObject.Type.CREDIT) {
            view.findViewById(R.id.btn_rate_table).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_rate_table).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ElvavoURLSpan.handleInAppUrl("inapp://rate_table?retain_back_stack=1#offnet");
                }
            });
        }
    }

    /**
     * Sets the detail image from the item's icon through ImageUtils. Without an item the image
     * view keeps whatever the layout gives it.
     */
    protected void loadIcon(View view) {
        if (item == null) {
            // No item to show
            return;
        }

        ImageView imageview = (ImageView) view.findViewById(R.id.store_detail_image);
        ImageUtils.setImage(item.getIcon(), imageview);
    }

    /**
     * Only a MainActivity host can show the fragment. With any other host, or when detached and
     * getActivity is null, the call does nothing.
     */
    protected void openFragment(Fragment fragment) {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showFragment(fragment, true);
        }
    }

    /**
     * Sets the current fragment manager and the PLEASE_WAIT message before each show, and does
     * nothing if the dialog is already showing.
     */
    protected void showProgressDialog() {
        if (!progressDialog.isShowing()) {
            progressDialog.setFragmentManager(getFragmentManager());
            progressDialog.setMessageRes(R.string.PLEASE_WAIT);
            progressDialog.showProgress();
        }
    }

    protected void hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Chooses the subclass from the item. A Credit product gets CreditDetailFragment; otherwise a
     * null price gets FreeItemDetailFragment and anything else PaidItemDetailFragment. Credit is
     * checked first, so a Credit item with a null price still gets CreditDetailFragment. The item
     * is set on whatever instance findOrCreateFragment returns; when that is null, null is
     * returned and no item is set.
     */
    public static StoreDetailFragmentBase createDetailFragment(MainActivity activity, ServerItem item) {
        StoreDetailFragmentBase fragment;

        if (item.getProduct() == ServerItem.Product.Credit) {
            fragment = (StoreDetailFragmentBase)
                    activity.findOrCreateFragment(CreditDetailFragment.class, true);
        } else if (item.getPrice() == null) {
            fragment = (StoreDetailFragmentBase)
                    activity.findOrCreateFragment(FreeItemDetailFragment.class, true);
        } else { //standard paid item
            fragment = (StoreDetailFragmentBase)
                    activity.findOrCreateFragment(PaidItemDetailFragment.class, true);
        }

        if (fragment != null) {
            fragment.setItem(item);
        }

        return fragment;
    }

    /**
     * Subclass hooks called from bindViews after the views are bound. setupPreview runs only when
     * an item is set.
     */
    protected abstract void setupButtons();
    protected abstract void setupPreview();

    /**
     * Starts billing setup for the current store type, and the listener is handed to the purchase
     * once setup succeeds. With no storefront manager an error is logged and nothing else happens,
     * so no callback ever reaches the listener.
     */
    protected void initBilling(ElvavoStorefrontManager.OnPurchaseFinishedListener listener) {
        ElvavoStorefrontManager storeManager = ApplicationClass.getInstance().getStorefrontManager();
        if (storeManager == null) {
            Log.error("Cannote get ElvavoStore. - Sam");
            return;
        }

        // The setup callback holds this fragment weakly, so a fragment released before setup
        // completes gets no result.
        storeManager.setupStore(StoreFragment.storeType, new MyIabSetupListener(this, listener));
    }

    /**
     * Runs when billing setup reports back. It needs a live activity both to purchase and to show
     * dialogs, so with none it only logs.
     */
    private void onBillingSetupResult(IabResult result, ElvavoStorefrontManager.OnPurchaseFinishedListener listener) {
        Activity activity = getActivity();
        if (activity == null) {
            Log.error("Cannot get activity here!!!");
            return;
        }

        // On success the manager is looked up again and the purchase of item starts with the
        // caller's listener. The progress dialog is not hidden on this path.
        if (result.isSuccess()) {
            ElvavoStorefrontManager storeManager = ApplicationClass.getInstance().getStorefrontManager();
            if (storeManager == null) {
                Log.wtf("After purchase!!! How come cannot get ElvavoStore!! - Sam");
                return;
            }

            storeManager.purchaseItem(item, activity, listener);
        } else {
            Intent launchIntent = null;
            String storePackageName;
            int titleResId;
            int messageResId;
            // Only GooglePlay has a store app to point at. Any other type leaves the package null
            // and both resource ids zero.
            switch (StoreFragment.storeType) {
                case GooglePlay:
                    storePackageName = "com.android.vending";
                    titleResId = R.string.POPUP_NO_GOOGLE_PLAY;
                    messageResId = R.string.POPUP_GOOGLE_PLAY_NOT_LOGIN;
                    break;
                default:
                    storePackageName = null;
                    // Shut up the compiler.
                    titleResId = 0;
                    messageResId = 0;
                    break;
            }

            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher entry, which leads to the plain OK dialog below.
            if (storePackageName != null) {
                final PackageManager pm = activity.getPackageManager();
                launchIntent = pm.getLaunchIntentForPackage(storePackageName);
            }

            // Without a launch intent only an OK dialog with titleResId is shown. Otherwise the
            // message dialog has an OK button that opens the store app.
            if (launchIntent == null) {
                ElvavoDialogFactory.createOkDialogBuilder(activity, 0, titleResId).show();
            } else {
                final Intent intent = launchIntent;
                ElvavoDialogFactory.createAlertDialogBuilder(activity).setMessage(messageResId)
                        .setNeutralButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(intent);
                            }
                        }).show();
            }

            // Only the failure path hides the progress dialog here.
            hideProgressDialog();
        }
    }

    /**
     * A listener for initial setup.
     */
    private static class MyIabSetupListener implements IInAppBillingHelper.OnIabSetupFinishedListener {

        /**
         * Held weakly so a pending billing setup does not keep a closed fragment reachable. A
         * cleared reference ends the callback with a log line.
         */
        private final WeakReference<StoreDetailFragmentBase> baseRef;
        private ElvavoStorefrontManager.OnPurchaseFinishedListener listener;

        public MyIabSetupListener(StoreDetailFragmentBase base, ElvavoStorefrontManager.OnPurchaseFinishedListener listener) {
            baseRef = new WeakReference<StoreDetailFragmentBase>(base);
            this.listener = listener;
        }

        @Override
        public void onSetupFinished(IabResult result) {
            StoreDetailFragmentBase base = baseRef.get();
            if (base == null) {
                Log.verbose("StoreDetailFragmentBase has been released.");
                return;
            }

            base.onBillingSetupResult(result, listener);
            // Dropped after the first delivery, so a repeated setup callback passes null as the
            // purchase listener.
            listener = null;
        }
    }
}
