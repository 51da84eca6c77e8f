/*
 * Collects a name, an email address and a message, checks that each is non-empty, then sends them
 * as a plain-text email over authenticated SMTP on a background thread. The host, port, username
 * and password all come from the shared configuration's properties. The worker thread resets and
 * sets the sendFailed flag inside sendEmail. It then reads that flag to pick the toast shown on
 * the UI thread and to decide whether the screen closes.
 */
package com.torrorio.android.torrorio.ui.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.views.HMTitleBar;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class FeedbackActivity extends HMActivity {
    private TextView nameTxt;
    private TextView emailTxt;
    private TextView messageTxt;
    /**
     * Written by sendEmail on the worker thread; volatile so each read sees the latest write.
     */
    private volatile boolean sendFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        setupUI();
    }

    private void setupUI() {
        HMTitleBar titleBar = (HMTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendButtonClickEvent();
            }
        });

        // The fields are typed as TextView but hold the EditText views from the layout.
        emailTxt = (EditText) findViewById(R.id.feedback_email);
        setTextChangeListener(emailTxt);

        messageTxt = (EditText) findViewById(R.id.feedback_message);
        setTextChangeListener(messageTxt);

        nameTxt = (EditText) findViewById(R.id.feedback_name);
        setTextChangeListener(nameTxt);
    }

    /**
     * The field's parent must be a RelativeLayout, because the cast below throws otherwise. Its
     * background is active while the field holds text and inactive when it is empty; e.g. typing
     * one character into an empty name field switches to active, and deleting it switches back.
     */
    private void setTextChangeListener(final TextView textView) {
       textView.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
           }

           @Override
           public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
           }

           @Override
           public void afterTextChanged(Editable editable) {
               RelativeLayout parent = (RelativeLayout) textView.getParent();
               int res;
               if (textView.getText().length() == 0) {
                   res = R.drawable.text_box_background_inactive;
               } else {
                   res = R.drawable.text_box_background_active;
               }
               parent.setBackgroundResource(res);
           }
       });
    }

    private void sendButtonClickEvent() {
        CharSequence email = emailTxt.getText();
        CharSequence message = messageTxt.getText();
        CharSequence name = nameTxt.getText();

        // Checks run in the order name, email, message, and only the first empty field is
        // reported; e.g. with name and message blank, only the name error is shown. The email's
        // format is not checked here.
        if (TextUtils.isEmpty(name)) {
            Application.getInstance().toast(R.string.user_feedback_name_error);
        } else if (TextUtils.isEmpty(email)) {
            Application.getInstance().toast(R.string.user_feedback_email_error);
        } else if (TextUtils.isEmpty(message)) {
            Application.getInstance().toast(R.string.user_feedback_message_error);
        } else {
            // sendEmail catches its own errors and records a failure in sendFailed. The wait
            // indicator is always ended; the screen stays open when sending failed.
            Application.getInstance().startWait(this);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    sendEmail();
                    // Read once into a local, so the UI runnable and the finish check below both
                    // act on the same outcome.
                    final boolean failed = sendFailed;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Application.getInstance().endWait();
                            if (failed) {
                                Application.getInstance().toast(R.string.user_feedback_send_error);
                            } else {
                                Application.getInstance().toast(R.string.user_feedback_thank_you);
                            }
                        }
                    });

                    if (!failed) {
                        finish();
                    }
                }
            });
        }
    }

    private void sendEmail() {
        String emailSubject = "Mapco App Feedback";
        // The body lists the three fields on separate labelled lines; the subject is fixed.
        String emailText = String.format("Name: %s\nEmail: %s\nMessage: %s\n",
                nameTxt.getText(), emailTxt.getText(), messageTxt.getText());

        final Properties props = new Properties();
        props.put("mail.smtp.host", Config.getInstance().getProperty("feedbackSmtpHost"));
        // STARTTLS: the connection starts in plain text and is upgraded to TLS before
        // authenticating, where the server offers both.
        props.put("mail.smtp.port", Config.getInstance().getProperty("feedbackSmtpPort"));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        Authenticator auth = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(Config.getInstance().getProperty("feedbackSmtpUsername"),
                        Config.getInstance().getProperty("feedbackSmtpPassword"));
            }
        };
        Session session = Session.getDefaultInstance(props, auth);

        // Reset before each attempt, so a failure from an earlier send does not carry over to this
        // one.
        sendFailed = false;
        try {
            // The sender's own typed address and name become both From and Reply-To, so a reply
            // goes back to that person. This two-argument constructor encodes the name and can
            // throw UnsupportedEncodingException.
            InternetAddress emailFrom = new InternetAddress(emailTxt.getText().toString(), nameTxt.getText().toString());

            Message msg = new MimeMessage(session);
            msg.setFrom(emailFrom);
            msg.setReplyTo(new Address[]{emailFrom});
            // The recipient is a single fixed address, parsed in non-strict mode.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse("feedback@mapco.example", false));
            msg.setSubject(emailSubject);
            msg.setText(emailText);

            // Transport.send connects with the session's properties, authenticates through the
            // authenticator above and blocks until done, which is why sendEmail runs off the UI
            // thread.
            Transport.send(msg);
        } catch (UnsupportedEncodingException | MessagingException e) {
            // Failures reach the error log and are reported to the user by the caller.
            sendFailed = true;
            // Reports the exception under this class's simple name through the application's error
            // reporting.
            Application.rollbarError(FeedbackActivity.class.getSimpleName(),
                    "Send feedback error", e);
        }
    }
}
