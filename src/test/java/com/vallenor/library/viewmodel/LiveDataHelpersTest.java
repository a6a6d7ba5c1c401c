/*
 * Tests two LiveData helpers on Robolectric's paused main looper: DebouncedLiveData, which should
 * emit only the last value of a burst once its delay has passed quietly, and DistinctLiveData,
 * which drops a value equal to the one before by its own equals. Each test observes forever, sets
 * the source, advances the looper and compares every value seen.
 */
package com.vallenor.library.viewmodel;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // plain LiveData helpers: no app start needed
public class LiveDataHelpersTest {

    @Test
    public void debouncedLiveDataEmitsOnceAfterTheBurstSettles() {
        MutableLiveData<String> source = new MutableLiveData<>();
        DebouncedLiveData<String> debounced = new DebouncedLiveData<>(source, 400);
        List<String> seen = new ArrayList<>();
        debounced.observeForever(seen::add);

        // Values are set at 0, 200 and 400 ms, each inside the 400 ms delay of the one before, so
        // "c" and "ch" must never come through.
        source.setValue("c");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        source.setValue("ch");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        source.setValue("church");
        // At 799 ms, "church" has waited 399 ms, one short of the delay, so nothing is emitted
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertEquals(List.of(), seen);

        // Two more ms pass the 400 ms mark after "church", so it is emitted, alone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        assertEquals(List.of("church"), seen);
    }

    @Test
    public void distinctLiveDataDropsRepeatsByItsEquality() {
        MutableLiveData<String> source = new MutableLiveData<>();
        LiveData<String> distinct = new DistinctLiveData<String>() {
            @Override
            protected LiveData<String> load() {
                return source;
            }

            @Override
            protected boolean equals(String newObj, String lastObj) {
                return Objects.equals(newObj, lastObj);
            }
        }.asLiveData();
        List<String> seen = new ArrayList<>();
        distinct.observeForever(seen::add);

        // Traced: null, null gives one null; "a", "a" gives one "a"; "b"; then null, null gives
        // one null.
        for (String value : new String[]{null, null, "a", "a", "b", null, null}) {
            source.setValue(value);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the first value always passes, null included; a null after a value always passes
        assertEquals(Arrays.asList(null, "a", "b", null), seen);
    }
}
