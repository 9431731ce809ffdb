/*
 * Posts a local notification when the config value for "notification" changes across a refresh.
 * onHandleIntent hands the work to a new thread, which posts to the main thread. There the current
 * value is snapshotted from DBMyBagHelper, a waiting thread is started, and
 * HttpRequest.getConfigSetupW is called. The waiting thread blocks on the static startGate until
 * it is counted down, then rereads the rows and passes them with the snapshot to StartMain.
 * StartMain builds the notification and rearms the repeating AlarmNotification alarm. It posts the
 * notification only when the text differs from the snapshot.
 */
package com.quavarex.e_shop;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class NotificationPullService extends IntentService {
    private Handler handler;
    /**
     * Package-visible so another class can release it; readWebPage2 replaces it on each run
     * because a latch at zero stays open.
     */
    static CountDownLatch startGate = new CountDownLatch(1);
    public boolean isRunning = false;
    public NotificationPullService(  ) {
        super("NotificationPullService");
    }


    @Override
    protected void onHandleIntent(Intent workIntent) {
        readWebPage2();
    }

    public void readWebPage2() {
        // Bound to the main Looper: IntentService quits its own HandlerThread's Looper once
        // onHandleIntent returns and the service stops, which would drop the posted runnable.
        handler = new Handler(Looper.getMainLooper());

        final Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // The database read and the request run on the main Looper's thread, not on the thread
            // that posts them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(RestartFeroregroundService.class.getSimpleName(), "onreadwebpage");
                    final DBMyBagHelper db = new DBMyBagHelper(getApplicationContext());
                    Cursor curOri       = db.getConfigValueByNamelike("notification");
                    String textNotificationOri = null ;
                    // The loop keeps the value of the last row, so with several matching rows the
                    // snapshot is the final one; with no rows it stays null.
                    if( curOri != null && curOri.moveToFirst() ){
                        do{
                            textNotificationOri = curOri.getString( curOri.getColumnIndex("value") );

                        }while(curOri.moveToNext());
                    }
                    curOri.close();
                    final String textNotificationOrii = textNotificationOri;
                    // A new latch for each run, so a gate opened by an earlier run cannot let this
                    // thread read before the new refresh.
                    startGate = new CountDownLatch (1);
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                // The blocking wait happens on this worker thread, so waiting for
                                // the refresh does not stall the UI.
                                startGate.await();
                                Cursor cur       = db.getConfigValueByNamelike("notification");
                                StartMain(cur,textNotificationOrii);
                                cur.close();
                                // The helper is closed here, after both the snapshot query and
                                // this query are done with it.
                                db.close();
                        } catch (InterruptedException ignored) {
                        }
                        }
                    };
                    t.start();
                    HttpRequest request = new HttpRequest();
                    // Issued after the snapshot was taken, so StartMain compares values from
                    // before and after this call.
                    request.getConfigSetupW(getApplicationContext());
                }
                });
            }
        };
        new Thread(runnable).start();
    }
    /**
     * Walks the cursor rows; when a row's value equals the snapshot it returns without notifying,
     * ending the walk. Example: with snapshot "Sale today" and refreshed value "New stock", a
     * notification is posted; if the value is still "Sale today", nothing is posted.
     */
    private void StartMain(Cursor cur, String textNotificationOri){

        if( cur != null && cur.moveToFirst() ){
            do{
                Log.i(RestartFeroregroundService.class.getSimpleName(), "onstartmain");
                String textNotification    = cur.getString(cur.getColumnIndex("value"));
                String notificationArea    = cur.getString(cur.getColumnIndex("notification"));
                String keyword    = cur.getString(cur.getColumnIndex("keyword"));
                Intent notificationIntent2 = new Intent(getApplicationContext(), LandingPage.class);
                notificationIntent2.setAction(Constants.ACTION.MAIN_ACTION);
                notificationIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent2 =
                        PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent2, 0);

                Intent previousIntent = new Intent(getApplicationContext(), ForegroundService.class);
                previousIntent.setAction(Constants.ACTION.PREV_ACTION);
                PendingIntent ppreviousIntent = PendingIntent.getService(getApplicationContext(), 0,
                        previousIntent, 0);

                Intent playIntent = new Intent(getApplicationContext(), ForegroundService.class);
                playIntent.setAction(Constants.ACTION.PLAY_ACTION);
                PendingIntent pplayIntent = PendingIntent.getService(getApplicationContext(), 0,
                        playIntent, 0);

                Intent nextIntent = new Intent(getApplicationContext(), ForegroundService.class);
                nextIntent.setAction(Constants.ACTION.NEXT_ACTION);
                PendingIntent pnextIntent = PendingIntent.getService(getApplicationContext(), 0,
                        nextIntent, 0);

                Bitmap icon = BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher);
                Intent notificationIntent= new Intent(getApplicationContext(), SplashScreen.class);
                // The area is uppercased and trimmed, so " keyword " selects the keyword branch;
                // any value other than LANDING or KEYWORD opens SplashScreen and leaves
                // Catalog.searchQuery as it was.
                if (notificationArea.toUpperCase().trim().equals("LANDING")){
                    Catalog.searchQuery=null;

                }else if (notificationArea.toUpperCase().trim().equals("KEYWORD")){
                    Catalog.searchQuery=keyword;
                    notificationIntent = new Intent(getApplicationContext(), Catalog.class);
                    notificationIntent.putExtra("keyword", keyword);
                }
                // Request code 0 with FLAG_UPDATE_CURRENT makes every row update one shared
                // PendingIntent, so its extras hold the latest keyword.
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Notification builder = new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(textNotification)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setContentText(getResources().getString(R.string.app_name))
                        .build();

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                stopForeground(true);
                // The alarm is rearmed for every row; reusing an equal broadcast PendingIntent
                // makes AlarmManager replace the earlier alarm rather than add another.
                AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                // First fires about 15 minutes from now, then roughly every 30 minutes, and sends
                // the AlarmNotification broadcast (the PendingIntent AlarmNotification.setAlarm arms).
                alarmMgr.setInexactRepeating(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() +
                                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        AlarmManager.INTERVAL_HALF_HOUR, PendingIntent.getBroadcast(getApplicationContext(), 0,
                                new Intent(getApplicationContext(), AlarmNotification.class), 0));
                if (textNotification.equals(textNotificationOri) ){
                    return;
                }else{
                    // The fixed id 0 makes a newer notification replace one still showing; a null
                    // snapshot never equals the text, so the first run posts.
                    mNotificationManager.notify(0, builder);}

            }while(cur.moveToNext());
        }
    }

}
