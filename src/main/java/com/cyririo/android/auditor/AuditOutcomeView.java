/*
 * Custom LinearLayout row for one audit outcome, with a name, description, approve, reject and
 * not-applicable buttons and a photo icon. The constructor inflates the layout into the view
 * itself and then looks up the children, so the setters work only after construction. A button
 * click notifies the listener first and then restyles the buttons so at most one is activated.
 * setApprovalState applies the same styling from code without notifying anyone. The name label is
 * activated only for rejection, disabled by approve or not-applicable, and re-enabled only by the
 * None state.
 */
package com.cyririo.android.auditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.auditor.model.OnOutputModifiedListener;

public class AuditOutcomeView extends LinearLayout {
	private static final String TAG = AuditOutcomeView.class.getName();
	
	private TextView defectName;
	private TextView defectDescription;
	private Button defectApprovedButton;
	private Button defectRejectedButton;
	private Button notAValueButton;
	private ImageView photoButton;
	/**
	 * Changed only by setApprovalState; button clicks change the styling but leave this field as
	 * it was.
	 */
	private ApprovalState approvalState;
	/**
	 * When null, clicks only change the styling and no event is sent.
	 */
	private OnOutputModifiedListener onOutputModifiedListener;

	public AuditOutcomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.audit_defect_category, this);
		
		initDefectDescriptionSection();
		handleDefectApproveSection();
		handleDefectRejectSection();
		handleDefectNASection();
		handlePhotoButton();
	}

	private void handlePhotoButton(){
		photoButton = (ImageView)findViewById(R.id.outcome_picture);
		photoButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				sendPhotoEvent();
				
			}
			
		});
		
	}
	
	private void handleDefectNASection() {
		notAValueButton = (Button)findViewById(R.id.defectNotAValue);
		notAValueButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendUnauditedEvent();
				
				setNADefectButtonActivated();
			}
		});

		
	}

	private void handleDefectRejectSection() {
		defectRejectedButton = (Button)findViewById(R.id.defectNotApproved);
		defectRejectedButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendRejectedEvent();
				
				setDefectRejectedButtonActivated();
			}
		});
	}

	private void handleDefectApproveSection() {
		defectApprovedButton = (Button)findViewById(R.id.defectApproved);
		defectApprovedButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendApprovedEvent();
				
				setDefectApprovedButtonActivated();
			}
		});
	}

	private void initDefectDescriptionSection() {
		defectName = (TextView)findViewById(R.id.defectName);
		defectDescription = (TextView)findViewById(R.id.defectDescription);
	}

	protected void sendApprovedEvent() {
		if(onOutputModifiedListener != null){
			onOutputModifiedListener.OnOutputApproved(this);
		}
	}
	
	protected void sendRejectedEvent() {
		if(onOutputModifiedListener != null){
			onOutputModifiedListener.OnOutputRejected(this);
		}
	}
	
	protected void sendUnauditedEvent() {
		if(onOutputModifiedListener != null){
			onOutputModifiedListener.OnOutputUnaudited(this);
		}
	}
	
	protected void sendPhotoEvent(){
		if(onOutputModifiedListener != null){
			onOutputModifiedListener.onOutputPhoto(this);
		}
	}
	
	public void setOutcomeName(String name)
	{
		defectName.setText(name);
	}
	
	public void setOutcomeDescription(String description)
	{
		defectDescription.setText(description);
	}
	
	public Button getDefectApprovedButton() {
		return defectApprovedButton;
	}			
	
	public Button getDefectRejectedButton() {
		return defectRejectedButton;
	}

	public Button getNotAValueButton() {
		return notAValueButton;
	}
	
	
	public void setApprovalState(ApprovalState approvalState) {
		this.approvalState = approvalState;
		
		switch(approvalState) {
		case Approved:
			setDefectApprovedButtonActivated();
			break;
		case Rejected:
			setDefectRejectedButtonActivated();
			break;
		// Pending shows the approve button as active, like Approved, but leaves the name label's
		// activated and enabled state untouched.
		case Pending:
			defectApprovedButton.setActivated(true);
			defectRejectedButton.setActivated(false);
			notAValueButton.setActivated(false);
			break;
		case NA:
			setNADefectButtonActivated();
			break;
		case None:
			setNoneButtonsActivated();
			break;
		default:
			break;
		}
	}
	
	public ApprovalState getApprovalState() {
		return approvalState;
	}
	
	private void setNADefectButtonActivated() {
		defectName.setActivated(false);
		defectName.setEnabled(false);		
		defectApprovedButton.setActivated(false);
		defectRejectedButton.setActivated(false);
		notAValueButton.setActivated(true);
	}

	private void setDefectApprovedButtonActivated() {
		defectName.setActivated(false);
		defectName.setEnabled(false);		
		defectApprovedButton.setActivated(true);
		defectRejectedButton.setActivated(false);
		notAValueButton.setActivated(false);
	}

	private void setDefectRejectedButtonActivated() {
		// The name label's enabled state is left as it was, so a label disabled by an earlier
		// approve or not-applicable choice stays disabled.
		defectName.setActivated(true);
		
		defectApprovedButton.setActivated(false);
		defectRejectedButton.setActivated(true);
		notAValueButton.setActivated(false);
	}

	private void setNoneButtonsActivated() {
		defectName.setActivated(false);
		defectName.setEnabled(true);	
		defectApprovedButton.setActivated(false);
		defectRejectedButton.setActivated(false);
		notAValueButton.setActivated(false);
	}

	/**
	 * Despite the name, this is the one listener for all four events: approve, reject,
	 * not-applicable and photo.
	 */
	public OnOutputModifiedListener getOnOutputRejectedListener() {
		return onOutputModifiedListener;
	}

	public void setOnOutputRejectedListener(OnOutputModifiedListener onOutputModifiedListener) {
		this.onOutputModifiedListener = onOutputModifiedListener;
	}
	
	/**
	 * Styling states for setApprovalState; None clears every button and re-enables the name label.
	 */
	public enum ApprovalState {
		Approved,
		Rejected,
		Pending,
		NA,
		None
	}
}
