/*
 * Builds a custom Toast that announces a contact. It inflates the same agent_calling_dialog layout
 * as IncomingCallDialog and fills in the contact's full name and a circular profile photo. It then
 * pins the toast full width at the top of the screen. The caller picks the duration and must call
 * show() on the returned Toast.
 */
package com.cyririo.android.talk.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.server.ProfileService;

public class AgentCallingToast
{
  public static Toast makeText(Context context, UserContact contact, int duration)
  {
    Toast toast = new Toast(context);
    toast.setDuration(duration);
    LinearLayout layout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.agent_calling_dialog, null);
    // The layout is inflated without a parent, so it has no layout params of its own; these make
    // it span the full width.
    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    ImageView portrait = (ImageView)layout.findViewById(R.id.portrait);
    TextView agentName = (TextView)layout.findViewById(R.id.agentName);
    agentName.setTextColor(ContextCompat.getColor(context, R.color.blue_action_bar));
    agentName.setText(contact.getFullName());
    // ProfileService loads the contact's photo into the portrait view with a circular
    // transformation.
    ProfileService.getInstance().setUserProfilePhotoWithTransformationCircle(contact.getAmazonPhoto(), portrait);
    layout.setBackgroundResource(R.color.cyririoOpaqueGray);
    toast.setView(layout);
    // FILL_HORIZONTAL with zero offsets stretches the toast edge to edge at the top, not in the
    // default bottom-centre position.
    toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
    return toast;
  }
}
