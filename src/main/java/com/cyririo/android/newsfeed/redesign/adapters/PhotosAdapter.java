/*
 * Shows photo thumbnails in a RecyclerView from two sources. Remote URL strings take the first
 * positions and local Uris follow them, so a position past the URL list is shifted back by its
 * size before it indexes the Uris. When the URL list is null, positions map straight to Uris. Each
 * row's delete button reports the removed photo to the hosting fragment, and only one path changes
 * the list and refreshes it here.
 */
package com.cyririo.android.newsfeed.redesign.adapters;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.newsfeed.redesign.AddNewsCommentFragment;
import com.cyririo.android.observation.view.ObservationFormFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotosViewHolder> {

    private static final String TAG = PhotosAdapter.class.getName();
    /**
     * Picasso scales each image to fit within a 400 by 400 pixel box, and centerInside keeps its
     * aspect ratio.
     */
    private static final int PHOTO_SIZE = 400;
    /**
     * The constructor replaces this with the caller's list object, so add and removeItem change
     * the caller's list too.
     */
    private List<Uri> photosUri = new ArrayList<>();
    /**
     * A null value means only Uris are shown; otherwise these entries come before every Uri.
     */
    private List<String> photosURL = new ArrayList<>();
    private Fragment fragment;

    /**
     * photosUri must not be null, because getItemCount and onBindViewHolder call it without a
     * check; photosURL may be null.
     */
    public PhotosAdapter(List<Uri> photosUri, Fragment fragment, List<String> photosURL) {
        super();
        this.photosUri = photosUri;
        this.fragment = fragment;
        this.photosURL = photosURL;

    }

    @Override
    public PhotosViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.news_photo_adapter, viewGroup, false);

        PhotosViewHolder viewHolder = new PhotosViewHolder(rootView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PhotosViewHolder holder, int index) {
        if(photosURL==null) {
            Picasso.with(fragment.getActivity()).load(photosUri.get(index)).resize(PHOTO_SIZE,PHOTO_SIZE).centerInside().into(holder.photoPlaceholder);
        }else if(photosURL.size()>index){
            Picasso.with(fragment.getActivity()).load(photosURL.get(index)).resize(PHOTO_SIZE,PHOTO_SIZE).centerInside().into(holder.photoPlaceholder);
        }else{

            // For example, with 2 URLs and 3 Uris, position 3 becomes Uri index 1.
            index =  index-photosURL.size(); //for submitted photos adjust index
            if(photosUri.size()>=index)
                Picasso.with(fragment.getActivity()).load(photosUri.get(index)).resize(PHOTO_SIZE,PHOTO_SIZE).centerInside().into(holder.photoPlaceholder);
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;
        if(photosURL!=null){
            size = photosURL.size();
        }
        // The count is URLs plus Uris, for example 2 + 3 = 5.
        size = size+photosUri.size();
        return  size;
    }

    /**
     * This triggers a full rebind rather than an item-level insert notification.
     */
    public void add(Uri uri){
        photosUri.add(uri);
        notifyDataSetChanged();
    }

    /**
     * The position indexes photosUri directly and is not shifted past the URL entries.
     */
    public Uri getItem(int position) {
        return photosUri.get(position);
    }

    /**
     * This removes the first equal Uri and does not notify, so the caller decides when to refresh.
     */
    private void removeItem(Uri uri){
        photosUri.remove(uri);
    }

    public class PhotosViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView deletePhoto;
        public ImageView photoPlaceholder;

        public PhotosViewHolder(View view) {
            super(view);
            deletePhoto = (TextView) view.findViewById(R.id.delete_photo_btn);
            photoPlaceholder = (ImageView) view.findViewById(R.id.photo_placeholder);
            deletePhoto.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reads the current adapter position at click time, not the position the row had when
            // it was bound.
            int position = getAdapterPosition();
            if(photosURL==null) {
                Uri file = photosUri.get(position);
                removeItem(file);
                // The observation form is told about the removal and does its own refresh;
                // otherwise the adapter refreshes itself and disables the post button once no
                // photos remain.
                if(fragment instanceof ObservationFormFragment)
                    ((ObservationFormFragment) fragment).photoRemoved(file);
                else {
                    if(getItemCount() == 0){
                        ((AddNewsCommentFragment) fragment).getPostNewsBtn().setEnabled(false);
                    }
                    notifyDataSetChanged();
                }
            }else if(photosURL.size()>position) {
                ((ObservationFormFragment) fragment).submittedPhotoRemoved(photosURL.get(position));
            }else{
                // Same offset as in onBindViewHolder; in this branch and the URL branch the
                // adapter's lists stay unchanged here.
                position = position-photosURL.size();
                Uri file = photosUri.get(position);
                ((ObservationFormFragment) fragment).photoRemoved(file);
            }

        }
    }
}
