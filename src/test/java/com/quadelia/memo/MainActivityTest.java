/*
 * Starts the activity without a rule and checks that StudyStore and LocalKeys each answer a call.
 * It then stops the activity and reads the private worker field by reflection to check that
 * destroying the activity shut down the LocalKeys executor.
 */
package com.quadelia.memo;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsBothPluginsAndDestroyReachesThem() throws Exception {
        Console console = new Console();
        MainActivity activity = console.start();
        assertTrue(console.line("StudyStore.read {\"name\":\"ana\"}").startsWith("resolve"));
        assertTrue(console.line("LocalKeys.session {\"name\":\"ana\",\"token\":\"x\"}").startsWith("reject"));

        Object keys = activity.getBridge().getPlugin("LocalKeys").getInstance();
        Field worker = LocalKeysPlugin.class.getDeclaredField("worker");
        worker.setAccessible(true);
        console.stop();
        assertTrue(((ExecutorService) worker.get(keys)).isShutdown());
    }
}
