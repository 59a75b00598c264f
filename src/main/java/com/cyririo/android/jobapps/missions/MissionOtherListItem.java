/*
 * A compound LinearLayout that inflates a large button layout with a background image, a label, a
 * notification counter and add and view buttons. It also carries mission category data (type, id,
 * reference code and a feature set) that MissionOtherMenuFragment reads when the item is clicked.
 * When built from XML, it reads a label and an intent string from the ListItemButton styleable.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotifiableView;
import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.model.MissionOtherClassFeatureSet;
import com.squareup.picasso.Picasso;

public class MissionOtherListItem extends LinearLayout implements NotifiableView{
    private String label;
    private String intent;
    private String itemType;
    private int itemCategoryId;
    private String itemCategoryRef;
    private int notificationCount;
    private String notificationLabel;
    
    private TextView  notificationTextView;
    
    private TextView labelText;
    
    private ImageButton addButton;
    private ImageButton viewButton;
    private MissionOtherClassFeatureSet categoryFeatureSet;
    
    public MissionOtherListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        try {
	        // Only attribute indices 3 and 2 are read, into label and intent; any other index is
	        // ignored. A failure while reading is logged and shown as a toast, and building the
	        // view continues.
	        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ListItemButton);
	        
	        int attributesCount = attributes.getIndexCount();
	        for (int i = 0; i < attributesCount; i++) {
	      	  int attr = attributes.getIndex(i);
	        	  switch (attr) {
		        	  case 3:
		      		  	this.label  = attributes.getString(attr);
		      		  	break;
		      		case 2:
		      		    this.intent = attributes.getString(attr);
		      		    break;
	        	  }
	        }
	        attributes.recycle();
        } catch (Exception e) {
            CyririoErrorHelper.logException(e);
            Toast.makeText(context, "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mission_other_large_button, this);
        
        this.labelText =(TextView) findViewById(R.id.missionOtherLargeButtonLabel);
        // The label comes from the XML attributes, so it is null unless the layout sets it.
        this.labelText.setText(this.label);
        
        this.notificationTextView = (TextView) findViewById(R.id.missionOtherNotificationText);

        this.addButton = (ImageButton) findViewById(R.id.missionOtherAddButton);
        this.viewButton = (ImageButton) findViewById(R.id.missionOtherViewButton);
        
        this.categoryFeatureSet = new MissionOtherClassFeatureSet();
    }
    
    public String getItemCategoryRef() {
		return itemCategoryRef;
	}

	public void setItemCategoryRef(String ref) {
		this.itemCategoryRef = ref;
	}

	public int getItemCategoryId() {
		return itemCategoryId;
	}

	public void setItemCategoryId(int itemCategoryId) {
		this.itemCategoryId = itemCategoryId;
	}

	public MissionOtherListItem(Context context){
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mission_other_large_button, this);
        
        this.labelText =(TextView) findViewById(R.id.missionOtherLargeButtonLabel);
        // This constructor reads no attributes, so label is still null here; callers set the
        // visible text through getLabelText.
        this.labelText.setText(this.label);
        
        this.notificationTextView = (TextView) findViewById(R.id.missionOtherNotificationText);
        
        this.addButton = (ImageButton) findViewById(R.id.missionOtherAddButton);
        this.viewButton = (ImageButton) findViewById(R.id.missionOtherViewButton);
        
        this.categoryFeatureSet = new MissionOtherClassFeatureSet();
        
    }
     
    public void setAddClickListener(OnClickListener listener){
    	this.addButton.setOnClickListener(listener);
    }
    
    public void setViewClickListener(OnClickListener listener){
    	this.viewButton.setOnClickListener(listener);
    }

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		// Only the field changes; the TextView keeps whatever text it already shows.
		this.label = label;
	}
	
	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
      
    public TextView getLabelText() {
		return labelText;
	}

	public void setLabelText(TextView labelText) {
		this.labelText = labelText;
	}
	
	public void setButtonsVisibility(int visibility){
		this.viewButton.setVisibility(visibility);
		this.addButton.setVisibility(visibility);
	}
	
    public String getIntent() {
        return this.intent;
    }
    
    public void setLargeButtonResource(int resourceId){
    	((ImageView)findViewById(R.id.missionOtherLargeButtonBackground)).setImageResource(resourceId);
    }
    
    public void setButtonPicture(String url){
        // A non-empty URL is loaded by Picasso, sized to fit the background, with the placeholder
        // shown while it loads. An empty string sets the placeholder drawable directly.
        if(!url.isEmpty()){
            Picasso.with(getContext())
            .load(url)
            .fit()
            .placeholder(R.drawable.cyririo_placeholder_image)
            .into((ImageView)findViewById(R.id.missionOtherLargeButtonBackground));
        }else{
        	((ImageView)findViewById(R.id.missionOtherLargeButtonBackground)).setImageDrawable(this.getResources().getDrawable(R.drawable.cyririo_placeholder_image));
        }
    }

	@Override
	public int getNotificationCount() {
		return notificationCount;
	}

	@Override
    public void setNotificationCount(int count) {
		this.notificationCount=count;
		// The label comes from a string resource and is joined to the count with no separator. A
		// count of 0 hides the text view, and any other value shows it.
		this.notificationLabel=this.getContext().getString(R.string.mission_other_unrecovered_label);
		this.notificationTextView.setText(this.notificationLabel + String.valueOf(this.notificationCount));
		if(this.notificationCount==0){
			this.notificationTextView.setVisibility(View.GONE); 
		}else{
			this.notificationTextView.setVisibility(View.VISIBLE); 
		}
	}

    public void setNotificationCount(int count, String label) {
		this.notificationCount=count;
		// Unlike the single-argument version, this one puts a space between the label and the
		// count: label "Unread" with count 3 shows "Unread 3".
		this.notificationTextView.setText(label + " " + String.valueOf(this.notificationCount));
		this.notificationLabel=label;
		if(this.notificationCount==0){
			this.notificationTextView.setVisibility(View.GONE); 
		}else{
			this.notificationTextView.setVisibility(View.VISIBLE); 
		}
	}

	@Override
	public void clearNotifications() {
		// Goes through the resource-label version, so clearing always hides the counter text.
		setNotificationCount(0);
	}

    public String getItemcategory() {
        // Shares the itemType field with getItemType and setItemType.
        return this.itemType;
    }

    public void setItemCategory(String itemCategory) {
        this.itemType = itemCategory;
    }

	/**
	 * Returns true when the current reference code equals any argument. A null reference code or
	 * an empty argument list returns false.
	 */
	public boolean categoryRefIn(String... itemCategoryRefs) {
		for(String ref: itemCategoryRefs){
			if(getItemCategoryRef() != null && getItemCategoryRef().equals(ref)){
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the categoryFeatureSet
	 */
	public MissionOtherClassFeatureSet getCategoryFeatureSet() {
		return categoryFeatureSet;
	}

	/**
	 * @param categoryFeatureSet the categoryFeatureSet to set
	 */
	public void setCategoryFeatureSet(
			MissionOtherClassFeatureSet categoryFeatureSet) {
		this.categoryFeatureSet = categoryFeatureSet;
	}

	
	    
}
