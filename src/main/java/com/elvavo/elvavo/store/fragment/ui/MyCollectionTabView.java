/*
 * Shows one category's collection transactions in a list, or an empty view when there are none.
 * loadCategory must run first: it stores the category that reloadData later queries again.
 * reloadData keeps the existing adapter and swaps its data. downloadAll starts a download for each
 * listed item that the storefront manager is not already downloading.
 */
package com.elvavo.elvavo.store.fragment.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.elvavo.Log;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.filetransfer.ProgressListener;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.store.utils.StorefrontProgressListener;
import com.elvavo.elvavo.utils.asset.AssetUtils;
import com.elvavo.store.ElvavoStorefrontManager;

import java.util.List;

public class MyCollectionTabView extends FrameLayout {
	private String category;

	public MyCollectionTabView(Context context) {
		super(context);
	}

	public MyCollectionTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCollectionTabView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void loadCategory(String category) {
		if (category == null) {
			Log.error("Provided a null category to load data!!!");
			return;
		}

		// Stored before querying so that reloadData can later query the same category.
		this.category = category;

		ListView listView = ((ListView) findViewById(R.id.my_collection_list));
		View emptyView = findViewById(R.id.my_collection_empty);

		List<DBStoreTransaction> transactions = ManagedObjectFactory.StoreTransaction
				.listCollectionTransactions(category);

		// With no transactions the adapter is removed, the list is hidden and the empty view is
		// shown with its click handler cleared.
		if (transactions.size() == 0) {
			listView.setAdapter(null);
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setOnClickListener(null);
		} else {
			listView.setAdapter(new MyCollectionAdapter(getContext(),
					transactions));
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	public void reloadData() {
		if (category == null) {
			Log.error("This tab has not load any data yet!!!");
			return;
		}

		ListView listView = ((ListView) findViewById(R.id.my_collection_list));
		View emptyView = findViewById(R.id.my_collection_empty);

		List<DBStoreTransaction> transactions = ManagedObjectFactory.StoreTransaction
				.listCollectionTransactions(category);

		if (transactions.size() == 0) {
			listView.setAdapter(null);
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			// An adapter exists only if the last load had items; when the list was empty before,
			// one is created here.
			MyCollectionAdapter adapter = ((MyCollectionAdapter) listView.getAdapter());

			if (adapter == null) {
				adapter = new MyCollectionAdapter(getContext(), transactions);
				listView.setAdapter(adapter);
			}

			adapter.setTransactions(transactions);
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	public void downloadAll() {
		MyCollectionAdapter adapter = ((MyCollectionAdapter)((ListView) findViewById(R.id.my_collection_list)).getAdapter());

        if (adapter != null && adapter.getCount() > 0) {
            DBStoreTransaction transaction;
            ElvavoStorefrontManager storefrontManager = ApplicationClass.getInstance().getStorefrontManager();
            ProgressListener progressListener;

            // Items that already have a registered listener are skipped, so no download starts
            // twice. Each new download gets its own listener, which is not bound to any view here.
            for (int i = 0; i < adapter.getCount(); i++) {
                transaction = adapter.getTransaction(i);
                progressListener = storefrontManager.getDownloadListener(transaction.getItemId());

                if (progressListener == null) {
                    progressListener = new StorefrontProgressListener();
                    AssetUtils.downloadTransactionAssets(transaction, progressListener);

                }
            }

            // Rebinding the rows lets each cell read the download state from the manager again.
            adapter.notifyDataSetChanged();
        } else {
            Log.error("Cannot download any item as list is empty!");
        }
    }
}
