/*
 * Checks how UpdateInstallActivity answers installer status intents, each built by status and
 * delivered through handle. A pending-user-action status starts the installer's confirmation
 * intent when one is attached. Failures toast the installer's message or else the status code.
 * These outcomes reopen MainActivity and finish, except a started confirmation, which only
 * finishes; any other action only finishes.
 */
package online.tallevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallActivityTest {

    private static Intent status(int status) {
        return new Intent(UpdateInstallActivity.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    private static UpdateInstallActivity handle(Intent intent) {
        // Only create runs, so everything asserted happens while the activity handles its intent
        // in onCreate.
        return Robolectric.buildActivity(UpdateInstallActivity.class, intent).create().get();
    }

    private static void assertReopensMainActivity(UpdateInstallActivity activity) {
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pendingUserActionStartsTheInstallersConfirmation() {
        // Any intent can serve as the confirmation; ACTION_SETTINGS just makes it recognisable
        // once started.
        Intent confirmation = new Intent(Settings.ACTION_SETTINGS);
        UpdateInstallActivity activity = handle(status(PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());

        // Without EXTRA_INTENT there is nothing to start, so it toasts and returns to
        // MainActivity.
        activity = handle(status(PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals("Android ต้องการยืนยันการติดตั้ง แต่เปิดหน้าติดตั้งไม่ได้", ShadowToast.getTextOfLatestToast());
        assertReopensMainActivity(activity);
    }

    @Test
    public void failureToastsTheInstallersMessageOrTheStatusCode() {
        UpdateInstallActivity activity = handle(status(PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures do not match"));
        assertEquals("อัปเดต TALLEVIO ไม่สำเร็จ: signatures do not match", ShadowToast.getTextOfLatestToast());
        assertReopensMainActivity(activity);

        // A message of one space falls back to the status code, so a blank message counts as
        // absent.
        activity = handle(status(PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, " "));
        assertEquals("อัปเดต TALLEVIO ไม่สำเร็จ: สถานะ " + PackageInstaller.STATUS_FAILURE_CONFLICT,
                ShadowToast.getTextOfLatestToast());
        assertReopensMainActivity(activity);
    }

    @Test
    public void anotherActionOnlyFinishes() {
        UpdateInstallActivity activity = handle(new Intent(Intent.ACTION_VIEW));
        // Nothing is started for an action other than the install status.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
