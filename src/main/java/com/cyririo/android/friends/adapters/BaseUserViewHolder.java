/*
 * Holds the row views shared by the user-list adapters and fills them from several contact models.
 * Each bind method subscribes the user's id for online status, sets the name line and loads a
 * circular profile photo. The CompanyUserContact, TeamMember and contacts binds also build the
 * second line through setUserInformation, which picks a format by which of airport code, company
 * and job title are present. The bulletin bind instead puts HTML text on the first line and the
 * name on the second, and sets font weight by read state.
 */
package com.cyririo.android.friends.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.server.ProfileService;

public class BaseUserViewHolder extends RecyclerView.ViewHolder {


    /**
     * Font family names used from Lollipop on; older versions use the default typeface's normal or
     * bold style instead.
     */
    private static String NORMAL = "sans-serif";
    private static String MEDIUM_BOLD = "sans-serif-medium";

    private TextView extraInformation;
    private TextView secondTextLine;
    private TextView firstTextLine;
    private ImageView userPhoto;
    private View userStatus;

    /**
     * Looks up the views once per holder; findViewById returns null for any id the item layout
     * lacks, and a bind method that uses that view would then throw.
     */
    public BaseUserViewHolder(View itemView) {
        super(itemView);
        firstTextLine = (TextView) itemView.findViewById(R.id.user_name);
        userStatus = itemView.findViewById(R.id.user_status);
        userPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
        secondTextLine = (TextView) itemView.findViewById(R.id.user_information);
        extraInformation = (TextView) itemView.findViewById(R.id.extra_information);
    }

    public void bindUserInformation(Context context, CompanyUserContact contact) {

        // This overload hands the status view itself to the subscription instead of setting the
        // dot from isOnline, unlike the other binds.
        UserOnlineStatus.getInstance().subscribeForOnlineStatus(contact.getUserId(), userStatus, false);

        firstTextLine.setText(contact.getFullName());

        // Each value prefers the contact's own field and falls back to a second source, staying
        // null when both are missing; for example, no airport code but a current airport code 'X'
        // gives 'X'.
        String airportCode = null;
        String company = null;

        if (contact.getAirportCode() != null) {
            airportCode = contact.getAirportCode();
        } else {
            if (contact.getCurrentAirportCode() != null) {
                airportCode = contact.getCurrentAirportCode();
            }
        }

        // companyName wins over company.getName(); a company object whose name is null leaves
        // company null.
        if (contact.getCompanyName() != null) {
            company = contact.getCompanyName();
        } else {
            if (contact.getCompany() != null && contact.getCompany().getName() != null) {
                company = contact.getCompany().getName();
            }
        }

        setUserInformation(context, contact.getAmazonPhoto(), contact.getJobTitle(), airportCode, company);

    }

    /**
     * Picks the richest format whose parts are all present: airport, company and non-empty job
     * title; then airport and company; then airport alone; otherwise the line is hidden. A job
     * title or company is never shown without an airport code. Example: airport 'X', company null,
     * job title 'Pilot' gives the airport-only text.
     */
    private void setUserInformation(Context context, String amazonPhoto, String jobTitle, String airportCode, String company) {
        // recycled holders may have hidden the line before
        secondTextLine.setVisibility(View.VISIBLE);
        if (airportCode != null && company != null && jobTitle != null && jobTitle.length() > 0) {
            secondTextLine.setText((String.format(context.getString(R.string.user_information_airport_code_company_job_title), airportCode, company, jobTitle)));
        } else {
            if (airportCode != null && company != null) {
                secondTextLine.setText((String.format(context.getString(R.string.user_information_airport_code_company), airportCode, company)));
            } else {
                if (airportCode != null) {
                    secondTextLine.setText(String.format(context.getString(R.string.user_information_airport_code), airportCode));
                } else {
                    secondTextLine.setVisibility(View.GONE);
                }
            }
        }

        // The photo is loaded whichever text branch ran.
        ProfileService.getInstance().setUserProfilePhotoWithTransformationCircle(amazonPhoto, userPhoto);
    }

    public void bindUserInformation(UserContact contact) {
        // The dot shows isOnline as of bind time; the subscription is by id only.
        UserOnlineStatus.getInstance().subscribeForOnlineStatus(contact.getUserId());
        firstTextLine.setText(contact.getFullName());
        userStatus.setBackgroundResource(contact.isOnline() ? R.drawable.green_dot_shape : R.drawable.gray_dot_shape);
        ProfileService.getInstance().setUserProfilePhotoWithTransformationCircle(contact.getAmazonPhoto(), userPhoto);
    }

    public void bindUserInformation(TeamMember contact, Context context) {
        UserOnlineStatus.getInstance().subscribeForOnlineStatus(contact.getId());
        firstTextLine.setText(contact.getFirstName() + " " + contact.getLastName());
        userStatus.setBackgroundResource(contact.isOnline() ? R.drawable.green_dot_shape : R.drawable.gray_dot_shape);

        // A missing airport falls back to the signed-in account's airport, and company always
        // comes from the signed-in account, not the member. With no account instance and no member
        // airport both stay null, which hides the second line.
        String airportCode = contact.getAirportCode() == null ? (UserAccountInfo.getInstance() != null ? UserAccountInfo.getInstance().getAirport().getCode() : null) : contact.getAirportCode();
        String company = UserAccountInfo.getInstance() != null ? UserAccountInfo.getInstance().getCompanyName() : null;

        setUserInformation(context, contact.getAmazonPhoto(), contact.getJobTitle(), airportCode, company);
    }

    public void bindUserInformationFromContacts(UserContact contact, Context context) {
        UserOnlineStatus.getInstance().subscribeForOnlineStatus(contact.getUserId());
        firstTextLine.setText(contact.getFullName());
        userStatus.setBackgroundResource(contact.isOnline() ? R.drawable.green_dot_shape : R.drawable.gray_dot_shape);

        // Same fallback as the team-member bind, with an extra guard for an account that has no
        // airport.
        String airportCode = contact.getAirportCode() == null ? (UserAccountInfo.getInstance() != null && UserAccountInfo.getInstance().getAirport() != null ? UserAccountInfo.getInstance().getAirport().getCode() : null) : contact.getAirportCode();
        String company = UserAccountInfo.getInstance() != null ? UserAccountInfo.getInstance().getCompanyName() : null;

        setUserInformation(context, contact.getAmazonPhoto(), contact.getJobTitle(), airportCode, company);
    }

    /**
     * The first line takes HTML-formatted text and the second line the contact's name. isRead
     * picks normal weight, unread gets medium (bold before Lollipop); both branches set the
     * typeface, so a recycled row does not keep the previous row's weight.
     */
    public void bindUserInformationFromBulletin(UserContact contact, String firstTextLineTextSpanned, String extraInformationText, boolean isRead) {
        UserOnlineStatus.getInstance().subscribeForOnlineStatus(contact.getUserId());

        userStatus.setBackgroundResource(contact.isOnline() ? R.drawable.green_dot_shape : R.drawable.gray_dot_shape);

        if (isRead) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Typeface typeface = Typeface.create(NORMAL, Typeface.NORMAL);
                firstTextLine.setTypeface(typeface);
                secondTextLine.setTypeface(typeface);
            } else {
                firstTextLine.setTypeface(null, Typeface.NORMAL);
                secondTextLine.setTypeface(null, Typeface.NORMAL);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Typeface typeface = Typeface.create(MEDIUM_BOLD, Typeface.NORMAL);
                firstTextLine.setTypeface(typeface);
                secondTextLine.setTypeface(typeface);
            } else {
                firstTextLine.setTypeface(null, Typeface.BOLD);
                secondTextLine.setTypeface(null, Typeface.BOLD);
            }
        }

        firstTextLine.setText(Html.fromHtml(firstTextLineTextSpanned));
        secondTextLine.setText(contact.getFullName());
        extraInformation.setText(extraInformationText);
        ProfileService.getInstance().setUserProfilePhotoWithTransformationCircle(contact.getAmazonPhoto(), userPhoto);

    }


    public TextView getExtraInformation() {
        return extraInformation;
    }

    public ImageView getUserPhoto() {
        return userPhoto;
    }

    public TextView getFirstTextLine() {
        return firstTextLine;
    }

    public TextView getSecondTextLine() {
        return secondTextLine;
    }
}
