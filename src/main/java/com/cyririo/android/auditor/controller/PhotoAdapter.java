/*
 * Displays photo items in a list. Each row shows an image loaded with Picasso and a delete button
 * that reports its row position to a listener the caller can replace. Each item has a main uri, an
 * optional temporary uri that is shown in preference to it, and a loading flag that hides the
 * delete button. finishLoading clears that flag, by position or by matching temporary uri. The
 * change only appears at the next getView, because finishLoading itself does not refresh the list.
 */
package com.cyririo.android.auditor.controller;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.cyririo.android.R;
import com.cyririo.android.util.ResizableImageView;
import com.squareup.picasso.Picasso;

public class PhotoAdapter extends ArrayAdapter<PhotoAdapter.OutcomePhotoItem> {
    private Picasso mPicasso;
    private RemoveClickListener removeClickListener;

    public static class OutcomePhotoItem {
        public Uri uri;
        public Uri tempUri;
        /**
         * While true, getView hides the delete button for this item.
         */
        boolean loading;
        public OutcomePhotoItem(Uri uri, Uri tempUri, boolean loading) {
            this.uri = uri;
            this.tempUri = tempUri;
            this.loading = loading;
        }
    }

    public interface RemoveClickListener {
        void onRemoveClicked(int position);
    }

    public class ViewHolder {
        public final ResizableImageView outcomePicture;
        public final ImageButton deleteButton;
        public final View root;
        public ViewHolder(View v) {
            outcomePicture = (ResizableImageView) v.findViewById(R.id.outcomePicture);
            deleteButton = (ImageButton) v.findViewById(R.id.deleteButton);
            root = v;
        }
    }

    public PhotoAdapter(Context context, int resourceId) {
        super(context, resourceId);
        mPicasso = Picasso.with(context);
        // A no-op default means a click before setRemoveClickListener is called still has a
        // listener to call.
        removeClickListener = new RemoveClickListener() {
            @Override
            public void onRemoveClicked(int position) {
                // no-op
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.audit_outcome_photo_item, parent, false);
            convertView = v;
            ViewHolder viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Rows are recycled, so the position is stored on the button and read back at click time.
        // A reused row therefore reports the position it was most recently bound to.
        holder.deleteButton.setTag(position);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                removeClickListener.onRemoveClicked(position);
            }
        });

        OutcomePhotoItem o = getItem(position);
        if (o.loading) {
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        Uri uri;
        // A set tempUri takes precedence over uri, so the item keeps showing its temporary image
        // until tempUri is cleared.
        if (o.tempUri != null) {
            uri = o.tempUri;
        } else {
            uri = o.uri;
        }
        // If loading fails, the notificationRed colour resource is shown instead of the image.
        mPicasso.load(uri).error(R.color.notificationRed).fit().centerInside().into(holder.outcomePicture);

        // Make sure the ResizeableImageView has the correct height
        holder.outcomePicture.setFitToWidth(true);
        // Caps the image height at the view's current width, so a row is never taller than it is
        // wide.
        holder.outcomePicture.setMaxHeight(holder.outcomePicture.getWidth());
        return convertView;
    }

    /**
     * Removes the item by looking it up first, because ArrayAdapter removes by object rather than
     * by index.
     */
    public void removeAt(int position) {
        OutcomePhotoItem o = getItem(position);
        remove(o);
    }

    public void setRemoveClickListener(RemoveClickListener removeClickListener) {
        this.removeClickListener = removeClickListener;
    }

    public void finishLoading(int position) {
        OutcomePhotoItem o = getItem(position);
        o.loading = false;
    }

    /**
     * Only tempUri is compared, so items without a temporary uri never match. Every item whose
     * tempUri matches is cleared, not just the first.
     */
    public void finishLoading(Uri uri) {
        for (int i = 0; i < getCount(); i++) {
            if (uri.equals(getItem(i).tempUri)) {
                getItem(i).loading = false;
            }
        }
    }
}
