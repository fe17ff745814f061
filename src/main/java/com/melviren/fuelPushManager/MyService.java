/*
 * Runs a one-second countdown that posts up to six game notifications. Each tick decrements six
 * counters, saves them to the "TimeToNotify" preferences, and posts a notification when a counter
 * first drops below zero. onCreate schedules the first tick on mHandler; mUpdateTime calls
 * updateTime, which re-posts itself until every counter has passed its firing tick. Counters are
 * read from preferences only on the first tick after isServiceActive is cleared. Setting the
 * static StopService flag makes the next tick zero all six stored counters and stop the service.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

    /**
     * False means the next tick reloads all counters from preferences; the first tick sets it true
     * so later ticks keep the in-memory values.
     */
    public static boolean isServiceActive = false;
    /**
     * Checked at the start of every tick; being static, it can be set from anywhere in the process
     * without binding to the service.
     */
    public static boolean StopService = false;
    public static String ReminderText;
    public static String EnergyText;
    /**
     * The energy counter drops by 1000 per tick, matching the 1000 ms tick delay; the other five
     * drop by 1 per tick.
     */
    int energyPushTimeLeft, reminderTimeLeft, healthTimeLeft, dailyTimeLeft, weaklyTimeLeft, monthlyTimeLeft;

    /**
     * Both the notification icon and the launch intent are taken from this package, not from the
     * service's own.
     */
    public final String PackageName = "com.gng.sanandreascrimecombat3d";

    /**
     * The no-argument Handler uses the Looper of the creating thread, so each tick runs on the
     * thread that created the service.
     */
    private final Handler mHandler = new Handler();


    public MyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Clearing both flags makes a fresh or system-recreated instance reload the counters the
        // last run saved, rather than inheriting leftover static state.
        isServiceActive = false;
        StopService = false;
        // Leaves the tick posted below as the only one queued on this handler.
        stopTimer();
        Log.e("", " Service Start");
        mHandler.postDelayed(mUpdateTime, 1000);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates a sticky service after killing it. Because every tick saves the
        // counters, the new instance resumes from the last saved values.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // A stopped instance must not keep ticking beside a new one.
        stopTimer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is controlled only by starting it and through the
        // static flags.
        return null;
    }

    // Ticks once per second; any failure stops the service
    Runnable mUpdateTime = new Runnable() {
        public void run() {

            try {
                updateTime();
            }catch (Exception e){
                MyService.this.stopSelf();
            }
        }
    };

    void updateTime() {
        Log.e("", " timer started ");
        if (StopService) {
            // This path never re-posts, so after this tick no further ticks run.
            mHandler.removeCallbacks(mUpdateTime);

            Log.e("", " pause service called");
            SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            // Each counter is written as 0 rather than removed, so a later start finds nothing
            // due.
            prefEditor.putInt("TimeInMilis", 0);
            prefEditor.commit();
            prefEditor.putInt("ReminderCallDuration", 0);
            prefEditor.commit();
            prefEditor.putInt("healthTimer", 0);
            prefEditor.commit();
            prefEditor.putInt("dailyLeaderBoardTimer", 0);
            prefEditor.commit();
            prefEditor.putInt("weaklyLeaderBoardTimer", 0);
            prefEditor.commit();
            prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
            prefEditor.commit();

            isServiceActive = false;
            stopSelf();
        } else {
            if (!isServiceActive) {
                isServiceActive = true;
                SharedPreferences settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
                energyPushTimeLeft = settings.getInt("TimeInMilis", 0);
                Log.e("", " energyPushTime = " + energyPushTimeLeft);
                reminderTimeLeft = settings.getInt("ReminderCallDuration", 0);
                Log.e("", " timeReminder = " + reminderTimeLeft);
                healthTimeLeft = settings.getInt("healthTimer", 0);
                dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
                weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
                monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);
                // A timer stored as 0 is unset or cleared by a stop request: it is taken as already
                // run out, so its first tick is past its firing window and it never pushes.
                if (energyPushTimeLeft == 0) energyPushTimeLeft = -1000;
                if (reminderTimeLeft == 0) reminderTimeLeft = -1;
                if (healthTimeLeft == 0) healthTimeLeft = -1;
                if (dailyTimeLeft == 0) dailyTimeLeft = -1;
                if (weaklyTimeLeft == 0) weaklyTimeLeft = -1;
                if (monthlyTimeLeft == 0) monthlyTimeLeft = -1;
            }

            // Example: a stored value of 3000 becomes 2000, 1000 and 0, then -1000 on the fourth
            // tick, which is the tick that fires the push.
            energyPushTimeLeft -= 1000;
            Log.e("", "" + energyPushTimeLeft);
            SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
            prefEditor.commit();

            reminderTimeLeft -= 1;
            Log.e("", "" + reminderTimeLeft);
            prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
            prefEditor.commit();

            healthTimeLeft -= 1;
            Log.e("", "" + healthTimeLeft);
            prefEditor.putInt("healthTimer", healthTimeLeft);
            prefEditor.commit();

            dailyTimeLeft -= 1;
            Log.e("", "" + dailyTimeLeft);
            prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
            prefEditor.commit();

            weaklyTimeLeft -= 1;
            Log.e("", "" + weaklyTimeLeft);
            prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
            prefEditor.commit();

            monthlyTimeLeft -= 1;
            Log.e("", "" + monthlyTimeLeft);
            prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
            prefEditor.commit();


            // Each window covers exactly one decrement step, so a counter fires once. Example: a
            // stored 500 becomes -500 and fires on the first tick, while -2000 is already past the
            // window.
            if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000)
                showPush("Energy is Full", "Your Energy is now Full!!\nCome back and take on the gangsters.", 1);

            if (reminderTimeLeft < 0 && reminderTimeLeft >= -1)
                showPush("Come Back!", "Sir! We need your help.\nGangsters are taking over.", 2);

            if (healthTimeLeft < 0 && healthTimeLeft >= -1)
                showPush("Your health is full", "Come Back! Gangsters are taking over.", 3);

            if (dailyTimeLeft < 0 && dailyTimeLeft >= -1)
                showPush("Daily competition has ended", "Click to Claim Your Reward.", 4);

            if (weaklyTimeLeft < 0 && weaklyTimeLeft >= -1)
                showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);

            if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1)
                showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);

            // The service stops only once every counter is below its window. Any counter still
            // counting down, or on its firing tick, keeps the ticks going.
            if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
                Log.e("", " Stopping Service ");
                this.stopSelf();
            } else
                mHandler.postDelayed(mUpdateTime, 1000);
        }
    }

    void showPush(CharSequence title, CharSequence disc, int id) {
        Log.e("showPush", title.toString());
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        int icon;
        Resources res = getResources();

        try {
            // The icon comes from the target package's application info. If that package is not
            // installed, a drawable named app_icon is looked up under that package name in this
            // app's resources.
            icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
        } // else it is being included in the application directly and can be
        // found at the following location
        catch (PackageManager.NameNotFoundException e1) {
            icon = res.getIdentifier("app_icon", "drawable", PackageName);
            e1.printStackTrace();
        }
        // the next two lines initialize the Notification, using the
        // configurations above

        Notification notification = new Notification(icon, title, System
                .currentTimeMillis());
        Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, id, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.setLatestEventInfo(this, title, disc, pendingIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // Notifying with a fixed id per kind replaces a previous notification of the same kind
        // instead of stacking a new one.
        if (mNotificationManager != null)
            mNotificationManager.notify(id, notification);
    }

    public void stopTimer(){

        try {
            // Any exception is swallowed, so stopping the timer never interrupts onCreate or
            // onDestroy.
            mHandler.removeCallbacks(mUpdateTime);
        }catch (Exception e){

        }
    }

}
