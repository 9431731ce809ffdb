/*
 * Runs a background loop that, every notificationDelay milliseconds, takes a snapshot of the
 * stored notification text, asks HttpRequest to refresh the config table, and afterwards shows a
 * notification if the text has changed. MyThread calls readWebPage, which posts through the
 * main-thread Handler to start a waiter thread blocked on the static startGate latch. The waiter
 * continues only when something counts that latch down. StartMain then builds a notification whose
 * tap target depends on the notification column, re-arms a repeating alarm, and posts only when
 * the text differs from the snapshot. onDestroy interrupts the loop and broadcasts a restart
 * action.
 */
package com.quavarex.e_shop;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class ForegroundService extends Service implements OnTaskCompleted{

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this Handler is bound to the main looper, and
        // readWebPage's posted work runs there.
        handler = new Handler();
        // Set before the thread starts, because MyThread's loop tests it first and would end
        // immediately if it were false.
        isRunning = true;
        mythread = new MyThread();
        mythread.start();
    }

    @Override
    public  synchronized void onDestroy() {
        super.onDestroy();
        Log.i(RestartFeroregroundService.class.getSimpleName(), "onDestroy");
        if(isRunning) {
            mythread.interrupt();
        }
        Intent broadcastIntent = new Intent(".RestartFeroregroundService");
        sendBroadcast(broadcastIntent);
    }

    @Override
    public  synchronized void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        alarm.setAlarm(this);
        Log.i(RestartFeroregroundService.class.getSimpleName(), "onStart");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        alarm.setAlarm(this);
        return START_STICKY;
    }




    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isRunning ;
    private MyThread mythread;
    AlarmNotification alarm = new AlarmNotification();

    @Override
    public void onTaskCompleted(boolean isSuccess) {
    }

    /**
     * handler must already be set (onCreate or readWebPage2 sets it), or the post fails. Reads the current
     * notification text as a baseline, starts a waiting thread, then asks for the config download.
     */
    public void readWebPage() {

        // This outer thread only posts to handler, so everything inside the posted Runnable runs
        // on the handler's thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        Log.i(RestartFeroregroundService.class.getSimpleName(), "onreadwebpage");

                        // Each pass opens its own helper, and the waiter thread closes it once it
                        // has read the refreshed rows.
                        final DBMyBagHelper db = new DBMyBagHelper(getApplicationContext());

                        Cursor curOri= db.getConfigValueByNamelike("notification");
                        String textNotificationOri = null;
                        // If several rows match the prefix, the last row's value becomes the
                        // baseline.
                        if (curOri != null && curOri.moveToFirst() ) {
                            do {
                                textNotificationOri = curOri.getString(curOri.getColumnIndex("value"));
                            } while (curOri.moveToNext());
                        }
                        curOri.close();
                        final String textNotificationOrii = textNotificationOri;

                        // Waits until the config download releases the gate, then shows the notification
                        startGate = new CountDownLatch(1);
                        Thread t = new Thread() {

                            @Override
                            public void run() {

                                try {

                                    // The static startGate field is read when the waiter reaches
                                    // this line, so it waits on whichever latch is current at that
                                    // moment.
                                    startGate.await();
                                    Cursor cur = db.getConfigValueByNamelike("notification");
                                    StartMain(cur, textNotificationOrii);
                                    cur.close();
                                    db.close();
                                } catch (InterruptedException ex) {
                                }
                            }
                        };

                        t.start();
                        // The latch already exists before the request goes out, so a countDown
                        // that happens before the waiter reaches await still lets the waiter
                        // through at once.
                        HttpRequest request = new HttpRequest();
                        request.getConfigSetupW(getApplicationContext());
                    }
                });
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Runs the same pass as readWebPage, but first creates a new Handler on the calling thread,
     * which therefore must have a Looper, since new Handler() throws otherwise.
     */
    public void readWebPage2() {

        handler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        Log.i(RestartFeroregroundService.class.getSimpleName(), "onreadwebpage");

                        final DBMyBagHelper db = new DBMyBagHelper(getApplicationContext());

                        Cursor curOri= db.getConfigValueByNamelike("notification");
                        String textNotificationOri = null;
                        if (curOri != null && curOri.moveToFirst() ) {
                            do {
                                textNotificationOri = curOri.getString(curOri.getColumnIndex("value"));
                            } while (curOri.moveToNext());
                        }
                        curOri.close();
                        final String textNotificationOrii = textNotificationOri;

                        startGate = new CountDownLatch(1);
                        Thread t = new Thread() {

                            @Override
                            public void run() {

                                try {

                                    startGate.await();
                                    Cursor cur = db.getConfigValueByNamelike("notification");
                                    StartMain(cur, textNotificationOrii);
                                    cur.close();
                                    db.close();
                                } catch (InterruptedException ex) {
                                }
                            }
                        };

                        t.start();
                        HttpRequest request = new HttpRequest();
                        request.getConfigSetupW(getApplicationContext());
                    }
                });
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Builds one notification for each config row whose name starts with notification. Tapping
     * opens SplashScreen by default. A LANDING area clears Catalog.searchQuery, and a KEYWORD area
     * sets it and opens Catalog with a keyword extra; both are matched case-insensitively after
     * trimming.
     */
    private void StartMain(Cursor cur,String textNotificationOri){
        if (cur != null && cur.moveToFirst() ) {
            do {
                Log.i(RestartFeroregroundService.class.getSimpleName(), "onstartmain");
                String textNotification = cur.getString(cur.getColumnIndex("value"));
                String notificationArea = cur.getString(cur.getColumnIndex("notification"));
                String keyword = cur.getString(cur.getColumnIndex("keyword"));

                Intent notificationIntent2 = new Intent(getApplicationContext(), LandingPage.class);
                notificationIntent2.setAction(Constants.ACTION.MAIN_ACTION);
                notificationIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent2, 0);

                Intent previousIntent = new Intent(getApplicationContext(), ForegroundService.class);
                previousIntent.setAction(Constants.ACTION.PREV_ACTION);
                PendingIntent.getService(getApplicationContext(), 0,
                        previousIntent, 0);

                Intent playIntent = new Intent(getApplicationContext(), ForegroundService.class);
                playIntent.setAction(Constants.ACTION.PLAY_ACTION);
                PendingIntent.getService(getApplicationContext(), 0,
                        playIntent, 0);

                Intent nextIntent = new Intent(getApplicationContext(), ForegroundService.class);
                nextIntent.setAction(Constants.ACTION.NEXT_ACTION);
                PendingIntent.getService(getApplicationContext(), 0,
                        nextIntent, 0);


                Intent myIntent = new Intent(getApplicationContext(), SplashScreen.class);
                // A row whose notification column is null would throw here on toUpperCase.
                if(notificationArea.toUpperCase().trim().equals("LANDING")){
                    Catalog.searchQuery=null;
                }else if(notificationArea.toUpperCase().trim().equals("KEYWORD")){
                    Catalog.searchQuery=keyword;
                    myIntent = new Intent(getApplicationContext(), Catalog.class);
                    myIntent.putExtra("keyword", keyword);
                }

                // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
                // replaces its extras, so the latest keyword wins.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                        myIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Notification builder = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(textNotification)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setContentText(getResources().getString(R.string.app_name))
                        .build();



                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // Removes any foreground notification the service holds; this runs once for each
                // row.
                stopForeground(true);
                AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                // The first firing is 15 minutes from now, then roughly every 30 minutes. It
                // sends the AlarmNotification broadcast, the same PendingIntent that
                // AlarmNotification.setAlarm arms, so each call replaces the previous alarm.
                alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP
                        , SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES
                        , AlarmManager.INTERVAL_HALF_HOUR
                        , PendingIntent.getBroadcast(getApplicationContext(), 0,
                                new Intent(getApplicationContext(), AlarmNotification.class), 0));
                // An unchanged notification text ends the whole pass
                if(textNotification.equals(textNotificationOri)){
                    return;
                }
                // Every post uses id 0, so a later row's notification replaces an earlier one
                // instead of stacking.
                manager.notify(0, builder);

            } while (cur.moveToNext());
        }
    }

    /**
     * Static, so any class can reach it to count it down; each pass replaces it with a new latch
     * of count 1.
     */
    static CountDownLatch startGate = new CountDownLatch(1);
    private Handler handler;

    class MyThread extends Thread {

        /**
         * Read from a string resource when the thread is constructed and used in milliseconds by
         * Thread.sleep; a non-numeric value throws NumberFormatException inside onCreate.
         */
        final long DELAY = Long.parseLong(getResources().getString(R.string.notificationDelay));

        public void run() {
            while (isRunning) {
                Log.i(RestartFeroregroundService.class.getSimpleName(), "running");
                try {
                    // readWebPage returns as soon as it has started its own thread, so passes
                    // begin every DELAY ms whether or not the previous download has finished.
                    readWebPage();
                    Thread.sleep(DELAY);
                } catch (InterruptedException e) {
                    // Only an interrupt ends the loop: one that arrives during the sleep lands
                    // here at once, and one that arrives during readWebPage sets the flag, so the
                    // next sleep throws immediately.
                    isRunning = false;
                    e.printStackTrace();
                }
            }
        }
    }
}
