/*
 * Keeps the app running for a set time and, every 100 ms, drains the main looper and prints what
 * the Robolectric shadows recorded since the last pass. Notifications are told apart by object
 * identity, broadcasts by a running index and activities by being taken off Robolectric's queue,
 * so each prints once even though the socket thread writes to these records while this loop reads
 * them.
 */
package com.symeza.symeza.cn_lh_10041;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's host, not a test: runs SymeZa and the CoreService it starts under Robolectric against
 * the server at SymeZaUtil.socketUrl, logged in as -Dkey / -DuserType, for -Dseconds (default 60),
 * and prints the app's log and each notification, broadcast and screen it makes.
 * mvn test -Dtest=StartApp -Dkey=driverkey -DuserType=2
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandIn.CopyingNotificationManager.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        SymeZaUtil.isDebug = true;
        // Set before launch so android.util.Log output from the app's startup already reaches the
        // console.
        ShadowLog.stream = System.out;
        StandIn.launch(System.getProperty("key"), Integer.getInteger("userType", 2));
        final Application app = RuntimeEnvironment.getApplication();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Compared by reference, so a notification posted again as a new object under the same id
        // prints again.
        final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        // Cursor into the broadcast list. It advances once per printed broadcast and is kept
        // across passes and across a ConcurrentModificationException, so an interrupted scan
        // resumes where it stopped rather than printing broadcasts twice.
        int broadcastsShown = 0;
        // With -Dseconds=5 the loop stops 5000 ms after this line; the 1000L keeps the product in
        // long arithmetic.
        final long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Under Robolectric, work posted to the main looper only runs when this thread drives
            // it, so the app's main-thread callbacks run here.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                for (final StatusBarNotification posted : notifications.getActiveNotifications()) {
                    final Notification notification = posted.getNotification();
                    if (shown.add(notification)) {
                        System.out.println("notification " + posted.getId() + " \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                                + "\" " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                    }
                }
                final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
                for (; broadcastsShown < broadcasts.size(); broadcastsShown++) {
                    System.out.println("broadcast " + broadcasts.get(broadcastsShown).getAction() + " " + broadcasts.get(broadcastsShown).getExtras());
                }
            } catch (final ConcurrentModificationException e) {
                // the socket thread is posting: look again next time
            }
            // getNextStartedActivity removes each intent as it returns it, so this loop empties
            // the queue and no screen prints twice.
            for (Intent screen = shadowOf(app).getNextStartedActivity(); screen != null; screen = shadowOf(app).getNextStartedActivity()) {
                System.out.println("screen " + screen.getComponent().getClassName() + " " + screen.getExtras());
            }
            Thread.sleep(100);
        }
    }
}
