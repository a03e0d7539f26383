/*
 * Starts the launcher activity as a launcher tap would, after idling the main looper so the saved
 * token is in place, and prints each VIEW URL it asked to open.
 */
package com.obridor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Not a test: starts the app as the launcher does and prints the URL that the browser is asked to open. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Every started activity is drained and only VIEW intents are printed, so any other
        // activity started alongside is skipped.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) System.out.println(started.getDataString());
        }
    }
}
