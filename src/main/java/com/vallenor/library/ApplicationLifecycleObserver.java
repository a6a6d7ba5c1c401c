package com.vallenor.library;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Observes the process lifecycle ({@code ProcessLifecycleOwner}) and tells whether the app is in
 * the foreground: true once any activity is started, false after the last one is stopped.
 */
public class ApplicationLifecycleObserver implements DefaultLifecycleObserver {
    private static final String TAG = ApplicationLifecycleObserver.class.getSimpleName();

    private final LibApplication application;
    private final MutableLiveData<Boolean> foreground = new MutableLiveData<>(false);

    public ApplicationLifecycleObserver(@NonNull LibApplication application) {
        this.application = application;
    }

    @NonNull
    public LiveData<Boolean> getForeground() {
        return foreground;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        foreground.setValue(true);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        foreground.setValue(false);
    }
}
