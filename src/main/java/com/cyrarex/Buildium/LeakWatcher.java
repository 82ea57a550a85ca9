package com.cyrarex.Buildium;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Keeps a weak reference to each object that should soon be garbage (a destroyed fragment) and
// logs how many of the ones handed in earlier are still reachable.
public class LeakWatcher {
    public static final String TAG = LeakWatcher.class.getSimpleName();

    private final List<WeakReference<Object>> watched = new ArrayList<>();

    public synchronized void watch(Object object) {
        int retained = 0;
        Iterator<WeakReference<Object>> iterator = watched.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            } else {
                retained++;
            }
        }
        watched.add(new WeakReference<Object>(object));
        Log.d(TAG, String.format("watching %s, %d watched earlier still reachable", object, retained));
    }
}
