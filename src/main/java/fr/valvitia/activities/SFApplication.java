/*
 * Sets up OneSignal push notifications when the process starts and routes notification taps to the
 * main activity. When a tapped notification carries additional data, it either brings
 * SFMainActivity to the front with a "notif" extra, or, if mainActivity is still null, waits three
 * seconds on a background task and then calls pushMessage on it. Both paths depend on the shared
 * mainActivity field, which this class only reads.
 */
package fr.valvitia.activities;

import android.app.Application;
import android.content.Intent;

import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;

import fr.valvitia.utils.SFAsyncTask;

public class SFApplication extends Application {

    // CONSTANTS

    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    // PUBLIC FIELDS

    public SFMainActivity mainActivity;

    // ASYNC TASKS

    public class Notification extends SFAsyncTask {
        public String value;

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // The fixed three-second sleep gives the main activity time to be created and set
                // mainActivity before onPostExecute checks it; an interruption just ends the wait
                // early.
                Thread.sleep(3000);
            } catch (InterruptedException e)
            {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // If mainActivity is still null after the delay, the message is dropped with no retry.
            if (mainActivity != null)
            {
                mainActivity.pushMessage();
            }
        }
    }

    // ACTIVITY LIFECYCLE

    @Override
    public void onCreate() {
        super.onCreate();

        // Enable verbose OneSignal logging.
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);

        // OneSignal Initialization
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);

        // requestPermission will show the native Android notification permission prompt.
        OneSignal.getNotifications().requestPermission(false, Continue.none());

        // The listener fires on each notification tap; only taps whose notification has additional
        // data lead anywhere.
        OneSignal.getNotifications().addClickListener(new INotificationClickListener() {
            @Override
            public void onClick(INotificationClickEvent event) {
                if (event.getNotification().getAdditionalData() == null) {
                } else if (event.getNotification().getAdditionalData() != null) {
                    if (mainActivity != null) {
                        Intent intent = new Intent(getApplicationContext(), SFMainActivity.class);
                        // NEW_TASK is needed because startActivity is called from the Application
                        // context rather than an activity; REORDER_TO_FRONT brings an existing
                        // SFMainActivity forward instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // The "notif" extra set to "ok" marks this launch as coming from a
                        // notification tap.
                        intent.putExtra("notif", "ok");
                        startActivity(intent);
                    } else {
                        // Main activity not ready yet: deliver the message after a delay
                        Notification task = new Notification();
                        task.value = "ok";
                        task.startTask();
                    }
                }
            }
        });
    }
}
