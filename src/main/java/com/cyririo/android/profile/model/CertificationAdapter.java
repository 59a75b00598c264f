/*
 * Binds a list of Certification objects to icon-only rows for a ListView, reusing row views
 * through a ViewHolder in each view's tag. getView picks each row's icon from one of three
 * sources: the airline logo, the certification's own photo URL, or a bundled drawable chosen by
 * name. Picasso loads all three.
 */
package com.cyririo.android.profile.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.cyririo.android.R;
import com.cyririo.android.util.BitmapCache;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CertificationAdapter extends BaseAdapter implements ListAdapter {

	private ArrayList<Certification> certifications;
	/**
	 * Pixel sizes read once from dimension resources: the larger inset frames airline logos, the
	 * smaller one frames all other icons.
	 */
	private int placeholderPadding;
	private final int normalPadding;
	
	public CertificationAdapter(Context context){
		certifications = new ArrayList<Certification>(); 
		placeholderPadding=(int) context.getResources().getDimension(R.dimen.twentyDp);
		normalPadding= (int) context.getResources().getDimension(R.dimen.fiveDp);
	}
	
	@Override
	public int getCount() {
		return certifications.size();
	}

	@Override
	public Object getItem(int position) {
		return certifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			LayoutInflater inflater=LayoutInflater.from(parent.getContext());
			convertView=inflater.inflate(R.layout.certification_layout, parent, false);
			ViewHolder holder=new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		Certification certification=certifications.get(position);
		ViewHolder holder=(ViewHolder)convertView.getTag();
		Picasso picasso=BitmapCache.getPicassoInstance(parent.getContext());
		// Padding is set on every bind because recycled views keep the padding of whichever row
		// used them last. For example, a certification with no airline and an empty photo string
		// falls through to the name lookup, so the name "C" shows pos_c_icon_profile.
		if(certification.getAirline()==null){
			if(certification.getPhoto()!=null && certification.getPhoto().length()>0){
				picasso.load(certification.getPhoto())
						.placeholder(R.drawable.pos_a_icon)
						.error(R.drawable.call_error)
						.into(holder.icon);
			}else{
				picasso.load(getCertificationIcon(parent.getContext(), certification.getName()))
					.placeholder(R.drawable.pos_a_icon)
					.placeholder(R.drawable.call_error)
					.into(holder.icon);
			}
			holder.icon.setPadding(normalPadding, normalPadding, normalPadding, normalPadding);
		}else{
			holder.icon.setPadding(placeholderPadding, placeholderPadding, placeholderPadding, placeholderPadding);
			picasso.load(certification.getAirline().logo)
				.placeholder(R.drawable.credential_placeholder)
				.error(R.drawable.call_error)
				.into(holder.icon);
		}
		return convertView;
	}

	/**
	 * Appends without notifying the list; callers call notifyDataSetChanged afterwards, as
	 * CertificationEndlessAdapter does.
	 */
	public void add(List<Certification> certifications){
		this.certifications.addAll(certifications);
	}
	
	private class ViewHolder{
		public ImageView icon;
		public ViewHolder(View v) {
			this.icon=(ImageView)v.findViewById(R.id.certificationIcon);
		}
	}

	/**
	 * Maps the names "A" to "E" to their matching drawables, and any other name to the "A"
	 * drawable. The name must not be null, since equals is called on it.
	 */
	private int getCertificationIcon(Context context,
			String certificationKey) {
		if(certificationKey.equals("A")){
			return R.drawable.pos_a_icon_profile;
		}else if(certificationKey.equals("B")){
			return R.drawable.pos_b_icon_profile;
		}else if(certificationKey.equals("C")){
			return R.drawable.pos_c_icon_profile;
		}else if(certificationKey.equals("D")){
			return R.drawable.pos_d_icon_profile;
		}else if(certificationKey.equals("E")){
			return R.drawable.pos_e_icon_profile;
		}
		return R.drawable.pos_a_icon_profile;
	}

	public void clear() {
		certifications.clear();
	}
	
}
