/*
 * Robolectric tests of how CoreService reacts to events the server pushes: location update
 * replies, notification batches, V2 task events and new dispatch offers. An event either travels
 * through the node server with StandIn.push after a real login, or is handed straight to
 * CoreService.on on a service with no socket, which keeps the test synchronous. Checks read
 * Robolectric's records of notifications, broadcasts, started activities, media players, vibration
 * and wake locks. CoreService keeps throttle times and screens keep status in statics that outlive
 * a test, so setUp resets them, and the CopyingNotificationManager shadow keeps each notification
 * as it was when posted.
 */
package com.symeza.symeza.cn_lh_10041;

import static com.symeza.symeza.cn_lh_10041.StandIn.DRIVER;
import static com.symeza.symeza.cn_lh_10041.StandIn.await;
import static com.symeza.symeza.cn_lh_10041.StandIn.launch;
import static com.symeza.symeza.cn_lh_10041.StandIn.push;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;

import com.symeza.symeza.cn_lh_10041.base.EmptyService;
import com.symeza.symeza.cn_lh_10041.main.Content;
import com.symeza.symeza.cn_lh_10041.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_lh_10041.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_lh_10041.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_lh_10041.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_lh_10041.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_lh_10041.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_lh_10041.model.UserModel;
import com.symeza.symeza.cn_lh_10041.util.StaticUtil;
import com.symeza.symeza.cn_lh_10041.websocket.CoreService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** Server pushes: location replies, notifications, V2 task events and new dispatches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.CopyingNotificationManager.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during this test, gathered by the listener set in setUp, so
     * playing() can look for one started on a given sound.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<CoreService> service;

    @Before
    public void setUp() throws Exception {
        StandIn.serve();
        // the statics of a process outlive a test
        StaticUtil.lastTimeForUpdateLocationError = 0;
        StaticUtil.update_location_error_sound_played_count = 0;
        // Private time stamps of CoreService are zeroed through reflection, so timing from an
        // earlier test cannot mute a sound or skip work here.
        StandIn.setStatic(CoreService.class, "last_sound_play_time", 0L);
        StandIn.setStatic(CoreService.class, "last_get_arround_person_time", 0L);
        StandIn.setStatic(CoreService.class, "last_get_order_taxi_time", 0L);
        // Back to ON_PROGRESS, as if no screen had been shown, because the tap target tests depend
        // on these values.
        Content.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        OrderTaxiForDriverOrderListActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        AppointCallCarActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
        // Replaces any listener left from a previous test; JUnit makes a new test instance, and so
        // an empty players list, per test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        // Destroying only a live service avoids a second destroy and clears CoreService's statics
        // for the next test.
        if (service != null && CoreService.CoreServiceIsAlive) {
            service.destroy();
        }
    }

    /** A logged-in driver, for pushes through the stand-in. */
    private void loggedIn() throws Exception {
        // Real socket path: pushes go from the server to this logged-in service.
        service = launch(DRIVER, 2);
        await("login", () -> CoreService.isLogined);
    }

    /** A service without a socket, for pushes handed straight to on(). */
    private CoreService offline(final int userType) throws Exception {
        // A null key means launch sets no user and no login happens; a user with only a type is
        // then set by hand, so handlers that branch on user type have one.
        service = launch(null, 0);
        SymeZaUtil.userModel = new UserModel();
        SymeZaUtil.userModel.setUserType(userType);
        return service.get();
    }

    private void on(final String event, final String payload) {
        // The second argument is passed as null; these tests expect each event to be handled from
        // its name and payload alone.
        service.get().on(event, null, payload);
    }

    private boolean playing(final int rawId) {
        // Raw sounds play from android.resource URIs; this must build the same data source that
        // StandIn.launch registered.
        final DataSource source = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + rawId);
        // Only a player in STARTED state counts, so a player that was created but never started
        // does not count as playing.
        return players.stream().anyMatch(p -> source.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED);
    }

    private Notification posted(final int id) {
        // Robolectric keeps the last notification posted under each id; null if none was.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private String tapTarget(final int id) {
        final PendingIntent tap = posted(id).contentIntent;
        // Reads the component of the intent saved in the notification's PendingIntent; null when
        // the notification has no tap action.
        return tap == null ? null : shadowOf(tap).getSavedIntent().getComponent().getClassName();
    }

    private List<String> broadcasts() {
        final List<String> actions = new ArrayList<>();
        // Actions in the order sent, including those from earlier in the same test.
        shadowOf(app).getBroadcastIntents().forEach(intent -> actions.add(intent.getAction()));
        return actions;
    }

    private static String item(final String type, final String msg) {
        // Builds one push item; item("X", "m") gives {"type":"X","msg":"m","associateID":"t7"}, so
        // task tests can check that t7 was stored.
        return "{\"type\":\"" + type + "\",\"msg\":\"" + msg + "\",\"associateID\":\"t7\"}";
    }

    @Test
    public void locationRepliesFromStandIn() throws Exception {
        loggedIn();
        SymeZaUtil.userModel.setMyLatitude(31.2);
        SymeZaUtil.userModel.setMyLongitude(121.5);
        // A msg other than "1" is expected to count as a failure, playing the failed sound once
        // and raising the play count to 1.
        push("UUL_CB", DRIVER, "{\"msg\":\"x\"}");
        await("failed sound", () -> StaticUtil.update_location_error_sound_played_count == 1);
        assertTrue(playing(R.raw.location_update_failed));
        push("UUL_CB", DRIVER, "{\"msg\":\"x\"}");
        push("UUL_CB", DRIVER, "{\"msg\":\"1\"}");
        await("old position", () -> SymeZaUtil.userModel.getMyOldLatitude() == 31.2);
        assertEquals(121.5, SymeZaUtil.userModel.getMyOldLongitude(), 0);
        // Still 1: the second failure came inside the time gap measured from
        // lastTimeForUpdateLocationError, so it played nothing.
        assertEquals("a second failure inside the gap plays nothing", 1, StaticUtil.update_location_error_sound_played_count);

        // An invalid-key reply is expected to clear the key and broadcast socket_logout while
        // userModel itself stays set.
        push("UUL_CB", DRIVER, "{\"msg\":\"global.key.invalid\"}");
        await("logout", () -> broadcasts().contains("com.symeza.symeza.cn_lh_10041.socket_logout"));
        assertEquals("", SymeZaUtil.userModel.getKey());
    }

    @Test
    public void locationFailureIsSilentInSilentMode() throws Exception {
        offline(2);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        on("UUL_CB", "{}");
        // Silent ringer mode suppresses the alert, so the count stays 0 even though every gap was
        // zeroed in setUp.
        assertEquals(0, StaticUtil.update_location_error_sound_played_count);
    }

    @Test
    public void pushedBatchVibratesOnceAndPostsEachItem() throws Exception {
        loggedIn();
        // Both items arrive in one NEW_PUSH; the server reports that one socket received it.
        assertEquals(1, push("NEW_PUSH", DRIVER, "[" + item("NEW_RIDE_CALL", "a rider calls") + "," + item("SYSTEM_NOTIFY", "system says") + "]"));
        // Ids 103 and 110 are the ones this test expects for NEW_RIDE_CALL and SYSTEM_NOTIFY.
        await("notifications", () -> posted(103) != null && posted(110) != null);
        assertEquals("a rider calls", posted(103).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The item's msg serves as both title and ticker text.
        assertEquals("a rider calls", posted(103).tickerText.toString());
        assertEquals("system says", posted(110).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The body is expected to be a time stamp of five two-digit fields, such as two date parts
        // then hours, minutes and seconds.
        assertTrue(posted(110).extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // when is set close to posting time; 15 s matches the await timeout.
        assertTrue(System.currentTimeMillis() - posted(103).when < 15000);
        final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Pauses and buzzes alternate in milliseconds: 100 off, 1000 on, 200 off, 1000 on, 300
        // off, 1000 on, 3.6 s in all; a repeat of -1 plays it once.
        assertArrayEquals(new long[] { 100, 1000, 200, 1000, 300, 1000 }, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void tapTargetAndRefreshFollowScreenStatus() throws Exception {
        offline(2);
        // No screen has been shown, so the status is ON_PROGRESS and a tap is expected to open the
        // launcher SymeZa.
        on("P", "[" + item("NEW_RIDE_CALL", "call") + "]");
        assertEquals(SymeZa.class.getName(), tapTarget(103));

        // setup() runs through onResume, so Content.CONTENT_STATUS becomes STATUS_FRONT.
        final ActivityController<Content> content = Robolectric.buildActivity(Content.class).setup();
        on("P", "[" + item("NEW_REAL_TIME_TAXI", "taxi") + "," + item("NEW_RIDE_CALL", "call") + "]");
        // With Content in front, taps go to EmptyService, which closes at once; the broadcasts
        // below carry the news to the open screen instead.
        assertEquals(EmptyService.class.getName(), tapTarget(106));
        assertEquals(EmptyService.class.getName(), tapTarget(103));
        assertTrue(broadcasts().contains("com.symeza.symeza.cn_lh_10041.newrealtimetaxi"));
        assertTrue(broadcasts().contains("com.symeza.symeza.cn_lh_10041.newridecall"));
        // Being in front must not start any activity either.
        assertNull("no screen opens", shadowOf(app).getNextStartedActivity());

        // pause() sets STATUS_BACKGROUND, and taps then open Content itself.
        content.pause();
        on("P", "[" + item("NEW_RIDE_CALL", "call") + "]");
        assertEquals(Content.class.getName(), tapTarget(103));

        // DELIVERY_TASK_ACCEPTED reads the waiting map's status, not Content's
        on("P", "[" + item("DELIVERY_TASK_ACCEPTED", "accepted") + "]");
        // The map was never shown, so its status is still ON_PROGRESS and the tap opens the map
        // even though Content has a status too.
        assertEquals(RealTimeRiderWaitingGrabedMapActivity.class.getName(), tapTarget(108));
        // Resuming the map sets its status to STATUS_FRONT, and the same event then taps through
        // to EmptyService.
        Robolectric.buildActivity(RealTimeRiderWaitingGrabedMapActivity.class).setup();
        on("P", "[" + item("DELIVERY_TASK_ACCEPTED", "accepted") + "]");
        assertEquals(EmptyService.class.getName(), tapTarget(108));
    }

    @Test
    public void reserveCancelFollowsUserType() throws Exception {
        offline(2);
        // With userType 2, a reserve cancel is expected to broadcast ridercancelorder and play
        // rider_cancel_order.
        on("P", "[" + item("RESERVE_TASK_CANCELED", "canceled") + "]");
        assertTrue(broadcasts().contains("com.symeza.symeza.cn_lh_10041.ridercancelorder"));
        assertTrue(playing(R.raw.rider_cancel_order));

        // Zeroing both time stamps lets the second sound through its gap; otherwise the play just
        // made would mute the next.
        StandIn.setStatic(CoreService.class, "last_sound_play_time", 0L);
        StandIn.setStatic(CoreService.class, "last_get_order_taxi_time", 0L);
        // userType 1 switches to the driver cancel broadcast and sound, and notification 101 is
        // posted.
        SymeZaUtil.userModel.setUserType(1);
        on("P", "[" + item("RESERVE_TASK_CANCELED", "canceled") + "]");
        assertTrue(broadcasts().contains("com.symeza.symeza.cn_lh_10041.drivercancelorder"));
        assertTrue(playing(R.raw.driver_cancel_order));
        assertNotNull(posted(101));
    }

    @Test
    public void soundGates() throws Exception {
        offline(1);
        // A stored value of "off" under systemsettingvoicekey turns event sounds off.
        app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit().putString("systemsettingvoicekey", "off").commit();
        on("P", "[" + item("NEW_RESERVE", "reserve") + "]");
        assertFalse("sound turned off", playing(R.raw.new_reserve));

        // Clearing the file removes the setting, and sounds play again unless something else stops
        // them.
        app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit().clear().commit();
        final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A silent ringer suppresses sound even with the preference unset.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        on("P", "[" + item("NEW_REAL_TIME_DRIVER", "driver") + "]");
        assertFalse("silent ringer", playing(R.raw.real_time_new_driver));

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Sounds are crossed by user type: userType 1 hears real_tim_driver_call, and userType 2
        // below hears real_tim_rider_call.
        on("P", "[" + item("NEW_RIDE_CALL", "call") + "]");
        assertTrue("a rider hears the driver-call sound", playing(R.raw.real_tim_driver_call));
        on("P", "[" + item("NEW_REAL_TIME_TAXI", "taxi") + "]");
        // The ride call just played set last_sound_play_time, so a second sound within 30 s is
        // skipped.
        assertFalse("inside the 30 s gap", playing(R.raw.real_time_new_taxi));

        // Reopens the gap so the next sound can play.
        StandIn.setStatic(CoreService.class, "last_sound_play_time", 0L);
        SymeZaUtil.userModel.setUserType(2);
        on("P", "[" + item("NEW_RIDE_CALL", "call") + "]");
        assertTrue("a driver hears the rider-call sound", playing(R.raw.real_tim_rider_call));
    }

    @Test
    public void v2TaskEventsChangeTaskState() throws Exception {
        offline(1);
        // TASK_FINISHED is expected to store t7, task type "1" and status "5", point notification
        // 108 at the rating screen and broadcast v2_task_finished.
        on("P", "[" + item("TASK_FINISHED", "finished") + "]");
        assertEquals("t7", SymeZaUtil.userModel.getV2TaskID());
        assertEquals("1", SymeZaUtil.userModel.getV2TaskType());
        assertEquals("5", SymeZaUtil.userModel.getV2TaskStatus());
        assertEquals(RealTimeRiderRateForDriverActivity.class.getName(), tapTarget(108));
        assertTrue(broadcasts().contains("com.symeza.symeza.cn_lh_10041.v2_task_finished"));

        // TASK_STARTED is expected to set status "1" and point notification 108 at the waiting
        // map.
        on("P", "[" + item("TASK_STARTED", "started") + "]");
        assertEquals("1", SymeZaUtil.userModel.getV2TaskStatus());
        assertEquals(RealTimeRiderWaittingDriverMapActivity.class.getName(), tapTarget(108));
        assertTrue(broadcasts().contains("com.symeza.symeza.cn_lh_10041.v2_task_start"));

        on("P", "[" + item("TASK_RESUME_WAITING_RIDER", "resume") + "]");
        assertEquals("0", SymeZaUtil.userModel.getV2TaskStatus());
        assertTrue(broadcasts().contains("com.symeza.symeza.cn_lh_10041.v2_task_resume"));

        // The status is forced to "1" first so that the reset to "0" by NEW_EVENT can be seen.
        SymeZaUtil.userModel.setV2TaskStatus("1");
        on("P", "[" + item("NEW_EVENT", "event") + "]");
        assertEquals("0", SymeZaUtil.userModel.getV2TaskStatus());
        assertEquals("event", posted(109).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(broadcasts().contains("com.symeza.symeza.cn_lh_10041.new_event"));

        // TASK_CANCELED is expected to null the task fields, play the cancel sound and post the
        // title under id 108 again.
        on("P", "[" + item("TASK_CANCELED", "canceled") + "]");
        assertNull(SymeZaUtil.userModel.getV2TaskID());
        assertNull(SymeZaUtil.userModel.getV2TaskStatus());
        assertTrue(playing(R.raw.v2_real_time_cancel));
        assertEquals("canceled", posted(108).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(broadcasts().contains("com.symeza.symeza.cn_lh_10041.v2_task_canceled"));
    }

    @Test
    public void robbedTaskOnlyBroadcasts() throws Exception {
        offline(2);
        on("P", "[" + item("DELIVERY_TASK_ROBBED", "robbed") + "]");
        // The last broadcast is the one this event sent; it carries the item's associateID as
        // requirementID.
        final Intent robbed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.symeza.symeza.cn_lh_10041.newdispatchgrabedbyother", robbed.getAction());
        assertEquals("t7", robbed.getStringExtra("requirementID"));
        // No notification of any id: this event only broadcasts.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void batchStopsAtNonObjectAndIgnoresTypeOnlyItems() throws Exception {
        offline(2);
        // The batch is object, number 5, type-only object, object; the asserts require the
        // SYSTEM_NOTIFY after the number to be posted, the NEW_RIDE_CALL before it not to be, and
        // the type-only item to post nothing.
        on("P", "[" + item("NEW_RIDE_CALL", "call") + ", 5, {\"type\":\"NEW_RIDE_CALL\"}, " + item("SYSTEM_NOTIFY", "system") + "]");
        assertNotNull(posted(110));
        assertNull(posted(103));
        // None of the items starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void newDispatchOpensScreenWithExtras() throws Exception {
        loggedIn();
        // Every field the dispatch screen reads; commission is empty so the test can see it arrive
        // as "0".
        final String task = "{\"type\":\"NEW_DELIVERY_TASK\",\"tip\":\"5\",\"amount\":\"30\",\"deliveryTaskID\":\"d1\","
                + "\"requirementID\":\"r1\",\"fromAddress\":\"A\",\"toAddress\":\"B\",\"currency\":\"CNY\",\"latitude\":\"31.2\","
                + "\"longitude\":\"121.5\",\"commission\":\"\",\"avgRiderStar\":\"4.5\",\"callTaxiRate\":\"0.873\"}";
        push("NEW_PUSH", DRIVER, "[" + task + "]");
        final Intent[] opened = new Intent[1];
        // The one-slot array keeps the intent the lambda popped, because getNextStartedActivity
        // removes it from Robolectric's queue.
        await("dispatch screen", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(RealTimeTaxiNewDispatchActivity.class.getName(), opened[0].getComponent().getClassName());
        // Exact flags: a service has no task of its own, so NEW_TASK is needed, and CLEAR_TOP
        // clears any screens above an existing instance.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, opened[0].getFlags());
        // Extra keys differ from payload keys: fromAddress arrives as fromaddress, toAddress as
        // gotoaddress, and an empty commission as "0".
        final String[][] extras = { { "amount", "30" }, { "deliveryTaskID", "d1" }, { "requirementID", "r1" }, { "fromaddress", "A" },
                { "gotoaddress", "B" }, { "tip", "5" }, { "currency", "CNY" }, { "latitude", "31.2" }, { "longitude", "121.5" },
                { "commission", "0" } };
        for (final String[] extra : extras) {
            assertEquals(extra[0], extra[1], opened[0].getStringExtra(extra[0]));
        }
        // The expected 9 and 87 come from avgRiderStar 4.5 and callTaxiRate 0.873, matching 4.5 ×
        // 2 and 0.873 × 100 = 87.3 cut to an int.
        assertEquals(9, opened[0].getIntExtra("credit", -1));
        assertEquals(87, opened[0].getIntExtra("callsuccess", -1));
        assertTrue(playing(R.raw.v2_new_dispatch_sound));
        // The dispatch also takes a wake lock for the screen; kept here to compare with the next
        // one.
        final PowerManager.WakeLock firstScreenLock = ShadowPowerManager.getLatestWakeLock();

        // The same task with an empty tip, handed straight to on(): no screen opens, yet a second
        // wake lock is still taken.
        on("P", "[" + task.replace("\"tip\":\"5\"", "\"tip\":\"\"") + "]");
        assertNull("an empty tip opens nothing", shadowOf(app).getNextStartedActivity());
        final PowerManager.WakeLock secondScreenLock = ShadowPowerManager.getLatestWakeLock();
        // Two distinct objects, both held at once: each dispatch takes a lock of its own.
        assertTrue(firstScreenLock != secondScreenLock && firstScreenLock.isHeld() && secondScreenLock.isHeld());
        // Both locks are expected to be released on their own after about 10 s, within the 15 s
        // await.
        await("both screen locks released after 10 s", () -> !firstScreenLock.isHeld() && !secondScreenLock.isHeld());
    }
}
