package com.quavarex.e_shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.daimajia.numberprogressbar.NumberProgressBar;

import java.util.concurrent.CountDownLatch;

/**
 * Launcher screen: stores the shop's config rows while the progress bar moves, then opens the
 * home screen once HttpRequest.getConfigSetup releases the gate.
 */
public class SplashScreen extends AppCompatActivity {
    public static String credentials_woo;
    public static String URL_get_config_setup;

    /**
     * Count-1 latch, replaced before each download, so the worker waits on this start's own gate.
     */
    static CountDownLatch startGate = new CountDownLatch(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        String consumerKey = getResources().getString(R.string.consumer_key);
        String consumerSecret = getResources().getString(R.string.consumer_secret);
        // "key:secret", the form that goes into the Basic Authorization header.
        credentials_woo = String.format("%s:%s", consumerKey, consumerSecret);
        URL_get_config_setup = getResources().getString(R.string.URL_woocommerce_secured) + "/api/configsetup/get_configsetup/";

        NumberProgressBar progressBar = (NumberProgressBar) findViewById(R.id.progressBar);
        startGate = new CountDownLatch(1);
        Thread t = new Thread() {
            public void run() {
                try {
                    startGate.await();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            startActivity(new Intent(SplashScreen.this, LandingPage.class));
                            finish();
                        }
                    });
                } catch (InterruptedException ignored) {
                }
            }
        };
        t.start();
        new HttpRequest().getConfigSetup(this, progressBar);
    }
}
