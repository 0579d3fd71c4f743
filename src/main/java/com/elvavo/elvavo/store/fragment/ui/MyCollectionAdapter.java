/*
 * Shows each collection transaction as a list cell with its localized name, a thumbnail and
 * download controls. getView reuses or inflates a cell, fills it, attaches a per-position
 * download-button listener, and lets updateButtons set visibility and button state from the
 * transaction's status and from whether the storefront manager holds a download listener for the
 * item. When the button enters the downloading state, the listener starts an asset download and
 * binds its progress to the cell. Returning to idle cancels that download. A long press on a
 * downloaded, non-default item offers removal. Language and storefront manager are read once, at
 * construction.
 */
package com.elvavo.elvavo.store.fragment.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvavo.connect.IElvavoConnect;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.store.utils.StorefrontProgressListener;
import com.elvavo.elvavo.utils.ImageUtils;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.elvavo.widget.MultiStateImageView;
import com.elvavo.store.ElvavoStorefrontManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyCollectionAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Replaced by setTransactions; the listener caches below are indexed by position in this list.
	 */
	private List<DBStoreTransaction> transactions;

    /**
     * Filled lazily by getView so a row rebound at the same position reuses its listener; the
     * initial capacity only sizes the list, which starts empty.
     */
    private List<MultiStateImageView.OnBtnStateChangeListener> stateListeners;
    private List<View.OnLongClickListener> longClickListeners;
    /**
     * Taken from the connection's configuration, or from the device locale when there is no
     * application instance or connection; fixed for the adapter's lifetime.
     */
    private final String language;
    /**
     * Null when there is no application instance; every use in this adapter checks for that.
     */
    private ElvavoStorefrontManager storefrontManager;

    @Override
    public Object getItem(int position) {
        return getTransaction(position);
    }

    public MyCollectionAdapter(Context context, List<DBStoreTransaction> transactions) {
        this.context = context;
        this.transactions = transactions;

        ApplicationClass app = ApplicationClass.getInstance();
        IElvavoConnect connect = app == null ? null : app.getConnection();
        stateListeners = new ArrayList<>(this.transactions.size());
        longClickListeners = new ArrayList<>(this.transactions.size());
        language = connect == null ? Locale.getDefault().getLanguage() : connect.getConfiguration().getLanguage();
        storefrontManager = app == null ? null : app.getStorefrontManager();
    }

    /**
     * Answers null instead of throwing for a position not cached yet, which tells getView to build
     * a new listener.
     */
    private MultiStateImageView.OnBtnStateChangeListener getStateListener(int itemPosition) {
        try {
            return stateListeners.get(itemPosition);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    private View.OnLongClickListener getLongClickListener(int position) {
        try {
            return longClickListeners.get(position);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

	@Override
	public int getCount() {
		return transactions.size();
	}

	public DBStoreTransaction getTransaction(int position) {
		return transactions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("CutPasteId")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The responsive layout is applied only to freshly inflated cells, since recycled cells
		// already carry it.
		if (convertView == null) {
			convertView = View.inflate(
					context, R.layout.store_my_collection_cell, null);
			ResponsiveUiHelper.layoutMyCollectionCell(convertView);
		}

		final DBStoreTransaction transaction = transactions.get(position);

        // These are captured by the state listener created below, so that listener drives the
        // views of the cell it was first created with.
        final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.my_collection_progress);
        final TextView progressText = (TextView) convertView.findViewById(R.id.my_collection_progress_text);
        final MultiStateImageView downloadButton = (MultiStateImageView) convertView.findViewById(R.id.my_collection_download);

		// Name
		TextView name = (TextView) convertView
				.findViewById(R.id.my_collection_name);
		name.setText(transaction.getLocalizedName(language));

        // Thumbnail
        ImageView thumbnail = (ImageView) convertView
                .findViewById(R.id.my_collection_thumbnail);

        // Items whose transaction id matches their item id show a bundled default drawable; all
        // others load their icon from its URL.
        if (transaction.isTransactionIdMatchingItemId()) {
            int defaultRes = AssetUtils.getDefaultDrawableId(context, transaction.getItemId());
            thumbnail.setTag(null);
            thumbnail.setImageResource(defaultRes);
        } else {
            ImageUtils.setImage(transaction.getIconUrl(), thumbnail);
        }

        // A listener is created only the first time a position is shown and cached at that index
        // afterwards.
        MultiStateImageView.OnBtnStateChangeListener stateListener = getStateListener(position);

        if (stateListener == null) {
            stateListener = new MultiStateImageView.OnBtnStateChangeListener() {
                @Override
                public void onStateChanged(BtnState currentState) {
                    switch (currentState) {
                        case IsDownloading:
                        {
                            // The new progress listener is bound to the cell before the download
                            // starts, so the first progress updates already reach these views.
                            StorefrontProgressListener progressListener =
                                    new StorefrontProgressListener();

                            progressBar.setVisibility(View.VISIBLE);
                            progressText.setVisibility(View.VISIBLE);
                            downloadButton.setVisibility(View.VISIBLE);

                            bindProgress(progressBar, progressText, downloadButton, transaction, progressListener);
                            AssetUtils.downloadTransactionAssets(transaction, progressListener);
                            break;
                        }
                        case IsDoingNothing:
                        {
                            // Going idle cancels any running download of this item and hides the
                            // progress views, but leaves the button visible for a retry.
                            if (storefrontManager != null) {
                                storefrontManager.cancelDownload(transaction.getItemId());
                            }

                            progressBar.setVisibility(View.INVISIBLE);
                            progressText.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }
                }
            };

            stateListeners.add(position, stateListener);
        }

        downloadButton.setOnBtnStateChangeListener(stateListener);

        updateButtons(convertView, transaction);

        // For a download already running, for example one started from another row or before a
        // rebind, the manager's existing listener is bound to this cell.
        if (isDownloading(transaction)) {
            bindProgress(progressBar, progressText, downloadButton, transaction, null);
        }

        convertView.setTag(transaction);
        View.OnLongClickListener longClickListener = getLongClickListener(position);

        // The long press is always consumed; only non-default items reach the dialog, and
        // showRemoveDialog further requires the item to be downloaded.
        convertView.setOnLongClickListener(longClickListener == null ? new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!transaction.isTransactionIdMatchingItemId()) {
                    showRemoveDialog(v, transaction);
                }

                return true;
            }
        } : longClickListener);

		return convertView;
	}

    /**
     * Shows nothing for a null or not-yet-downloaded transaction. On OK, claimItem is called with
     * the transaction id, and only on success is the button shown again in the idle state, so the
     * cell offers a fresh download.
     */
    private void showRemoveDialog(final View convertView, final DBStoreTransaction transaction) {
        if (transaction == null || !transaction.isDownloadAlready()) {
            return;
        }

        AlertDialog.Builder builder = ElvavoDialogFactory.createIconDialogBuilder(context,
                R.string.MY_COLLECTION,
                R.string.MY_COLLECTION_REMOVE, 0);

        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(R.string.ALERT_POPUP_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (ElvavoStorefrontManager.claimItem(transaction.getTransactionId())) {
                    MultiStateImageView downloadButton = (MultiStateImageView) convertView.findViewById(R.id.my_collection_download);
                    downloadButton.setVisibility(View.VISIBLE);
                    downloadButton.setToState(BtnState.IsDoingNothing);
                }
            }
        });

        builder.create().show();
    }

    /**
     * notifyDataSetChanged makes the list call getView again for its visible rows with the new
     * data.
     */
    public void setTransactions(List<DBStoreTransaction> transactions) {
        this.transactions = transactions;
        notifyDataSetChanged();
    }

    /**
     * The checks run in a fixed order. A default item hides everything even if it is downloaded or
     * downloading. A downloaded item also hides everything. A running download shows progress and
     * the downloading button. Any other item shows only the idle button.
     */
    private void updateButtons(View convertView, DBStoreTransaction transaction) {
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.my_collection_progress);
        TextView progressText = (TextView) convertView.findViewById(R.id.my_collection_progress_text);
        MultiStateImageView downloadButton = (MultiStateImageView) convertView.findViewById(R.id.my_collection_download);

        if (transaction.isTransactionIdMatchingItemId()) {
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            downloadButton.setVisibility(View.INVISIBLE);
        } else if (transaction.isDownloadAlready()) {
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            downloadButton.setVisibility(View.INVISIBLE);
        } else if (isDownloading(transaction)) {
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setToState(BtnState.IsDownloading);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setToState(BtnState.IsDoingNothing);
        }
    }

    /**
     * Downloading is judged only by the manager holding a progress listener for the item id, so it
     * is always false without a manager.
     */
    private boolean isDownloading(DBStoreTransaction transaction) {
        ProgressListener progressListener = storefrontManager == null? null : storefrontManager.getDownloadListener(transaction.getItemId());
        return progressListener != null;
    }

    private void bindProgress(ProgressBar progressBar, TextView progressText, MultiStateImageView downloadButton, DBStoreTransaction transaction, ProgressListener progressListener) {
        // The transaction is looked up again in the database by its id; if it is no longer stored,
        // nothing is bound.
        DBStoreTransaction trans = ManagedObjectFactory.StoreTransaction.findTransaction(transaction.getTransactionId(), new ManagedObjectContext(), false);

        if (trans != null) {
            // A null argument means using the listener the manager already registered for the
            // item.
            if (progressListener == null) {
                progressListener = storefrontManager == null ? null : storefrontManager.getDownloadListener(trans.getItemId());
            }

            // Only StorefrontProgressListener instances can drive views; other listener types are
            // left unbound.
            if (progressListener instanceof StorefrontProgressListener) {
                ((StorefrontProgressListener) progressListener).bindViews(progressBar, progressText, downloadButton);
            }
        }
    }
}
