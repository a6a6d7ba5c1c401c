/*
 * Shows the splash screen and opens the home church once enough initialization signals have
 * arrived. initCounter counts three kinds of signal: a successful application initialization (read
 * from LibApplication's stored result or from its local broadcast), the end of a 250 ms splash
 * delay, and setChurch with a non-null church. The counter reaching getInitializationThreshold
 * exactly calls goHomeChurch, while a failed initialization shows the no-connectivity dialog
 * instead. Tapping the splash background skips the wait. onResume registers the receiver and
 * starts the delay while not initialized, and onPause cancels the delay and unregisters the
 * receiver.
 */
package com.vallenor.library;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vallenor.library.features.common.AbstractFragment;
import com.vallenor.library.model.Church;
import com.vallenor.library.util.DeviceUtil;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Launcher activity: waits for the application initialization and then goes to the home church.
 */
public class MainActivity<A extends LibApplication> extends LibAbstractActivity<A> implements View.OnClickListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "MainActivity";
    /**
     * The running splash delay; it is cleared in onPause and when the task finishes.
     */
    private GoHomeAfterDelayTask mDelayTask = null;
    // The splash delay counts once toward the threshold, however often the screen resumes.
    private boolean mDelayCounted = false;
    /**
     * Incremented once per signal; home opens only on the increment that equals the threshold, so
     * later increments do not open it again.
     */
    private final AtomicInteger initCounter = new AtomicInteger();

    protected static class GoHomeAfterDelayTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Held weakly so a pending sleep does not keep a closed activity in memory; disconnect
         * drops the reference entirely.
         */
        private WeakReference<MainActivity> activitityRef;

        private boolean mCancelled = false;

        GoHomeAfterDelayTask(MainActivity activity) {
            this.activitityRef = new WeakReference<>(activity);
        }

        void disconnect() {
            this.activitityRef = null;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // params[0] is the delay in milliseconds. cancel(true) interrupts the sleep,
            // isCancelled is then true and the result is 0.
            int delayMillis = params[0];
            if(DEBUG) Log.d(TAG, "AutoGoHomeAsyncTask with delay "+delayMillis);
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) { /* noop */ }
            if(isCancelled()){
                if(DEBUG) Log.d(TAG, "AutoGoHomeAsyncTask CANCELLED!");
                return 0;
            }else{
                if(DEBUG) Log.d(TAG, "AutoGoHomeAsyncTask ok!");
                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Copies the field before use because disconnect may null it; a null or no longer live
            // activity is left untouched.
            Reference<MainActivity> ref = activitityRef;
            MainActivity activity = ref!=null ? ref.get() : null;
            if(DEBUG) Log.d(TAG, "onPostExecute(Integer result)");
            if (AbstractFragment.isLiveActivity(activity)) {
                if(!mCancelled) {
                    // Marks the delay as counted so that later resumes neither start a new delay
                    // nor count it again.
                    activity.mDelayCounted = true;
                    activity.goHomeAfterInit();
                }
                setDelayTask(activity, null);
                if(DEBUG) Log.d(TAG, "onPostExecute(Integer result) going Home after delay");
            } else {
                if(DEBUG) Log.d(TAG, "onPostExecute(Integer result) GoHome activity is Dead!");
            }
        }

        @Override
        protected void onCancelled() {
            mCancelled = true;
            if(DEBUG) Log.d(TAG, "onCancelled()");
        }
    }

    static void setDelayTask(MainActivity activity, GoHomeAfterDelayTask delayTask) {
        activity.mDelayTask = delayTask;
    }

    static void dispatchAsyncInitResult(MainActivity activity, boolean result){
        if(DEBUG) Log.d(TAG, "dispatchAsyncInitResult(initializedOk="+result+")");
        activity.processAfterAsyncInit(result);
    }

    /**
     * On success this enables tap-to-skip and counts one signal; on failure it counts nothing and
     * shows the dialog.
     */
    private void processAfterAsyncInit(boolean success){
        if(DEBUG) Log.d(TAG, "processAfterAsyncInit(success=\""+success+"\")");
        if(success) {
            findViewById(R.id.splash_bg).setOnClickListener(this);
            goHomeAfterInit();
        } else {
            showNoConnectivityDialog();
        }
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if(DEBUG) Log.d(TAG, "BroadcastReceiver action-> "+action);
            if(LibApplication.BROADCAST_INITIALIZED_ACTION.equals(action)) {
                boolean success = extras.getBoolean(LibApplication.XTRA_INITIALIZED);
                MainActivity.dispatchAsyncInitResult(MainActivity.this, success);
            }
        }
    };

    protected int getInitializationThreshold(){
        // With 2, a successful init makes the counter 1 and the delay ending makes it 2, which
        // calls goHomeChurch; a later third increment does nothing because 3 no longer equals 2.
        return 2; // subclasses may override to wait for more initialization steps
    }

    protected void goHomeAfterInit(){
        if(initCounter.incrementAndGet() == getInitializationThreshold()){
            goHomeChurch();
        }
    }

    public boolean isInitialized(){
        return initCounter.get() >=getInitializationThreshold();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(View v) {
        if(DEBUG) Log.d(TAG, "OnClick(View v)");
        // Removes the listener first so a second tap cannot open home twice; cancelling the delay
        // stops it from counting afterwards.
        findViewById(R.id.splash_bg).setOnClickListener(null);
        if(mDelayTask!=null) mDelayTask.cancel(true);
        goHomeChurch();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        if(DEBUG) Log.d(TAG, "onCreate()");
        // When the launcher starts this activity in a task that already holds activities, it
        // finishes at once so the existing task shows instead of a second splash.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();

            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intentAction != null
                    && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        setNavVisibility(true);
        setContentView(R.layout.activity_main);
        // Without Play services an exit button appears, and the fatal-error dialog is shown only
        // when askGooglePlayServicesNotAvailable returns false.
        if (!DeviceUtil.isGooglePlayServicesAvailable(MainActivity.this)) {
            Button btn = findViewById(R.id.exit_button);
            btn.setVisibility(View.VISIBLE);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            if (!DeviceUtil.askGooglePlayServicesNotAvailable(this)) {
                showDialog(new MaterialAlertDialogBuilder(MainActivity.this)
                        .setTitle("Fatal error!")
                        .setMessage("This device doesn't support Google services required by the application to work!!")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
            }
        }
    }

    @Override
    protected void onPause() {
        if(DEBUG) Log.d(TAG, "onPause()");
        // Cancelling interrupts the sleep, and disconnecting stops a result that is already queued
        // from reaching this activity.
        if(mDelayTask!=null){
            mDelayTask.cancel(true);
            mDelayTask.disconnect();
        }
        mDelayTask = null;
        // Matches the registration in waitInitialization, so each resume registers the receiver
        // again.
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(DEBUG) Log.d(TAG, "onResume()");
        // Waits only while the counter is below the threshold.
        if(!isInitialized()){
            waitInitialization();
        }
    }

    @Override
    public void setChurch(Church church) {
        // A non-null church counts as one initialization signal.
        if(church!=null) {
            goHomeAfterInit();
        }
    }

    /**
     * Registers for the broadcast first and then reads the stored result, so a result that arrived
     * before registration is still processed.
     */
    protected void waitInitialization() {
        if(DEBUG) Log.d(TAG, "waitInitialization()");

        IntentFilter filter = new IntentFilter();
        filter.addAction(LibApplication.BROADCAST_INITIALIZED_ACTION);
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(mBroadcastReceiver, filter);

        if(mApplication.isAsyncInitializedSucessfully() != null) processAfterAsyncInit(mApplication.isAsyncInitializedSucessfully());

        // Starts the 250 ms delay only while it has not already counted toward the threshold.
        if (!mDelayCounted) {
            mDelayTask = new GoHomeAfterDelayTask(this);
            mDelayTask.execute(250);
        }
    }
}
