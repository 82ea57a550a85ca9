package com.cyrarex.Buildium.testing;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

/**
 * Leaves a new default event bus after each test: the screens of a test are never destroyed and
 * would otherwise still answer the sync events of the next test in the same sandbox. (Not before
 * a test: the application, made before the rules run, already holds the bus of that test.)
 */
public class FreshEventBus extends ExternalResource {
    @Override
    protected void after() {
        try {
            Field field = EventBus.class.getDeclaredField("defaultInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
