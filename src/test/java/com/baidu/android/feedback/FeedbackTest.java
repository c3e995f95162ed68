/*
 * Drives the feedback manager and its chat screen against a local stub server under Robolectric.
 * Each test starts a new server, points the app at it through a system property, sends text with
 * sendMessage, and polls until the server's handlers record it or a listener reports an error
 * code. The first test also queues a server reply, then rebuilds the activity and counts list rows
 * to check that the sent text and the reply each show exactly once. tearDown clears the property
 * and stops the server, so no test sees another's server.
 */
package com.baidu.android.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.baidu.android.feedback.message.FeedbackMessage;
import com.baidu.android.feedback.ui.FeedbackActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.SettingsHandlers;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private StubServer server;
    private SettingsHandlers handlers;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        handlers = SettingsHandlers.register(server);
        // The handlers' records are asserted on, so requests are expected to go to this address;
        // the third test overrides it with an unreachable one.
        System.setProperty("milero.server", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("milero.server");
        server.stop();
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each round so posted callbacks run.
     * It does not fail on timeout; the caller's assertion reports that. The last idle flushes
     * main-thread work posted after the condition turned true.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts adapter rows whose message body equals body, so a message shown twice is told apart
     * from one shown once. Every item must be a FeedbackMessage or the cast throws.
     */
    private static int listed(ListView list, String body) {
        int found = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (body.equals(((FeedbackMessage) list.getAdapter().getItem(i)).getMsgBody())) {
                found++;
            }
        }
        return found;
    }

    @Test
    public void messageTypedOnTheChatScreenReachesTheServerAndRepliesAreListed() throws Exception {
        FeedbackManager manager = FeedbackManager.getInstance(RuntimeEnvironment.getApplication());
        manager.startFeedbackActivity();
        // Robolectric only records the started intent; the activity itself is built on the next
        // line.
        assertEquals(FeedbackActivity.class.getName(), org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        // The send button hands the typed text to the manager (the click itself needs a focused
        // window, which the host lacks).
        manager.sendMessage("the flash stays on", null);
        waitFor(() -> !handlers.getRecords().isEmpty());
        assertEquals("the flash stays on", handlers.getRecords().get(0).content);
        assertEquals(SettingsHandlers.FROM_USER, handlers.getRecords().get(0).type);

        // The reply is queued before the screen is torn down and rebuilt, so the rebuilt
        // activity's list is what has to bring it in.
        handlers.reply("fixed in the next version");
        controller.pause().stop().destroy();
        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ListView list = (ListView) again.findViewById(
                again.getResources().getIdentifier("bd_fb_listview", "id", again.getPackageName()));
        waitFor(() -> listed(list, "fixed in the next version") > 0);
        // Exactly one each: the reload must not list the sent message a second time.
        assertEquals(1, listed(list, "fixed in the next version"));
        assertEquals(1, listed(list, "the flash stays on"));
        assertTrue(FeedbackManager.getInstance(RuntimeEnvironment.getApplication()).hasMessages());
    }

    @Test
    public void longMessagesAreCutTo300CharactersBeforeSending() throws Exception {
        StringBuilder text = new StringBuilder();
        // Ten characters per round: 35 rounds give 350 characters, 50 more than the 300 the server
        // must receive.
        while (text.length() < 350) {
            text.append("0123456789");
        }
        FeedbackManager.getInstance(RuntimeEnvironment.getApplication()).sendMessage(text.toString(), null);
        waitFor(() -> !handlers.getRecords().isEmpty());
        assertEquals(text.substring(0, 300), handlers.getRecords().get(0).content);
    }

    @Test
    public void messageSentWhileTheServerCannotBeReachedIsAnsweredAsFailed() throws Exception {
        System.setProperty("milero.server", "http://127.0.0.1:1"); // nothing answers there
        final AtomicInteger heard = new AtomicInteger();
        FeedbackManager.getInstance(RuntimeEnvironment.getApplication()).sendMessage("sent from a tunnel", new FeedbackListener() {
            @Override
            public void onMessageList(int errCode, List<FeedbackMessage> msg, boolean hasMore) {
            }

            @Override
            public void onMessage(int errCode, FeedbackMessage msg) {
                heard.set(errCode);
            }
        });
        // errCode stays 0 until onMessage runs, so the wait ends at the first callback; a negative
        // code marks the failure.
        waitFor(() -> heard.get() != 0);
        assertTrue(heard.get() < 0);
    }
}
