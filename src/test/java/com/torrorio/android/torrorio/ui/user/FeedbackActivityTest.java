/*
 * Runs the feedback form under Robolectric, reached through the settings screen as a user would
 * reach it, and checks what arrives at a local SMTP server. The mail server runs for the whole
 * class, and the shared client socket is closed after each test so it does not carry into the next
 * one. The send test waits until a mail has arrived and the activity is finishing. The validation
 * test checks that nothing was sent. The failure test stops the server and restarts it in a
 * finally block, so later tests still find it running.
 */
package com.torrorio.android.torrorio.ui.user;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.torrorio.android.torrorio.LocalMailServer;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Feedback from the settings screen is mailed through the SMTP server that the settings name,
 * here the local one.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @BeforeClass
    public static void startMailServer() throws Exception {
        LocalMailServer.start();
    }

    @AfterClass
    public static void stopMailServer() {
        LocalMailServer.stop();
    }

    @After
    public void closeSocket() {
        Client.getInstance().stopSocket();
    }

    @Test
    public void feedbackIsMailedToTheConfiguredServer() {
        final FeedbackActivity feedback = openFeedback();
        fill(feedback, "Fay Flyer", "fay@example.com", "The map is lovely");
        feedback.findViewById(R.id.send_button).performClick();

        waitFor("the mail at the SMTP server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are polled together because the mail and the finishing activity
                // need not show up at the same moment.
                return !LocalMailServer.messages().isEmpty() && feedback.isFinishing();
            }
        });
        String mail = LocalMailServer.messages().get(0);
        // The mail must carry the fixed feedback address, the sender's address, and the labelled
        // name and message lines built from the form.
        assertTrue(mail.contains("feedback@mapco.example"));
        assertTrue(mail.contains("fay@example.com"));
        assertTrue(mail.contains("Name: Fay Flyer"));
        assertTrue(mail.contains("Message: The map is lovely"));
    }

    @Test
    public void firstEmptyFieldIsReportedAndNothingIsSent() {
        FeedbackActivity feedback = openFeedback();
        // The name is filled but email and message are empty, so the expected email error shows
        // that fields are checked in order and only the first empty one is reported.
        fill(feedback, "Fay Flyer", "", "");
        feedback.findViewById(R.id.send_button).performClick();

        // No waiting is needed, since validation fails on the click itself, before any send
        // starts.
        assertEquals(feedback.getString(R.string.user_feedback_email_error), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertTrue(LocalMailServer.messages().isEmpty());
    }

    @Test
    public void aFailedSendKeepsTheScreenOpenAndSaysSo() throws Exception {
        final FeedbackActivity feedback = openFeedback();
        fill(feedback, "Fay Flyer", "fay@example.com", "The map is lovely");
        // Stopping the server before the click makes the send fail.
        LocalMailServer.stop();
        try {
            feedback.findViewById(R.id.send_button).performClick();
            waitFor("the send error", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return feedback.getString(R.string.user_feedback_send_error).equals(ShadowToast.getTextOfLatestToast());
                }
            });
            assertFalse(feedback.isFinishing());
        } finally {
            // Restarted here because the class-level teardown stops it and the remaining tests
            // mail through it.
            LocalMailServer.start();
        }
    }

    /**
     * Reuses the settings test's navigation and builds the feedback activity from the intent the
     * settings row started, so whatever settings put in that intent reaches the activity.
     */
    private static FeedbackActivity openFeedback() {
        SettingActivity settings = SettingActivityTest.openSettings();
        settings.findViewById(R.id.user_setting_send_feedback).performClick();
        return Robolectric.buildActivity(FeedbackActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static void fill(FeedbackActivity feedback, String name, String email, String message) {
        ((EditText) feedback.findViewById(R.id.feedback_name)).setText(name);
        ((EditText) feedback.findViewById(R.id.feedback_email)).setText(email);
        ((EditText) feedback.findViewById(R.id.feedback_message)).setText(message);
    }
}
