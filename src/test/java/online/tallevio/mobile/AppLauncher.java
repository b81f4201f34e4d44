/*
 * Runs MainActivity under Robolectric against UpdateHost and reports the outcome without asserting
 * one.
 */
package online.tallevio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import updatehost.UpdateHost;

/**
 * Starts the app here: Robolectric launches MainActivity while the update host stand-in serves the
 * folder named by -Dupdate.host.dir (stubs/update-host when unset), then prints where the
 * start-up update check led. Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        File folder = new File(System.getProperty("update.host.dir", "stubs/update-host"));
        // Try-with-resources closes the host even when the wait fails, which clears the proxy
        // properties it set.
        try (UpdateHost host = new UpdateHost(folder)) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits for the first of the three ends the start-up check can reach: the activity
            // finishing, another activity started, or the curtain hidden. await fails the run if
            // none comes within about six seconds.
            MainActivityTest.await(() -> activity.isFinishing()
                    || shadowOf(activity).peekNextStartedActivity() != null
                    || MainActivityTest.curtainHidden(activity));

            // peekNextStartedActivity leaves the intent queued, so the wait above and this line
            // see the same intent.
            Intent started = shadowOf(activity).peekNextStartedActivity();
            // Finishing is tested first, so a run that both started an activity and finished
            // reports as handed to the installer.
            System.out.println(activity.isFinishing() ? "MainActivity finished: update handed to the installer"
                    : started != null ? "MainActivity opened " + started
                    : "MainActivity continued into the app");
            System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
            // Prints each message logged under the updater's tag with its throwable, which prints
            // as null when none was logged.
            ShadowLog.getLogsForTag("TALLEVIO-UPDATE").forEach(log -> System.out.println(log.msg + ": " + log.throwable));
        }
    }
}
