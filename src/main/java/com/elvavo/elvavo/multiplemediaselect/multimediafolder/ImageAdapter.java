/*
 * Fills the album grid. Each cell shows a bucket name and a thumbnail, which a new
 * ProcessGalleryFile task loads from the album's cover path and media type. Inflated cells are
 * reused through a ViewHolder stored in the view's tag.
 */
package com.elvavo.elvavo.multiplemediaselect.multimediafolder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvavo.elvavo.R;

public class ImageAdapter extends CommonAdapter<GalleryPhotoAlbum> {
	@SuppressWarnings("unused")
	private static final String TAG = "ImageAdapter";

	private LayoutInflater inflater;
	private Context context;

	ImageAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View view = convertView;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.list_item_gallery, null);
			holder.thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);
			holder.albumName = (TextView) view.findViewById(R.id.tv_album_name);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// getItem is not null-checked because the grid only asks for positions below getCount.
		holder.albumName.setText(getItem(position).getBucketName());
		// The placeholder colour goes in first so that a reused cell does not keep the previous
		// album's picture while the new thumbnail loads.
		holder.thumbnail.setImageResource(R.color.gallery_defalut);

		String path = getItem(position).getPath();
		new ProcessGalleryFile(holder.thumbnail, path, getItem(position).getMediaType()).execute(new Void[0]);

		return view;
	}

	private static class ViewHolder {
		ImageView thumbnail;
		TextView albumName;
	}
}
