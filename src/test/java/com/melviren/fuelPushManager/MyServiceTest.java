/*
 * Robolectric tests for MyService, which counts six stored counters down once a second and posts
 * notifications. Each test seeds the counters in the "TimeToNotify" preferences, sometimes
 * registers a fake game package with a launcher activity, then starts the service. Each tick
 * advances the main looper one second, and the test checks the stored counters, the posted
 * notifications or whether the service stopped itself. The counters must be stored before start,
 * because the service reads them on its first tick.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

/** Plays the game's part: writes TimeToNotify, installs the game and starts MyService. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * The order matches the arguments of store and assertStored; the first counter is in
     * milliseconds and drops 1000 per tick, the others drop 1.
     */
    private static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
            "dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};
    private static final int GAME_ICON = android.R.drawable.sym_def_app_icon;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    /**
     * A bare instance is built only to read the package name the service targets, so the fake
     * install and the assertions use the same name.
     */
    private final String game = new MyService().PackageName;
    private final ComponentName gameActivity = new ComponentName(game, game + ".Main");

    private void store(int... counters) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < KEYS.length; i++) editor.putInt(KEYS[i], counters[i]);
        // commit writes at once, so the values are in place before the service reads them.
        editor.commit();
    }

    private void assertStored(int... counters) {
        // The odd default makes a missing key fail instead of passing as zero.
        for (int i = 0; i < KEYS.length; i++) assertEquals(KEYS[i], counters[i], prefs.getInt(KEYS[i], 12345));
    }

    private void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = game;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = game;
        info.applicationInfo.icon = GAME_ICON;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(info);
        packages.addActivityIfNotPresent(gameActivity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without the MAIN/LAUNCHER filter the package has no launchable activity; the
        // fallback-icon test then expects icon 0.
        packages.addIntentFilterForActivity(gameActivity, launcher);
    }

    private MyService start() {
        // Runs onCreate, then onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
    }

    private void tick() {
        // Runs every main-looper task due within the next second, which is one countdown step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertPush(int id, String title, String text, int icon) {
        Notification push = notifications.getNotification(id);
        assertEquals(title, push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(icon, push.icon);
        assertTrue((push.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void countsDownEverySecondFromTheCountersLoadedOnTheFirstTick() {
        store(5000, 3, 4, 5, 6, 7);
        start();
        tick();
        assertStored(4000, 2, 3, 4, 5, 6);
        // This write after the first tick must not reach the service: the next tick gives 3000,
        // not 98000.
        prefs.edit().putInt("TimeInMilis", 99000).commit();
        tick();
        assertStored(3000, 1, 2, 3, 4, 5);
    }

    @Test
    public void showsEachPushOnceWhenItsCounterRunsOutAndOpensTheGame() {
        installGame();
        // After tick 1: 500,0,1,0,0,0, so nothing posts. After tick 2: -500,-1,0,-1,-1,-1, so five
        // pushes post. Health goes negative on tick 3.
        store(1500, 1, 2, 1, 1, 1);
        start();
        tick();
        assertEquals(0, notifications.size());
        tick();
        assertEquals(5, notifications.size());
        assertPush(1, "Energy is Full", "Your Energy is now Full!!\nCome back and take on the gangsters.", GAME_ICON);
        assertPush(2, "Come Back!", "Sir! We need your help.\nGangsters are taking over.", GAME_ICON);
        assertPush(4, "Daily competition has ended", "Click to Claim Your Reward.", GAME_ICON);
        assertPush(5, "Weekly competition has ended", "Click to Claim Your Rewards", GAME_ICON);
        assertPush(6, "Monthly competition has ended", "Click to Claim Your Rewards", GAME_ICON);
        assertEquals(gameActivity,
                shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent().getComponent());
        // Cancelling clears the list, so the next tick's count shows only new pushes and none is
        // repeated.
        manager.cancelAll();
        tick();
        assertEquals(1, notifications.size());
        assertPush(3, "Your health is full", "Come Back! Gangsters are taking over.", GAME_ICON);
        manager.cancelAll();
        tick();
        assertEquals(0, notifications.size());
    }

    @Test
    public void showsThePushWithTheFallbackIconWhenTheGameIsMissing() {
        // 500 becomes -500 on the first tick and pushes; counters already below zero stay silent.
        store(500, -9, -9, -9, -9, -9);
        start();
        tick();
        assertEquals(1, notifications.size());
        assertPush(1, "Energy is Full", "Your Energy is now Full!!\nCome back and take on the gangsters.", 0);
    }

    @Test
    public void stopRequestZeroesEveryCounterAndStops() {
        store(9000, 9, 9, 9, 9, 9);
        MyService service = start();
        tick();
        // StopService is read on the next tick.
        MyService.StopService = true;
        tick();
        assertStored(0, 0, 0, 0, 0, 0);
        assertFalse(MyService.isServiceActive);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopsByItselfOnceEveryCounterIsPastItsWindowAndNeverPushesAZeroCounter() {
        // Counters stored as zero go negative on tick 1 without a push. Energy and the monthly
        // counter count down from above zero, and both push on tick 2.
        store(1000, 0, 0, 0, 0, 1);
        MyService service = start();
        tick();
        assertEquals(0, notifications.size());
        tick();
        assertEquals(2, notifications.size());
        assertFalse(shadowOf(service).isStoppedBySelf());
        tick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        tick();
        // The extra tick after the self-stop checks the values left in storage.
        assertStored(-2000, -4, -4, -4, -4, -2);
    }

    @Test
    public void restartedServiceResumesFromTheStoredCounters() {
        store(10000, 10, 10, 10, 10, 10);
        MyService first = start();
        // START_STICKY asks the system to restart the service after it is killed.
        assertEquals(Service.START_STICKY, first.onStartCommand(null, 0, 2));
        tick();
        tick();
        // After stopTimer the first instance no longer ticks. A second start then goes on from 8
        // to 7 and does not reload 10.
        first.stopTimer();
        start();
        tick();
        assertStored(7000, 7, 7, 7, 7, 7);
    }
}
