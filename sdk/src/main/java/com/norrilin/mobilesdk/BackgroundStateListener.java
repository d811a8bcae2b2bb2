/*
 * Tracks whether the app is in the background through a delayed flag. startTimer schedules a
 * one-shot task that sets inBackground to true after 1.5 seconds. stopTimer cancels any pending
 * task and sets the flag to false at once.
 */
package com.norrilin.mobilesdk;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundStateListener {
    /**
     * Volatile so a write from the timer thread is seen by other threads; it starts true until
     * stopTimer first runs.
     */
    public volatile boolean inBackground = true;
    private final long delayMillis = 1500; //If app in background for 1.5s then goes into background mode.
    private static BackgroundStateListener instance = null;
    private Timer timer;
    private TimerTask timerTask;

    private BackgroundStateListener() {

    }

    public static BackgroundStateListener getInstance() {
        if(instance == null){
            instance = new BackgroundStateListener();
        }
        return instance;
    }


    public void startTimer(){
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                inBackground = true;
            }
        };
        timer.schedule(timerTask, delayMillis);
    }

    public void stopTimer(){
        if(timerTask != null){
            timerTask.cancel();
        }
        if(timer != null){
            timer.cancel();
        }
        inBackground = false;
    }
}
