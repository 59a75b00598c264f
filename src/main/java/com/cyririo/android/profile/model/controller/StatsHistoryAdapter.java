/*
 * Renders stat metric rows. Each row shows the airline logo loaded through Picasso, the mission
 * type, the aircraft code and tail, the completed time and the metric value. The completed time
 * uses a formatter built once in the constructor. The value's look depends on displayPercentSign
 * and suffix, which StatHistoryEndlessAdapter forwards. Rows are appended with add, which does not
 * notify, so the caller triggers the refresh.
 */
package com.cyririo.android.profile.model.controller;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.profile.model.StatsMetricForMission;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.ForcedMonth;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.PreferencesHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class StatsHistoryAdapter extends BaseAdapter {
	private ArrayList<StatsMetricForMission> missions = new ArrayList<StatsMetricForMission>();
	private final DateTimeFormatter dateTimeFormatter;
	private Picasso picasso;
    private boolean displayPercentSign;
    private String suffix;

	public StatsHistoryAdapter(Context context) {
		DateTimeFormatterBuilder fb = new DateTimeFormatterBuilder();
		// Produces month text from ForcedMonth, the day without padding, a comma, a four-digit
		// year, then a dash, zero-padded 24-hour time and the short zone name.
		fb.appendText(new ForcedMonth()).appendLiteral(' ').appendDayOfMonth(1).appendLiteral(", ").appendYear(4, 4)
		.appendLiteral(" - ").appendHourOfDay(2).appendLiteral(':').appendMinuteOfHour(2)
		.appendLiteral(' ').appendTimeZoneShortName();
		dateTimeFormatter = fb.toFormatter();
		this.picasso = BitmapCache.getPicassoInstance(context);
	}

	@Override
	public int getCount() {
		return missions.size();
	}

	@Override
	public Object getItem(int position) {
		return missions.get(position);

	}

	@Override
	public long getItemId(int position) {
		// Positions past the list give -1 instead of throwing, unlike getItem, where ArrayList.get
		// throws for them.
		if (position < missions.size())
			return missions.get(position).getMissionId();
		else
			return -1;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder holder;

		// Only fresh views are inflated and given a holder; recycled views reuse their holder, so
		// findViewById runs once per row view.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_stats_history_mission_item, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		StatsMetricForMission mission = missions.get(pos);

		Uri airlineIconUri = getAirlineUri(parent, mission);

		picasso.load(airlineIconUri).placeholder(R.drawable.default_airline).error(R.drawable.call_error).into(holder.airlineIcon);
		
		holder.missionTypeText.setText(mission.getMissionTypeName());
		holder.aircraftInfoText.setText(mission.getAircraftTypeCode() + " #" + mission.getAirplaneTailCode());
		
        if (displayPercentSign){
            // Percent mode treats the metric as a fraction: 0.87 becomes 87 and shows as 87%, with
            // the sign drawn at 60% size.
            SpannableString ss = new SpannableString(String.valueOf(Math.round(mission.getMetricValue() * 100.0)) + "%");
            ss.setSpan(new RelativeSizeSpan(0.6f), ss.length()-1,ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.valueText.setText(ss);

            holder.valueText.setTextColor(parent.getContext().getResources().getColor(android.R.color.white));
            // The colour uses the same rounded figure as the text: 87 gets the red background, and
            // 90 or above gets green.
            if (Math.round(mission.getMetricValue() * 100.0) < 90){
                holder.valueText.setBackgroundColor(parent.getContext().getResources().getColor(R.color.cyririoRed));
            }else {
                holder.valueText.setBackgroundColor(parent.getContext().getResources().getColor(R.color.cyririoGreen));
            }
        } else {
        	if (suffix != null) {
        		// Math.round rounds here, so 12.6 with suffix min shows as 13 min, with the suffix
        		// span shrunk to half size.
        		SpannableString ss = new SpannableString(Math.round(mission.getMetricValue()) + " " + suffix);
        		ss.setSpan(new RelativeSizeSpan(0.5f), ss.length() - suffix.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        		holder.valueText.setText(ss);
        	} else
        		holder.valueText.setText(String.valueOf((int)mission.getMetricValue()));
        }
		
        // The completed date string is parsed by JsonDateHelper and wrapped in a Joda DateTime so
        // the row formatter can print it.
        DateTime result = new DateTime(JsonDateHelper.parseDate(mission.getCompletedDate()));
		holder.completedDateText.setText(result.toString(dateTimeFormatter));
		
		return view;
	}
	
	private Uri getAirlineUri(ViewGroup parent, StatsMetricForMission mission) {
		// The logo URI joins the image root URL kept in preferences with the mission's logo path.
		String webRootUrl = PreferencesHelper.getAmazonImagesUrl(parent.getContext());
		Uri airlineIconUri =  BitmapCache.buildBitmapUri(webRootUrl, mission.getAirlineLogoUri());
		return airlineIconUri;
	}

	public void add(ArrayList<StatsMetricForMission> values) {
		// Appends without notifying; StatHistoryEndlessAdapter calls notifyDataSetChanged after
		// adding. A null list makes addAll throw.
		missions.addAll(values);
	}

	public void clear() {
		// Unlike add, clearing notifies at once so the list empties immediately.
		missions.clear();
		notifyDataSetChanged();
	}

	public boolean isDisplayPercentSign() {
		return displayPercentSign;
	}

	public void setDisplayPercentSign(boolean displayPercentSign) {
		this.displayPercentSign = displayPercentSign;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
	
	public class ViewHolder {
		public final ImageView airlineIcon;
		public final TextView missionTypeText;
		public final TextView aircraftInfoText;
		public final TextView completedDateText;
		public final TextView valueText;
		public final View root;

		public ViewHolder(View v) {
			airlineIcon = (ImageView) v.findViewById(R.id.airlineIcon);
			missionTypeText = (TextView) v.findViewById(R.id.missionTypeText);
			aircraftInfoText = (TextView) v.findViewById(R.id.aircraftInfoText);
			completedDateText = (TextView) v.findViewById(R.id.completedDateText);
			valueText = (TextView) v.findViewById(R.id.valueText);
			this.root = v;
		}
	}
}
