/*
 * Republishes a source LiveData only after it has stopped changing for the given number of
 * milliseconds, posting the source's value at that moment.
 */
package com.vallenor.library.viewmodel;

import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

public class DebouncedLiveData<T> extends MediatorLiveData<T> {
    private LiveData<T> mSource;
    private int mDuration;
    private Runnable debounceRunnable = new Runnable() {
        @Override
        public void run() {
            postValue(mSource.getValue());
        }
    };

    private Handler handler = new Handler();

    public DebouncedLiveData(LiveData<T> source, int duration) {
        mSource = source;
        mDuration = duration;
        addSource(source, new Observer<T>() {
            @Override
            public void onChanged(T t) {
                handler.removeCallbacks(debounceRunnable);
                // Each change cancels the pending post and reschedules it. With a duration of 300
                // and changes at 0 and 200 ms, a single value is posted at 500 ms.
                handler.postDelayed(debounceRunnable, mDuration);
            };
        });
    }
}
