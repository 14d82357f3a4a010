/*
 * Drives MKeyManager, MKeyService and MKeyNetwork against a local HTTP server that setUp starts
 * and writes into the app's DHPUSH_SERIVCEURI meta-data, so the library's requests reach it. Each
 * request form is recorded in mRequests and answered from mReplies, looked up by its action. Tests
 * call MKeyManager.initPush first, then take the service intent it started and pass it to run(),
 * which calls handleIntent on the test thread, so every request is finished when run() returns.
 * Only the first test goes through startCommand, and it waits on mAnswered instead. Listener keeps
 * each callback so the assertions can read the token, messages, bomb count and clicked message.
 */
package com.calvolia.push;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Runs the library as an app joins it, against a push server inside the test that answers each
 * action with what the test puts in mReplies. The test does Android's part: it runs the service
 * intents, alarms and notification clicks that Robolectric only records.
 */
@RunWith(RobolectricTestRunner.class)
public class MKeyPushTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The first three characters are the HTTP status and the text from index 4 on is the body, so
     * "200 {}" sends status 200 with body {}. An action with no entry gets status 404 and body
     * none.
     */
    private final Map<String, String> mReplies = new ConcurrentHashMap<>(); // action -> "code body"
    /**
     * Holds each decoded request form in arrival order. It is a CopyOnWriteArrayList because the
     * server thread adds to it while the test thread reads it.
     */
    private final List<Map<String, String>> mRequests = new CopyOnWriteArrayList<>();
    /**
     * Counts exchanges that have been fully answered, so a test whose service runs on another
     * thread can wait until the server has replied.
     */
    private final AtomicInteger mAnswered = new AtomicInteger();
    private final Listener mLtr = new Listener();
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        // Resets the static network field so no other test's connection leaks in. The first test
        // asserts that it stays null after initPush is given a null context.
        MKeyManager.sMKeyNetwork = null;
        // Takes the meta-data Bundle that the shadow package manager keeps for this app, so the
        // putString at the end of setUp changes the URI the library reads.
        Bundle metaData = shadowOf(mApp.getPackageManager())
                .getInternalMutablePackageInfo(mApp.getPackageName()).applicationInfo.metaData;
        // Only the path of the manifest URI is kept; the host and port are replaced by those of
        // the local server.
        String path = URI.create(metaData.getString("DHPUSH_SERIVCEURI")).getPath();
        // Port 0 lets the system pick a free port, which is read back with getAddress() when the
        // URI is rewritten.
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext(path, exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
            mRequests.add(form);
            String reply = mReplies.getOrDefault(form.get("action"), "404 none");
            // Each piece between '|' reaches the client as a read of its own.
            String[] pieces = reply.substring(4).split("\\|");
            // A response length of 0 makes the body chunked, so it can be written in pieces with a
            // flush after each one.
            exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), 0);
            for (int i = 0; i < pieces.length; i++) {
                // Waits 100 ms before every piece after the first, so the client sees the pieces
                // as separate reads; parkNanos(0) returns at once.
                LockSupport.parkNanos(i > 0 ? 100_000_000L : 0L);
                exchange.getResponseBody().write(pieces[i].getBytes(UTF_8));
                exchange.getResponseBody().flush();
            }
            exchange.close();
            // Counted only after close, so a test that waits on it sees the whole reply already
            // sent.
            mAnswered.incrementAndGet();
        });
        mServer.start();
        metaData.putString("DHPUSH_SERIVCEURI",
                "http://localhost:" + mServer.getAddress().getPort() + path);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void initPushGivesTokenAndRegistersThroughService() throws Exception {
        MKeyManager.initPush(null, mLtr);
        assertNull(MKeyManager.sMKeyNetwork);
        assertNull(shadowOf(mApp).peekNextStartedService());

        // A fixed IMEI gives the token, which is derived from it, a known value.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setDeviceId("860000000000002");
        mReplies.put("register", "200 {\"status\":2}");
        MKeyManager.initPush(mApp, mLtr);
        // MD5 of appid + package name + IMEI
        assertEquals("9e0a47d833227e8cddbf817cbf65f845", mLtr.mToken);

        // initPush only starts the service and Robolectric only records the intent, so the test
        // builds the service and starts it itself.
        Intent intent = shadowOf(mApp).getNextStartedService();
        Robolectric.buildService(MKeyService.class, intent).create().startCommand(0, 1);
        // startCommand hands the work to another thread, so this checks every 50 ms, for at most
        // 100 × 50 = 5000 ms, until the server has answered once.
        for (int i = 0; i < 100 && mAnswered.get() == 0; i++) {
            Thread.sleep(50);
        }
        DisplayMetrics dm = mApp.getResources().getDisplayMetrics();
        Map<String, String> expected = new HashMap<>();
        expected.put("action", "register");
        expected.put("appid", "calvolia-demo");
        expected.put("token", mLtr.mToken);
        expected.put("platform", "Android");
        expected.put("phonemodel", Build.MODEL);
        expected.put("imei", "860000000000002");
        expected.put("screensize", dm.heightPixels + "*" + dm.widthPixels);
        // A list holding exactly one map means register was sent once, with these fields and no
        // others.
        assertEquals(Arrays.asList(expected), mRequests);
    }

    @Test
    public void onlyStatus0And1003GoOnToAlt() {
        MKeyManager.initPush(mApp, mLtr);
        // The same register intent is run again for each status, with mRequests cleared and the
        // register reply changed before each run.
        Intent register = shadowOf(mApp).getNextStartedService();
        mReplies.put("alt", "200 {}");
        for (String status : new String[] {"0", "1003", "1", "2"}) {
            mRequests.clear();
            mReplies.put("register", "200 {\"status\":" + status + "}");
            run(register);
            // Statuses 0 and 1003 must be followed by an alt request, while 1 and 2 end after
            // register. The status is passed as the assertion message to name the case that fails.
            List<String> expected = Arrays.asList("0", "1003").contains(status)
                    ? Arrays.asList("register", "alt") : Arrays.asList("register");
            assertEquals(status, expected, actions());
        }
    }

    @Test
    public void altHeartbeatPollsAndHandsMessagesOn() {
        mReplies.put("register", "200 {\"status\":0}");
        // The second heartbeat is split across two reads.
        mReplies.put("alt", "200 {\"type\":\"hb\",\"content\":\"yes\"}\r\n{\"type\":\"hb\",\"con|tent\":\"yes\"}");
        // Holds a msg, a custom message and a group whose content is msg 3 plus a nested group
        // holding msg 4. The expected list below shows that groups are flattened in order.
        mReplies.put("pol", "200 {\"type\":\"msg\",\"id\":\"1\",\"title\":\"T1\",\"content\":\"C1\",\"action\":\"open\"}\r\n"
                + "{\"type\":\"custom\",\"id\":\"2\",\"title\":\"T2\",\"content\":\"C2\"}\r\n"
                + "{\"type\":\"group\",\"content\":[{\"type\":\"msg\",\"id\":\"3\",\"title\":\"T3\",\"content\":\"C3\"},"
                + "{\"type\":\"group\",\"content\":[{\"type\":\"msg\",\"id\":\"4\",\"title\":\"T4\",\"content\":\"C4\"}]}]}");
        MKeyManager.initPush(mApp, mLtr);
        run(shadowOf(mApp).getNextStartedService());

        // There is one pol for each heartbeat, the split one included, so a line cut across reads
        // must be joined before it is parsed.
        assertEquals(Arrays.asList("register", "alt", "pol", "pol"), actions());
        // Index 2 is the first pol, and it must carry the token that initPush reported.
        assertEquals(mLtr.mToken, mRequests.get(2).get("token"));
        // Each entry is type, id, title, content and action joined by spaces. The trailing space
        // in "msg 3 T3 C3 " means a message without an action gives an empty action, not null.
        List<String> polled = Arrays.asList("msg 1 T1 C1 open", "custom 2 T2 C2 ", "msg 3 T3 C3 ",
                "msg 4 T4 C4 ");
        // Both pol requests got the same reply, so the same four messages arrive twice in the same
        // order.
        assertEquals(polled, mLtr.mMessages.subList(0, 4));
        assertEquals(polled, mLtr.mMessages.subList(4, 8));
    }

    @Test
    public void pollCommandsBombAndRegisterAgain() {
        MKeyManager.initPush(mApp, mLtr);
        mReplies.put("pol", "200 {\"type\":\"cmd\",\"content\":\"bomb\"}\r\n{\"type\":\"cmd\",\"content\":\"reg\"}");
        mReplies.put("register", "200 {\"status\":2}");
        // A TYPE_LOOP intent goes straight to pol. The reply holds cmd bomb and then cmd reg,
        // which must give one onBombMessage call and then a new register request.
        run(new Intent(mApp, MKeyService.class).setAction(MKeyNetwork.TYPE_LOOP));

        assertEquals(1, mLtr.mBombs);
        assertEquals(Arrays.asList("pol", "register"), actions());
    }

    @Test
    public void refusedAltSetsPollAlarmThatPolls() throws Exception {
        MKeyManager.initPush(mApp, mLtr);
        Intent register = shadowOf(mApp).getNextStartedService();
        mReplies.put("register", "200 {\"status\":0}");
        // A 403 reply to alt makes the library fall back to polling by alarm.
        mReplies.put("alt", "403 forbidden");
        mReplies.put("pol", "200 {}");
        run(register);
        ShadowAlarmManager alarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // With no interval set, the repeating alarm uses elapsed-time wakeup every 120000 ms.
        assertEquals(120000L, alarm.getIntervalMs());

        // A later run picks up the new interval, so the next scheduled alarm repeats every 5000
        // ms.
        MKeyManager.setInterval(5000L);
        run(register);
        assertEquals(5000L, alarms.getNextScheduledAlarm().getIntervalMs());

        mRequests.clear();
        // Sending the alarm's PendingIntent starts the service, which Robolectric records; running
        // that intent must make exactly one pol request.
        alarm.operation.send();
        run(shadowOf(mApp).getNextStartedService());
        assertEquals(Arrays.asList("pol"), actions());
    }

    @Test
    public void notificationsStackOrReplaceTheLast() {
        MKeyManager.initPush(mApp, mLtr);
        // Gives the app an icon, because the loop below checks that every notification uses it.
        mApp.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
        ShadowNotificationManager shown = shadowOf(mApp.getSystemService(NotificationManager.class));
        // A null message must show nothing, since only two notifications are counted after A and
        // B.
        MKeyManager.messageToNotification(null, false);
        MKeyManager.messageToNotification(message("A"), false);
        MKeyManager.messageToNotification(message("B"), false);
        assertEquals(2, shown.size());
        // With true, C replaces the last notification, B, so A and C remain.
        MKeyManager.messageToNotification(message("C"), true);

        List<String> texts = new ArrayList<>();
        for (Notification n : shown.getAllNotifications()) {
            assertEquals(android.R.drawable.sym_def_app_icon, n.icon);
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + " "
                    + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Sorted so the check does not depend on the order that getAllNotifications returns.
        texts.sort(null);
        assertEquals(Arrays.asList("A text of A", "C text of C"), texts);
    }

    @Test
    public void clickReportsTheMessageOfThatNotification() throws Exception {
        MKeyManager.initPush(mApp, mLtr);
        // Clears the register intent that initPush started, so the next started service is the one
        // the click sends.
        shadowOf(mApp).clearStartedServices();
        MKeyMessage first = message("A");
        MKeyManager.messageToNotification(first, false);
        MKeyManager.messageToNotification(message("B"), false);
        for (Notification n : shadowOf(mApp.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            if ("A".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                // Only A's content intent is sent, so the click must report A's own message and
                // not the last one posted.
                n.contentIntent.send();
            }
        }
        run(shadowOf(mApp).getNextStartedService());
        // assertSame requires the very object passed to messageToNotification to reach
        // onClickMessage.
        assertSame(first, mLtr.mClicked);
    }

    private void run(Intent intent) {
        // What MKeyService.onStart runs on its own thread, run here to its end.
        Robolectric.buildService(MKeyService.class, intent).create().get().handleIntent(intent);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Map<String, String> request : mRequests) {
            actions.add(request.get("action"));
        }
        return actions;
    }

    /**
     * Content is "text of " plus the title, so title A gives content "text of A", as the
     * notification checks expect.
     */
    private static MKeyMessage message(String title) {
        MKeyMessage message = new MKeyMessage("text of " + title);
        message.setTitle(title);
        return message;
    }

    /**
     * Stores the token, each message as one line of text, the number of bomb commands and the last
     * clicked message.
     */
    private static class Listener implements MKeyMessageLtr {
        String mToken;
        final List<String> mMessages = new ArrayList<>();
        int mBombs;
        MKeyMessage mClicked;

        public void onInitfinsh(String pToken) {
            mToken = pToken;
        }

        public void onPushMessage(MKeyMessage m) {
            mMessages.add(m.getType() + " " + m.getID() + " " + m.getTitle() + " "
                    + m.getContent() + " " + m.getAction());
        }

        public void onBombMessage() {
            mBombs++;
        }

        public void onClickMessage(Context context, MKeyMessage pMessage) {
            mClicked = pMessage;
        }
    }
}
