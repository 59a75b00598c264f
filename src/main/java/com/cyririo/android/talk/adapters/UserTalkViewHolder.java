/*
 * Row view holder for talk lists that wires three actions when it is built. Tapping the user
 * section opens the public profile. The message button opens a channel conversation, or starts a
 * MatterMost login if no user is logged in yet. The call button checks the CALL_PHONE permission,
 * then makeCall shows a status dialog and either calls through callUser or shows a toast for a
 * missing number or an offline user. callUser starts the phone intent, sends a call notification
 * to the server, and posts a new CallLogContentObserver on EventBus; setUser must be called before
 * any tap.
 */
package com.cyririo.android.talk.adapters;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.channels.util.ChannelStringUtil;
import com.cyririo.android.channels.view.ChannelConversationActivity;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.friends.adapters.BaseUserViewHolder;
import com.cyririo.android.notificationservice.NotificationRequestData;
import com.cyririo.android.profile.model.CompanyUserProfile;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.UserServiceRetrofit;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.talk.CallLogContentObserver;
import com.cyririo.android.talk.model.CallLogEntry;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserTalkViewHolder extends BaseUserViewHolder {

    private ImageView callButton;
    private ImageView messageButton;
    private CompanyUserProfile user;
    private Fragment fragment;
    private LinearLayout userSection;
    /**
     * Stays false when the two-argument constructor is used, which the profile click then passes
     * on.
     */
    private boolean isFromManageTeam;


    public UserTalkViewHolder(Fragment fragment, View itemView, boolean isFromManageTeam) {
        super(itemView);
        // This is assigned before initData runs because openUserProfile reads it at that point to
        // fix the value its listener captures.
        this.isFromManageTeam = isFromManageTeam;
        initData(fragment, itemView);
    }


    public UserTalkViewHolder(Fragment fragment, View itemView) {
        super(itemView);
        initData(fragment, itemView);
    }


    private void initData(Fragment fragment, View itemView) {
        // Views must be found first, since each of the following steps attaches a listener to one
        // of them.
        initViews();
        this.fragment = fragment;
        openUserProfile(isFromManageTeam);
        performCall(itemView);
        sendMessage();
    }


    private void initViews() {
        callButton = (ImageView)itemView.findViewById(R.id.call_btn);
        messageButton = (ImageView)itemView.findViewById(R.id.message_btn);
        userSection = (LinearLayout)itemView.findViewById(R.id.user_section);
    }


    private void sendMessage() {
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no logged-in user the tap only triggers a login; the conversation opens on
                // a later tap once a user exists.
                if (MatterMostServer.getInstance().getUser() == null) {
                    MatterMostServer.getInstance().login();
                } else {
                    openConversationActivity(ChannelStringUtil.OPEN_CREATE_CHANNEL_FROM_PROFILE, user.getEmail());
                }
            }
        });
    }


    private void openUserProfile(final boolean fromManageTeam) {
        userSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileService.getInstance().openPublicProfile(fragment.getActivity(), user, fromManageTeam);
            }
        });
    }

    private void openConversationActivity(String actionKey, String email) {
        Intent openChannel = new Intent(fragment.getContext(), ChannelConversationActivity.class);
        openChannel.putExtra(ChannelStringUtil.ACTION_KEY, actionKey);
        openChannel.putExtra(ChannelStringUtil.EMAIL, email);
        fragment.startActivity(openChannel);
    }

    public UserContact getUser() {
        return user;
    }


    public void setUser(CompanyUserProfile user) {
        this.user = user;
    }


    public void setSocializeButtonVisibility(int visibility) {
        callButton.setVisibility(visibility);
        messageButton.setVisibility(visibility);
    }


    private void performCall(final View itemView) {
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForPhonePermission(itemView);
            }
        });
    }


    private void checkForPhonePermission(View itemView) {
        // If permission is missing, the request uses code 3, either after a rationale snackbar or
        // directly; the result goes to the fragment, and no call is made from here on that path.
        if (ActivityCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            makeCall();
        } else {
            if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                PermissionUtil.requestRationalPermissionSnackBarFragment(fragment, itemView, R.string.permission_phone, new String[]{Manifest.permission.CALL_PHONE}, 3);
            } else {
                fragment.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 3);
            }
        }
    }


    private void makeCall() {
        final Dialog dialog = createCallDialog();
        dialog.show();
        // An AtomicBoolean gives the anonymous cancel listener a final but mutable flag it can
        // clear.
        final AtomicBoolean continueCalling = new AtomicBoolean(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                continueCalling.set(false);
            }
        });

        // Every branch below dismisses the dialog right away, so it is shown only briefly while
        // the online flag is checked.
        if (user.isOnline()) {
            DialogUtil.dismissSafely(dialog);

            if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                user.setPhoneNumber(user.getPhoneNumber());
                if (continueCalling.get()) {
                    callUser();
                }

            } else {

                DialogUtil.dismissSafely(dialog);
                continueCalling.set(false);
                String userName = user.getFullName();
                String callingString = fragment.getContext().getString(R.string.talk_no_phone_number);
                // The {full_name} placeholder in the resource string is replaced with the user's
                // full name, giving the text shown in the toast.
                callingString = callingString.replace("{full_name}", userName);
                Toast.makeText(fragment.getContext(), callingString, Toast.LENGTH_SHORT).show();

            }
        } else {
            DialogUtil.dismissSafely(dialog);
            // The offline message is built as the full name, a space, then the
            // talk_message_is_offline string.
            String userOfflineMessage = user.getFullName() + " " + fragment.getContext().getString(R.string.talk_message_is_offline);
            Toast.makeText(fragment.getContext(), userOfflineMessage, Toast.LENGTH_SHORT).show();
        }
    }


    private Dialog createCallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        // The layout is inflated without a parent, and the picture then gets explicit square
        // params of talk_contact_width pixels on each side.
        View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.contact, null);
        ImageView contactPicture = (ImageView)view.findViewById(R.id.contactPicture);
        int width = fragment.getContext().getResources().getDimensionPixelSize(R.dimen.talk_contact_width);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
        contactPicture.setLayoutParams(layoutParams);
        TextView contactName = (TextView)view.findViewById(R.id.contactNameText);
        contactName.setText(user.getFullName());
        ProfileService.getInstance().setUserProfilePhotoWithTransformationCircle(user.getAmazonPhoto(), contactPicture);

        return builder.setTitle(R.string.talk_checking_status).setView(view).create();
    }


    private void callUser() {
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(user.getPhoneNumber())) {
            String phone_number = user.getPhoneNumber();

            Toast.makeText(fragment.getContext(), fragment.getString(R.string.talk_calling, phone_number), Toast.LENGTH_SHORT).show();
            intent.setAction(Intent.ACTION_CALL);
            // The number is decoded first, then prefixed with "tel:" to form the URI that
            // ACTION_CALL dials directly.
            intent.setData(Uri.parse("tel:" + Uri.decode(phone_number)));
            fragment.startActivity(intent);
            NotificationRequestData notificationRequestData = new NotificationRequestData();
            // The notification goes only to the called user's id, with the AgentCalling type
            // value.
            notificationRequestData.receivers = new int[]{user.getUserId()};
            notificationRequestData.type = ActivityType.AgentCalling.getValue();

            Call<ServiceResult> call = UserServiceRetrofit.getInstance().getApi().sendCallNotification(PreferencesHelper.getToken(fragment.getContext()), notificationRequestData);
            // The request runs asynchronously: an HTTP response that is not successful goes to the
            // shared error handler, and a transport failure is only logged.
            call.enqueue(new Callback<ServiceResult>() {
                @Override
                public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                    if (!response.isSuccessful()) {
                        ErrorHandling.handleHttpsErrors(fragment.getContext(), response);
                    }
                }


                @Override
                public void onFailure(Call<ServiceResult> call, Throwable t) {
                    CyririoErrorHelper.logException(t);
                }
            });
        } else {
            // ACTION_DIAL with no data opens the dialer without a number filled in.
            intent.setAction(Intent.ACTION_DIAL);
            fragment.startActivity(intent);
        }

        // This runs in both branches, posting an observer for a CallLogEntry built from this user
        // and the current date.
        EventBus.getDefault().post(new CallLogContentObserver(new Handler(), new CallLogEntry(user, JsonDateHelper.parseDate(new Date())), fragment.getContext()));

    }
}
