/*
 * Starts the library in a Robolectric app and loops until an end time, doing the system's part in
 * each round of 200 ms. Each round idles the main looper so posted notifications get built, starts
 * every recorded service intent, fires the poll alarm when its interval has passed, and sends the
 * content intent of each new notification once. onPushMessage posts the notification to the main
 * Handler, so the notification appears on the next idle.
 */
package com.calvolia.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The example: an app that starts the push library against the server of the manifest, shows
 * each message as a notification and taps it. It does Android's part too, which Robolectric only
 * records: it runs each service intent, fires the poll alarm when due and runs the main looper.
 *
 * With stubs/PushServer.java running: mvn -q test -Dtest=PushExample -Dseconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Handler main = new Handler(Looper.getMainLooper());
        MKeyManager.initPush(app, new MKeyMessageLtr() {
            public void onInitfinsh(String pToken) {
                System.out.println("token " + pToken);
            }

            public void onPushMessage(final MKeyMessage pMessage) {
                System.out.println("message " + pMessage.getType() + " " + pMessage.getID() + " "
                        + pMessage.getTitle() + ": " + pMessage.getContent());
                main.post(() -> MKeyManager.messageToNotification(pMessage, false));
            }

            public void onBombMessage() {
                System.out.println("bomb");
            }

            public void onClickMessage(Context context, MKeyMessage pMessage) {
                System.out.println("click " + pMessage.getID() + " " + pMessage.getTitle());
            }
        });
        MKeyManager.setInterval(30000L);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Set<Notification> tapped = new HashSet<>();
        long nextPoll = 0;
        // Runs for the number of seconds in the seconds system property, 60 when it is unset; for
        // example, -Dseconds=120 ends after 120000 ms.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60L);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
                Robolectric.buildService(MKeyService.class, intent).create().startCommand(0, 1);
            }
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // nextPoll starts at 0, so the first alarm seen fires at once. Each later firing waits
            // the alarm's own interval.
            if (alarm != null && System.currentTimeMillis() >= nextPoll) {
                nextPoll = System.currentTimeMillis() + alarm.getIntervalMs();
                alarm.operation.send();
            }
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                // Set.add returns false for a notification already tapped, so each notification is
                // tapped only once.
                if (tapped.add(n)) {
                    n.contentIntent.send();
                }
            }
            Thread.sleep(200);
        }
        MKeyManager.onDestroy();
    }
}
