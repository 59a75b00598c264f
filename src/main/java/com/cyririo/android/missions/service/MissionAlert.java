/*
 * Builds mission alerts, each bundling a list of raw sound resource ids, an optional system
 * notification and an optional toast, tagged with the alert type. createAlert picks the sounds,
 * title, text, vibration and timestamp for each GlobalMissionService.MissionAlertType, using the
 * current mission, and feeds them into the nested Builder. Builder.create() then turns the
 * collected title and text into a Notification and passes everything to the private constructor.
 * For the start alert, calculateTimeVoiceOver appends spoken clips for the mission's remaining
 * time between the opening sounds and a closing clip, so the order of the add calls is the order
 * of the list.
 */
package com.cyririo.android.missions.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.util.JsonDateHelper;

import java.util.ArrayList;
import java.util.Date;

public class MissionAlert {

    public final static String EXTRA_INDEX = "com.cyririo.android.missionalert.index";

    /**
     * Null when the builder had neither a notification title nor a preset notification, as for the
     * XpEarned alert.
     */
    private Notification mNotification;
    /**
     * Set only when the builder had a toast message, or later through setToast; otherwise null.
     */
    private Toast mToast;
    /**
     * Raw sound resource ids in the order they were added; null when the builder collected no
     * sounds.
     */
    private ArrayList<Integer> mSoundArray;
    private GlobalMissionService.MissionAlertType mAlertType;

    /**
     * Returns null for any type the switch does not handle. The current mission is read up front.
     * The warning, end and start cases parse its finish or start date for the notification
     * timestamp, so they need a current mission with a parseable date. The other cases use the
     * current time.
     */
    public static MissionAlert createAlert(Context activity, GlobalMissionService.MissionAlertType misionAlertType) {

        MissionAlert missionAlert = null;

        Mission mission = GlobalMissionService.getInstance().getCurrentMission();

        Builder alertBuilder;

        switch (misionAlertType) {
            case InitialWarning15:
                // The three warning alerts differ only in sound array and content text. Each
                // stamps its notification with the mission's finish time.
                missionAlert = new Builder(activity)
                        .setSoundArray(R.array.alert_initial_warning_15)
                        .setAlertType(misionAlertType)
                        .setNotificationTitle(activity.getString(R.string.notification_time_warning_title))
                        .setNotificationContent(activity.getString(R.string.notification_time_warning_15))
                        .setNotificationVibrate(true)
                        .setNotificationWhen(JsonDateHelper.parseDate(mission.getFinishCleaningDate()).getTime())
                        .create();
                break;

            case InitialWarning5:
                missionAlert = new Builder(activity)
                        .setSoundArray(R.array.alert_initial_warning_5)
                        .setAlertType(misionAlertType)
                        .setNotificationTitle(activity.getString(R.string.notification_time_warning_title))
                        .setNotificationContent(activity.getString(R.string.notification_time_warning_5))
                        .setNotificationVibrate(true)
                        .setNotificationWhen(JsonDateHelper.parseDate(mission.getFinishCleaningDate()).getTime())
                        .create();
                break;

            case FinalWarning:
                missionAlert = new Builder(activity)
                        .setSoundArray(R.array.alert_final_warning)
                        .setAlertType(misionAlertType)
                        .setNotificationTitle(activity.getString(R.string.notification_time_warning_title))
                        .setNotificationContent(activity.getString(R.string.notification_time_warning_2))
                        .setNotificationVibrate(true)
                        .setNotificationWhen(JsonDateHelper.parseDate(mission.getFinishCleaningDate()).getTime())
                        .create();
                break;

            case MissionEnd:
                missionAlert = new Builder(activity)
                        .setSoundArray(R.array.alert_mission_end)
                        .setAlertType(misionAlertType)
                        .setNotificationTitle(activity.getString(R.string.notification_time_expired))
                        .setNotificationContent(activity.getString(R.string.notification_time_expired_content))
                        .setNotificationVibrate(true)
                        .setNotificationWhen(JsonDateHelper.parseDate(mission.getFinishCleaningDate()).getTime())
                        .create();
                break;

            // Pause and resume stamp the notification with the current time instead of a mission
            // date.
            case MissionPaused:
                missionAlert = new Builder(activity)
                        .setSoundArray(R.array.alert_mission_pause)
                        .setAlertType(misionAlertType)
                        .setNotificationTitle(activity.getString(R.string.notification_mission_paused_title))
                        .setNotificationContent(activity.getString(R.string.notification_mission_paused))
                        .setNotificationVibrate(true)
                        .setNotificationWhen(new Date().getTime())
                        .create();
                break;

            case MissionResumed:
                missionAlert = new Builder(activity)
                        .setSoundArray(R.array.alert_mission_resume)
                        .setAlertType(misionAlertType)
                        .setNotificationTitle(activity.getString(R.string.notification_mission_resumed))
                        .setNotificationContent(activity.getString(R.string.notification_mission_resumed))
                        .setNotificationVibrate(true)
                        .setNotificationWhen(new Date().getTime())
                        .create();
                break;

            // This case has no sound array and relies on the notification's default sound, which
            // create() keeps only because setDefaultSound(true) is set. No vibration pattern is
            // added.
            case MissionAccepted:
                missionAlert = new Builder(activity)
                        .setDefaultSound(true)
                        .setAlertType(misionAlertType)
                        .setNotificationTitle(activity.getString(R.string.notification_mission_accepted_title))
                        .setNotificationContent(activity.getString(R.string.notification_mission_assigned))
                        .setNotificationWhen(new Date().getTime())
                        .create();
                break;

            case MissionArrived:
                missionAlert = new Builder(activity)
                        .setDefaultSound(true)
                        .setAlertType(misionAlertType)
                        .setNotificationTitle(activity.getString(R.string.notification_mission_arrived_title))
                        .setNotificationContent(activity.getString(R.string.notification_mission_arrived_title))
                        .setNotificationWhen(new Date().getTime())
                        .create();
                break;

            // This is the only case that sets a large icon; the others fall back to
            // footer_home_icon.
            case MissionComplete:
                missionAlert = new Builder(activity)
                        .setSoundArray(R.array.alert_mission_complete)
                        .setAlertType(misionAlertType)
                        .setNotificationLargeIconResource(R.drawable.app_icon)
                        .setNotificationTitle(activity.getString(R.string.notification_mission_completed_title))
                        .setNotificationContent(activity.getString(R.string.notification_mission_completed))
                        .setNotificationWhen(new Date().getTime())
                        .setNotificationVibrate(true)
                        .create();
                break;

            // There is no title, so create() builds no notification and the alert carries only its
            // sounds and type.
            case XpEarned:
                missionAlert = new Builder(activity)
                        .setSoundArray(R.array.alert_xp_earned)
                        .setAlertType(misionAlertType)
                        .create();
                break;

            case TaskOverdue:
                missionAlert = new Builder(activity)
                        .setSoundArray(R.array.alert_task_overdue)
                        .setAlertType(misionAlertType)
                        .setNotificationTitle(activity.getString(R.string.notification_task_overdue_title))
                        .setNotificationContent(activity.getString(R.string.notification_task_overdue))
                        .setNotificationVibrate(true)
                        .setNotificationWhen(new Date().getTime())
                        .create();
                break;
            case Start:

                // Sounds are assembled in three steps: the start sound array first, then the
                // remaining-time clips, then the closing clip. Reordering these calls reorders the
                // list.
                alertBuilder = new MissionAlert.Builder(activity)
                        .setSoundArray(R.array.alert_start_mission_sound)
                        .setNotificationVibrate(true)
                        .setAlertType(misionAlertType)
                        .setNotificationTitle(activity.getString(R.string.notification_mission_started))
                        .setNotificationContent(activity.getString(R.string.notification_mission_started))
                        .setNotificationWhen(JsonDateHelper.parseDate(mission.getStartDate()).getTime());

                // Returns the same builder with at most two time clips appended.
                alertBuilder = calculateTimeVoiceOver(activity, mission, alertBuilder);

                alertBuilder.addSound(R.raw.to_complete_this_mission);
                missionAlert = alertBuilder.create();

                break;

            // Leaves missionAlert null, so callers get null for any type not listed above.
            default:
                break;
        }

        return missionAlert;
    }

    /**
     * Splits the mission's remaining seconds into whole hours and minutes rounded to the nearest
     * minute. It then appends the matching clip ids from the hours and minutes typed arrays to
     * alertBuilder and returns it.
     */
    public static Builder calculateTimeVoiceOver(Context context, Mission mission, Builder alertBuilder) {

        int secondsRemaining = mission.getRemainingTime();
        int hours = secondsRemaining / 3600;
        // Math.round rounds halves up. For example, 5430 s gives hours 1 and a 1830 s remainder,
        // which is 30.5 minutes and rounds to 31.
        int minutes = (int)Math.round((double)(secondsRemaining % 3600) / 60d);

        // Rounding can reach 60. For example, 7170 s gives 1 hour and 59.5 minutes, rounded to 60,
        // which becomes 2 hours 0 minutes so that the exact-hour branch handles it.
        if (minutes == 60) {
            hours++;
            minutes = 0;
        }

        // Get the correct sound from our hours array
        TypedArray hoursArray = context.getResources().obtainTypedArray(R.array.mission_starting_hours);

        // With minutes present, the hours array entry at hours * 2 is used; for an exact hour, the
        // entry at hours * 2 - 1. Tracing 5430 s: hours 1 and minutes 31 read hours entry 2, then
        // minutes entry 30.
        if (minutes > 0) {
            // Add hour sound followed by minutes sound
            try {
                alertBuilder.addSound(hoursArray.getResourceId(hours * 2,
                        R.raw.mission_starting));
                TypedArray minutsArray = context.getResources().obtainTypedArray(R.array.mission_starting_minutes);
                // The minutes array is one-based by position: entry i serves i + 1 minutes. A
                // non-resource entry falls back to mins_1.
                alertBuilder.addSound(minutsArray.getResourceId(minutes - 1,
                        R.raw.mins_1));
                minutsArray.recycle();
            } catch (ArrayIndexOutOfBoundsException e) {
                CyririoErrorHelper.logException(MissionAlert.class.getName() + " Index out of bounds", e);
            }

        } else {
            // Add full hour sound

            try {
                // Zero or negative hours with no minutes read entry 0, because hours * 2 - 1 would
                // be negative. Tracing 7170 s after rounding: hours 2 reads entry 3.
                if (hours <= 0) {
                    alertBuilder.addSound(hoursArray.getResourceId(0, R.raw.mission_starting));
                } else {
                    alertBuilder.addSound(hoursArray.getResourceId(hours * 2 - 1,
                            R.raw.mission_starting));
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                CyririoErrorHelper.logException(MissionAlert.class.getName() + " Index out of bounds", e);
            }
        }

        // Reached after both branches, including when an exception was caught, since the catch
        // blocks do not rethrow.
        hoursArray.recycle();

        return alertBuilder;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public void setNotification(Notification notification) {
        mNotification = notification;
    }

    public Toast getToast() {
        return mToast;
    }

    public void setToast(Toast toast) {
        mToast = toast;
    }

    /**
     * Null for the accepted and arrived alerts, which add no sounds.
     */
    public ArrayList<Integer> getSoundArray() {
        return mSoundArray;
    }

    public void setSoundArray(ArrayList<Integer> soundArray) {
        mSoundArray = soundArray;
    }

    public GlobalMissionService.MissionAlertType getAlertType() {
        return mAlertType;
    }

    /**
     * Copies the builder's results. A Toast is made with the builder's context only when a toast
     * message was set, which no case in createAlert does. The sound list is the builder's own list
     * object, not a copy.
     */
    private MissionAlert(Builder builder) {
        mNotification = builder.mNotification;

        if (builder.mToastMessage != null) {
            mToast = Toast.makeText(builder.mContext, builder.mToastMessage, Toast.LENGTH_SHORT);
        }

        mSoundArray = builder.mSoundArray;

        mAlertType = builder.getAlertType();
    }

    public static class Builder {

        private Context mContext;

        private Notification mNotification;
        private String mToastMessage;
        private ArrayList<Integer> mSoundArray;

        private GlobalMissionService.MissionAlertType alertType;

        /**
         * 0 means no icon was chosen; createMissionAlertNotification then uses footer_home_icon.
         */
        private int mNotificationLargeIcon = 0;
        private String mNotificationTitle;
        private String mNotificationContent;
        private String mNotificationSubText = null;
        /**
         * 0 means unset, and setWhen is then skipped on the notification.
         */
        private long mNotificationWhen = 0l;
        private boolean mNotificationVibrate = false;
        /**
         * When false, the built notification's defaults are narrowed to lights only.
         */
        private boolean defaultSound = false;

        public Builder(Context context)
        {
            mContext = context;
        }

        /**
         * A preset notification is replaced in create() whenever a title is also set.
         */
        public Builder setNotification(Notification notification) {
            mNotification = notification;
            return this;
        }

        public Builder setToastMessage(String message) {
            mToastMessage = message;
            return this;
        }

        /**
         * Appends the resource ids listed in the given array resource rather than replacing them,
         * and ignores ids of 0 or below. Each entry that does not resolve to a resource adds -1.
         * The list is sized to the array only when first created; later calls grow it.
         */
        public Builder setSoundArray(int soundArray) {

            if (soundArray <= 0)
                return this;

            TypedArray soundArrayTypes = mContext.getResources().obtainTypedArray(soundArray);

            if (soundArrayTypes == null)
                return this;

            if (mSoundArray == null) {
                mSoundArray = new ArrayList<>(soundArrayTypes.length());
            }

            for (int i = 0; i < soundArrayTypes.length(); i++) {
                mSoundArray.add(soundArrayTypes.getResourceId(i, -1));
            }
            soundArrayTypes.recycle();

            return this;
        }

        /**
         * Appends one raw resource id after those already collected, creating the list on first
         * use.
         */
        public Builder addSound(int soundId) {
            if (mSoundArray == null) {
                mSoundArray = new ArrayList<>();
            }
            mSoundArray.add(soundId);

            return this;
        }

        public Builder setNotificationLargeIconResource(int largeIcon) {
            mNotificationLargeIcon = largeIcon;
            return this;
        }

        public Builder setNotificationTitle(String title) {
            mNotificationTitle = title;
            return this;
        }

        public Builder setNotificationContent(String content) {
            mNotificationContent = content;
            return this;
        }

        public Builder setNotificationSubText(String subText) {
            mNotificationSubText = subText;
            return this;
        }

        /**
         * Milliseconds since the epoch; values of 0 or below leave the notification time unset.
         */
        public Builder setNotificationWhen(long when) {
            mNotificationWhen = when;
            return this;
        }

        /**
         * Passed to createMissionAlertNotification as its sound argument, where it switches on the
         * vibration pattern, not any audible sound.
         */
        public Builder setNotificationVibrate(boolean vibrate) {
            mNotificationVibrate = vibrate;
            return this;
        }

        /**
         * Builds the notification only when a title is set, reusing the title as ticker. Null
         * content falls back to the title. Without a title, any notification given to
         * setNotification is kept.
         */
        public MissionAlert create() {
            if (mNotificationTitle != null)
                mNotification = createMissionAlertNotification(mNotificationTitle, mNotificationContent, mNotificationSubText, mNotificationTitle, mNotificationWhen, mNotificationVibrate, defaultSound);

            return new MissionAlert(this);
        }

        /**
         * The sound parameter controls vibration only; the audible default sound is governed by
         * defaultSound.
         */
        private Notification createMissionAlertNotification(String title, String content,
                                                            String subText, String ticker,
                                                            long when, boolean sound, boolean defaultSound) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

            // setDefaults replaces rather than adds, so this sound-and-lights value survives only
            // when defaultSound is true. Otherwise the later call narrows it to lights.
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

            // The pattern {0, 1000} means no delay, then one 1000 ms vibration.
            if (sound) {
                // Adding this will cause the phone to vibrate.
                builder.setVibrate(new long[] { 0, 1000 });
            }

            // Falls back to footer_home_icon while the large icon field is still 0.
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                    mNotificationLargeIcon != 0 ? mNotificationLargeIcon : R.drawable.footer_home_icon));
            builder.setSmallIcon(R.drawable.ic_notification_ss);
            builder.setContentTitle(title);
            builder.setContentText(content == null ? title : content);
            builder.setTicker(ticker == null ? title : ticker);

            if (subText != null) {
                builder.setSubText(subText);
            }

            // Only a positive time is applied; create() passes this same field as when.
            if (mNotificationWhen > 0) {
                builder.setWhen(when);
            }

            // Default sound only when requested, lights otherwise
            if (!defaultSound) {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            }

            // Tapping the notification fires a broadcast of an empty Intent, with request code 0
            // and no flags.
            Intent intent = new Intent();
            PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            builder.setContentIntent(pIntent);

            return builder.build();
        }


        public Builder setAlertType(GlobalMissionService.MissionAlertType alertType) {
            this.alertType = alertType;

            return this;
        }

        public GlobalMissionService.MissionAlertType getAlertType() {
            return alertType;
        }

        /**
         * Keeps the platform default notification sound; the accepted and arrived alerts use it in
         * place of a sound array.
         */
        public Builder setDefaultSound(boolean defaultSound) {
            this.defaultSound = defaultSound;
            return this;
        }
    }
}
