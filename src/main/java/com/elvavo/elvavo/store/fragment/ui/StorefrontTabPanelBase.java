/*
 * Builds the content view of one storefront tab (an optional banner, a section header, a
 * popular/free toggle, the item list, error and progress views) and runs its load cycle.
 * Subclasses supply loadItems, cancelLoading and displayItems. Query results reach
 * GetItemsListener, which holds the panel weakly, clears loading and posts a message to the
 * panel's handler. StorefrontTabPanelHandler then passes it to dispatchMessage, which shows the
 * items or a retry dialog. createTabContent must run first, since retry and refreshContent return
 * early while views are null. release nulls the views and the handler, so later query callbacks
 * and queued messages are dropped.
 */
package com.elvavo.elvavo.store.fragment.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.im.ui.MultiTabHost;
import com.elvavo.elvavo.store.fragment.StorefrontTabHelper;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject;
import com.elvavo.elvavo.store.fragment.StorefrontTabObject.Type;
import com.elvavo.elvavo.store.fragment.StorefrontUtils;
import com.elvavo.elvavo.utils.ConfigUtils;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.widget.ElvavoScrollView;
import com.elvavo.store.IElvavoStoreQueryFinishedListener;

import java.lang.ref.WeakReference;
import java.util.List;

import org.jivesoftware.smack.packet.XMPPError;

public abstract class StorefrontTabPanelBase implements MultiTabHost.MultiTabHostTabContentFactory {

	protected View.OnClickListener clickListener;
	protected Context context;
	protected Handler handler;
	protected Fragment fragment;
	protected StorefrontTabObject.Type type;
	protected ViewGroup bannerFrame;
	protected VSFPromotionView promotionView;

	protected ImageView defaultImage;
    protected ElvavoScrollView scrollView;

	protected ViewGroup popularFreeTab;

	protected ViewGroup featureList;

	protected ViewGroup popularTab;

	protected ViewGroup freeTab;

	protected View sectionHeader;

	protected TextView sectionHeaderRightText;

	protected ViewGroup errorView;
	protected View progressBar;

	protected TextView commingSoonText;
	protected ImageButton retryButton;

	protected int itemLimit = 999;

	protected boolean loading = false;
	protected boolean loaded = false;

	/**
	 * Final list that is only cleared here, never replaced; refreshContent and showRetryDialog
	 * treat it being empty as "nothing loaded yet".
	 */
	protected final List<ServerItem> items = Lists.newArrayList();

	/**
	 * The listener holds the panel through a weak reference, so a pending store query does not
	 * keep a dropped panel reachable.
	 */
	protected GetItemsListener itemsListener = new GetItemsListener(new WeakReference<StorefrontTabPanelBase>(this));

	/**
	 * Gates the retry dialog. It is written through the synchronized setter but read without a
	 * lock in showRetryDialog.
	 */
	private boolean visible = false;

	public StorefrontTabPanelBase(Fragment fragment, StorefrontTabObject.Type type, View.OnClickListener listener) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.type = type;
		this.clickListener = listener;
	}

	@Override
	public View createTabContent(String paramString) {
		ViewGroup tabContentView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.store_front_tablayout, null);

		commingSoonText = (TextView) tabContentView.findViewById(R.id.feature_comming_soon);
		scrollView = (ElvavoScrollView) tabContentView.findViewById(R.id.feature_scroll);
		// The banner views are looked up only when the banner is enabled in config; otherwise
		// bannerFrame, promotionView and defaultImage stay null.
		if(ConfigUtils.isElvavoStoreBannerEnabled()){
			bannerFrame = (ViewGroup) tabContentView.findViewById(R.id.feature_banner_frame);
			bannerFrame.setVisibility(View.VISIBLE);
			promotionView = (VSFPromotionView) tabContentView.findViewById(R.id.store_ad);
			defaultImage= (ImageView) tabContentView.findViewById(R.id.store_default);
			if (promotionView != null) {
				ResponsiveUiHelper.setBannerHeight(promotionView);
			}
			if (defaultImage != null) {
				ResponsiveUiHelper.setBannerHeight(defaultImage);
			}
		}

		featureList = (ViewGroup) tabContentView.findViewById(R.id.feature_list);

		errorView = (ViewGroup) tabContentView.findViewById(R.id.feature_error);
		progressBar = tabContentView.findViewById(R.id.feature_progressBar);
		retryButton = (ImageButton) tabContentView.findViewById(R.id.feature_retry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retry();
			}
		});

		// Emptied so a newly built view starts with no items, which makes refreshContent show the
		// progress bar instead of an empty list.
		items.clear();

		featureList.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);

        // The handler is created here, on the calling thread's Looper. Until this line runs,
        // GetItemsListener sees a null handler and drops results.
        handler = new StorefrontTabPanelHandler(this, type);

		sectionHeader = tabContentView.findViewById(R.id.section_header);
		sectionHeaderRightText = (TextView) sectionHeader.findViewById(R.id.section_header_right_text);

		sectionHeaderRightText.setVisibility(View.VISIBLE);

		TextView headerText = (TextView) sectionHeader.findViewById(R.id.section_header_text);
		headerText.setText(StorefrontTabHelper.getInstance().getCategoryName(type.toString(), StorefrontTabHelper.getInstance().getCategoryName(type.toString())));

		popularFreeTab = (ViewGroup) tabContentView.findViewById(R.id.popular_free_tab);
		popularTab = (ViewGroup) tabContentView.findViewById(R.id.popular_tab);

		View sideLine = popularTab.findViewById(R.id.tabIndicator);
		sideLine.setVisibility(View.GONE);
		TextView textLine = (TextView) popularTab.findViewById(R.id.textIndicator);
		textLine.setVisibility(View.VISIBLE);
		textLine.setText(context.getString(R.string.STORE_NEW_TAB));

		freeTab = (ViewGroup) tabContentView.findViewById(R.id.free_tab);

		sideLine = freeTab.findViewById(R.id.tabIndicator);
		sideLine.setVisibility(View.GONE);
		textLine = (TextView) freeTab.findViewById(R.id.textIndicator);
		textLine.setVisibility(View.VISIBLE);
		textLine.setText(context.getString(R.string.FREE));

		// The "new" tab starts selected each time the content is rebuilt.
		selectTab(popularTab);

		// FEATURE hides both the toggle and the header, and CREDIT hides only the toggle. Every
		// other type shows both.
		if (type == Type.FEATURE || type == Type.CREDIT) {
			popularFreeTab.setVisibility(View.GONE);
			if (type == Type.FEATURE) {
				sectionHeader.setVisibility(View.GONE);
			} else {
				sectionHeader.setVisibility(View.VISIBLE);
			}
		} else {
			popularFreeTab.setVisibility(View.VISIBLE);
			sectionHeader.setVisibility(View.VISIBLE);
		}

		return tabContentView;
	}

	/**
	 * Matching is by view id; a view that is neither tab changes no selection state.
	 */
	protected void selectTab(View tab) {
		if (tab.getId() == popularTab.getId()) {
			popularTab.setSelected(true);
			freeTab.setSelected(false);
		} else if (tab.getId() == freeTab.getId()) {
			popularTab.setSelected(false);
			freeTab.setSelected(true);
		}
	}

	public synchronized void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Invoked by the retry button. After release it only logs; otherwise the subclass cancels its
	 * current load before starting a new one.
	 */
	public void retry() {
		ViewGroup featureList = this.featureList;
        View progressBar = this.progressBar;
        ViewGroup errorView = this.errorView;
		if (featureList == null || progressBar == null || errorView == null) {
			Log.error("This TabPanel has been released.");
			return;
		}

		cancelLoading();
		loadItems();
	}

	/**
	 * Locals are read once, so the null check and the later uses see the same references even if
	 * release runs meanwhile.
	 */
	protected void refreshContent() {
		ViewGroup featureList = this.featureList;
        View progressBar = this.progressBar;
        ViewGroup errorView = this.errorView;
		if (featureList == null || progressBar == null || errorView == null) {
			Log.error("This TabPanel has been released.");
			return;
		}

		featureList.setVisibility(View.VISIBLE);
		// A FEATURE panel always hides the list and shows progress, whatever items holds. For
		// other types, 0 items shows progress and 3 items shows the list.
		if(type == Type.FEATURE) {
			featureList.setVisibility(View.GONE);
			showLoading();
			errorView.setVisibility(View.GONE);
		} else {
			errorView.setVisibility(View.GONE);
			// check if there is any item
			if (items == null || items.size() == 0){
				featureList.setVisibility(View.GONE);
				showLoading();
			} else {
				featureList.setVisibility(View.VISIBLE);
				hideLoading();
			}
		}
	}

	/**
	 * Reached on query failure. It always clears loading and hides progress, but shows the dialog
	 * only when the panel is visible and holds no items.
	 */
	protected void showRetryDialog(){
        View progressBar = this.progressBar;
        if (progressBar == null) {
			Log.error("This TabPanel has been released.");
			return;
		}

		loading = false;
		hideLoading();
		if (!visible)return;

		if (items != null && items.size() > 0) {
			return;
		}

		String title = context.getString(R.string.STORE, context.getString(R.string.app_name));
		String content = context.getString(R.string.PLEASE_TRY_AGAIN);
		AlertDialog.Builder builder = ElvavoDialogFactory.createIconTextDialogBuilder(context, title, content, 0);
		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		}).setPositiveButton(R.string.Retry, new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unlike retry(), the dialog's Retry button calls loadItems without cancelLoading.
				loadItems();
			}

		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Code 12 is what onQueryFinished sends with the result list, and code 11 is what
	 * onQueryFailed sends. The error text in an 11 message is not used here. Other codes are
	 * ignored.
	 */
	private void dispatchMessage(Message msg) {
		switch(msg.what) {
			case 12:
				@SuppressWarnings("unchecked")
				List<ServerItem> result = (List<ServerItem>) msg.obj;
				// Cleared before display so the pooled Message no longer refers to the list once
				// it is recycled.
				msg.obj = null;
				displayItems(result);
				break;
			case 11:
				showRetryDialog();
				break;
			default:
				break;
		}
	}

	@Override
	public synchronized void release() {
		if (scrollView != null) {
			scrollView.setOnScrollToBottomListener(null);
			scrollView = null;
		}

		if (featureList != null) {
			featureList.removeAllViews();
			featureList = null;
		}

		if (retryButton != null) {
			retryButton.setOnClickListener(null);
			retryButton = null;
		}

		if (items != null) {
			items.clear();
		}

		if (popularTab != null) {
			popularTab.setOnClickListener(null);
			popularTab = null;
		}

		if (freeTab != null) {
			freeTab.setOnClickListener(null);
			freeTab = null;
		}

		if (popularFreeTab != null) {
			popularFreeTab.removeAllViews();
			popularFreeTab = null;
		}

		context = null;
		type =  null;
		clickListener = null;
		handler = null;
		defaultImage = null;
		errorView = null;
		progressBar = null;
		bannerFrame = null;
		promotionView = null;
	}

	/**
	 * Null checks let these run after release without throwing.
	 */
	protected void showLoading() {
		if(progressBar !=null)progressBar.setVisibility(View.VISIBLE);
	}

	protected void hideLoading() {
		if(progressBar !=null)progressBar.setVisibility(View.GONE);
	}

	protected abstract void loadItems();
	protected abstract void cancelLoading();
	protected abstract void displayItems(List<ServerItem> items);

	/**
	 * Static, with a weak panel reference. It never touches views itself; it only marks loading
	 * done and hands the outcome to the panel's handler.
	 */
	private static class GetItemsListener implements IElvavoStoreQueryFinishedListener<List<ServerItem>>{

		private final WeakReference<StorefrontTabPanelBase> panelRef;

		public GetItemsListener(WeakReference<StorefrontTabPanelBase> panelRef) {
			this.panelRef = panelRef;
		}

		@Override
		public void onQueryFinished(List<ServerItem> result) {
			StorefrontTabPanelBase panel = panelRef.get();
			// Covers both cases: the panel was collected, or release has nulled its handler.
			Handler handler = panel == null ? null : panel.handler;
			if (handler == null) {
				Log.verbose("StorefrontTabPanelBase is released.");
				return;
			}

			panel.loading = false;
			Message msg = Message.obtain();
			msg.what = 12;
			msg.obj = result;
            handler.sendMessage(msg);
		}

		@Override
		public void onQueryFailed(ElvavoIQ iq) {
			StorefrontTabPanelBase panel = panelRef.get();
			Handler handler = panel == null ? null : panel.handler;
			if (handler == null) {
				Log.verbose("StorefrontTabPanelBase is released.");
				return;
			}

			panel.loading = false;

			Message msg = Message.obtain();
			msg.what = 11;
			XMPPError error = iq.getError();
			// A failed IQ that has no error element still produces a message, with the fixed text
			// "Unknown error!".
			msg.obj = error == null ? "Unknown error!": error.toString();
			handler.sendMessage(msg);
		}
	}

	/**
	 * Binds ServerItems to grid cells. The list is held by reference, and getItemId returns 0 for
	 * every position.
	 */
	protected static class StorefrontListViewAdapter extends BaseAdapter{
		private final WeakReference<StorefrontTabPanelBase> panelRef;
		private List<ServerItem> items;
		private View.OnClickListener clickListener;

		public StorefrontListViewAdapter(StorefrontTabPanelBase panel, View.OnClickListener listener) {
			this.clickListener = listener;
			this.panelRef = new WeakReference<>(panel);
		}

		public void setItems(List<ServerItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StorefrontTabPanelBase panel = panelRef.get();
			if (panel == null) {
				Log.error("The parent panel has been released.");
				// With the panel gone, the recycled view is returned unchanged, and this can be
				// null.
				return convertView;
			}
			if (convertView == null) {
				// New cells are inflated and sized by ResponsiveUiHelper once; recycled cells skip
				// both steps.
				convertView =   RelativeLayout.inflate(panel.context, R.layout.feature_list_item, null);
				ResponsiveUiHelper.layoutGridItem(convertView);
			}

			ServerItem item = items.get(position);

			ImageView image = (ImageView) convertView.findViewById(R.id.item_image);
			ImageUtils.setImage(item.getIcon(), image);

			ImageView categoryTag = (ImageView) convertView.findViewById(R.id.item_category_tag);
			Type type = StorefrontUtils.getTabType(item);

			// -1 means no tag. Only a FEATURE panel tags items, and only STICKER, VOICE and
			// ANIMATION ones. For example, a VOICE item gets the audio-effect tag on FEATURE and
			// no tag on any other panel.
			int res = -1;
			if (panel.type == Type.FEATURE) {
				switch(type) {
					case STICKER:
						res = R.drawable.store_tag_sticker;
						break;
					case VOICE:
						res = R.drawable.store_tag_audioeffect;
						break;
					case ANIMATION:
						res = R.drawable.store_tag_animation;
						break;
					default:
						break;
				}
			}
			if (res == -1) {
				categoryTag.setVisibility(View.GONE);
			} else {
				categoryTag.setImageResource(res);
				categoryTag.setVisibility(View.VISIBLE);
			}

			TextView name = (TextView) convertView.findViewById(R.id.item_name);
			name.setText(item.getName());

			TextView price = (TextView) convertView.findViewById(R.id.item_price);
			if (item.isFreeItem()) {
				price.setText(R.string.FREE);
			} else {
				price.setText(item.getPrice());
			}

			TextView company = (TextView) convertView.findViewById(R.id.company);
			company.setText(item.getPublisher());

			// The item is stored as the view's tag so the one shared click listener can tell which
			// ServerItem was tapped.
			convertView.setTag(item);
			convertView.setOnClickListener(clickListener);
			return convertView;
		}

	}

	/**
	 * Holds panel and type weakly and forwards a message only if both still exist and the type
	 * still equals panel.type.
	 */
	private static class StorefrontTabPanelHandler extends Handler{
		private final WeakReference<StorefrontTabObject.Type> typeRef;
		private final WeakReference<StorefrontTabPanelBase> panelRef;

		StorefrontTabPanelHandler(StorefrontTabPanelBase panel, StorefrontTabObject.Type type) {
			this.typeRef = new WeakReference<>(type);
			this.panelRef = new WeakReference<>(panel);
		}
		@Override
		public void handleMessage(Message msg) {
			StorefrontTabPanelBase panel = panelRef.get();
			if (panel == null) {
				return;
			}
			Type type = typeRef.get();
			if (type == null) {
				return;
			}
			if (type != panel.type) {
				return;
			}

			panel.dispatchMessage(msg);
		}
	}

}
