/*
 * Runs as an hourly alarm receiver that refreshes notification settings and posts a notification
 * when the configured text changes. setAlarm schedules the broadcast and cancelAlarm removes it.
 * On each alarm, onReceive calls readWebPage2. That method reads the current "notification" config
 * text, starts a worker blocked on the static startGate latch, then asks HttpRequest to refresh
 * the config. Once the gate opens, the worker re-reads the config and StartMain compares each
 * row's text with the old value, building a notification that opens either the splash screen or a
 * keyword-filtered Catalog.
 */
package com.quavarex.e_shop;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class AlarmNotification extends BroadcastReceiver {
    /**
     * Shared static strings; in this file keywords is read only by a log call in StartMain.
     */
    public static String URLBaseSecured,keywords=null,consumerKey,consumerSecret,credentials_woo;

    /**
     * Static so code outside this receiver can count it down; readWebPage2 replaces it with a
     * fresh latch on every run.
     */
    static CountDownLatch startGate = new CountDownLatch(1);
    /**
     * Set from the Context passed to onReceive or setAlarm.
     */
    private Context context;
    Handler handler;
    private ForegroundService.MyThread mythread;
    public boolean isRunning=false;
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A partial wake lock keeps the CPU awake while readWebPage2 runs. That method only
        // creates threads and returns, so the lock is released before the database read and the
        // notification happen.
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();

        context=ctx;

        readWebPage2(context,intent);

        Log.i(AlarmNotification.class.getSimpleName(), "onReceive");

        wl.release();
    }

    /**
     * The alarm fires first at the current time and then every 1000*60*60 = 3,600,000 ms (one
     * hour). RTC_WAKEUP wakes the device for it.
     */
    public void setAlarm(Context ctx) {
        context=ctx;
        AlarmManager am =( AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmNotification.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000*60*60, pi); // Millisec * Second * Minute
    }

    /**
     * Builds the same component Intent with request code 0 and no extras as setAlarm does, so the
     * PendingIntent matches the one that was scheduled and cancel removes it.
     */
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmNotification.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public void readWebPage2(final Context context,final Intent intent) {
        // Created on the calling thread (the main thread when reached from onReceive), so the
        // runnable posted below runs on that thread's looper rather than on the new background
        // thread.
        handler = new Handler();
        final Runnable runnable = new Runnable() {
            public void run() {

                handler.post(new Runnable() {
                    public void run() {
                        Log.i(AlarmNotification.class.getSimpleName(), "onreadwebpage");
                        final DBMyBagHelper db = new DBMyBagHelper(context);
                        // The loop keeps only the last row's value: with rows "A" then "B",
                        // textNotificationOri ends as "B" and is the baseline StartMain compares
                        // against.
                        final Cursor curOri = db.getConfigValueByNamelike("notification");
                        String textNotificationOri=null;
                        if (curOri != null) {
                            if (curOri.moveToFirst()) {
                                do {
                                    textNotificationOri = curOri.getString(curOri.getColumnIndex("value"));

                                } while (curOri.moveToNext());
                            }
                        }
                        curOri.close();
                        final String textNotificationOrii= textNotificationOri;
                        // The latch is replaced before the waiter starts and before the refresh
                        // request is sent. This way the waiter blocks on this run's gate and not
                        // on one that an earlier run already opened.
                        startGate = new CountDownLatch(1);
                        // Waits until the config setup releases the gate, then shows the new notification
                        Thread t = new Thread() {
                            public void run() {
                                try {
                                    startGate.await();
                                    // Queried again after the gate opens so that it sees values
                                    // written by the refresh, not the ones read above.
                                    final Cursor cur = db.getConfigValueByNamelike("notification");
                                    StartMain(cur, textNotificationOrii, context, intent);
                                    cur.close();
                                    db.close();
                                } catch(InterruptedException ignored) { }
                            }
                        };
                        t.start();

                        // Sent after the waiter is started; the waiter stays blocked until
                        // startGate is counted down.
                        HttpRequest request = new HttpRequest();
                        request.getConfigSetupW(context);


                    }
                });

            }
        };
        new Thread(runnable).start();
    }

    /**
     * Walks the config rows and builds one notification per row. When a row's text equals
     * textNotificationOri, it returns at once, so later rows are not processed. Every notify uses
     * id 0, so each row's notification replaces the previous row's.
     */
    private void StartMain(final Cursor cur, String textNotificationOri,Context context,Intent intent) {
        Log.i(AlarmNotification.class.getSimpleName(), "startmain");
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    Log.i(RestartFeroregroundService.class.getSimpleName(), "onstartmain");
                    final String textNotification = cur.getString(cur.getColumnIndex("value"));
                    final String notificationArea = cur.getString(cur.getColumnIndex("notification"));
                    final String keyword = cur.getString(cur.getColumnIndex("keyword"));
                    Log.i("alarm", String.valueOf(keyword));

                    Intent notificationIntent = new Intent(context, LandingPage.class);
                    notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            notificationIntent, 0);

                    Intent previousIntent = new Intent(context, ForegroundService.class);
                    previousIntent.setAction(Constants.ACTION.PREV_ACTION);
                    PendingIntent ppreviousIntent = PendingIntent.getService(context, 0,
                            previousIntent, 0);

                    Intent playIntent = new Intent(context, ForegroundService.class);
                    playIntent.setAction(Constants.ACTION.PLAY_ACTION);
                    PendingIntent pplayIntent = PendingIntent.getService(context, 0,
                            playIntent, 0);

                    Intent nextIntent = new Intent(context, ForegroundService.class);
                    nextIntent.setAction(Constants.ACTION.NEXT_ACTION);
                    PendingIntent pnextIntent = PendingIntent.getService(context, 0,
                            nextIntent, 0);


                    Bitmap icon;
                    icon = BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher);
                    Notification builder;
                    Intent notificationIntent2 = new Intent(context, SplashScreen.class);
                    // The area text is upper-cased and trimmed, so " keyword " matches "KEYWORD".
                    // LANDING clears Catalog.searchQuery and keeps the SplashScreen target.
                    // KEYWORD sets the query and targets Catalog with a "keyword" extra. Any other
                    // value leaves both unchanged.
                    if (notificationArea.toUpperCase().trim().equals("LANDING")) {
                        Catalog.searchQuery = null;
                    } else if (notificationArea.toUpperCase().trim().equals("KEYWORD")) {
                        Catalog.searchQuery = keyword;
                        Log.i("alarm", keyword + keywords);
                        notificationIntent2 = new Intent(context, Catalog.class);
                        notificationIntent2.putExtra("keyword", keyword);
                    }
                    // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take
                    // this intent's extras, so the latest keyword is delivered.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                            notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(textNotification)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent)
                            .setContentText(context.getResources().getString(R.string.app_name))
                            .build();


                    NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Same text as before the refresh: nothing new to show
                    if(textNotification.equals(textNotificationOri)){
                        return;
                    }
                    // Id 0 means a new notification replaces the one already shown instead of
                    // stacking next to it.
                    notificationManger.notify(0, builder);


                } while (cur.moveToNext());
            }
        }
    }
}
