/*
 * Checks the CommandQueue singleton's retry: one queued command always calls onFinished(id,
 * false), and a second succeeds. The run log must show the failing command executed five times
 * before the next one ran once.
 */
package com.torrorio.android.torrorio.ui.hud.dji.phantom3;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {

    @Test
    public void failingCommandRunsFiveTimesBeforeTheNextOneRuns() {
        // A CopyOnWriteArrayList lets the commands append while waitFor reads the list.
        final List<String> runs = new CopyOnWriteArrayList<>();
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(String id) {
                runs.add("failing");
                onFinished(id, false);
            }
        });
        CommandQueue.getInstance().add(new CommandQueue.Command() {
            @Override
            public void onExecute(String id) {
                runs.add("next");
                onFinished(id, true);
            }
        });

        waitFor("the next command", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return runs.contains("next");
            }
        });
        // The exact list also shows the failing command is not run again after the next one.
        assertEquals(Arrays.asList("failing", "failing", "failing", "failing", "failing", "next"), runs);
    }
}
