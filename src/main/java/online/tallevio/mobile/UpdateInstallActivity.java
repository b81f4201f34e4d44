/*
 * Receives package-installer status intents for an app update and acts on each status. A
 * pending-user-action status opens the system's confirmation screen and closes this activity.
 * Success relaunches MainActivity. Any other status shows a toast with the installer's message, or
 * the numeric status when that message is blank, then relaunches MainActivity. Both onCreate and
 * onNewIntent pass their intent to handleStatus.
 */
package online.tallevio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public final class UpdateInstallActivity extends Activity {
    static final String ACTION_INSTALL_STATUS = BuildConfig.APPLICATION_ID + ".action.UPDATE_INSTALL_STATUS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleStatus(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent() in step with the callback being handled.
        setIntent(intent);
        handleStatus(intent);
    }

    private void handleStatus(Intent sourceIntent) {
        // Intents without the install-status action are ignored, and the activity closes at once.
        if (sourceIntent == null || !ACTION_INSTALL_STATUS.equals(sourceIntent.getAction())) {
            finish();
            return;
        }

        // A missing status extra counts as STATUS_FAILURE, so it ends in the error toast rather
        // than being taken as success.
        int status = sourceIntent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmationIntent = getConfirmationIntent(sourceIntent);
            if (confirmationIntent == null) {
                Toast.makeText(this, "Android ต้องการยืนยันการติดตั้ง แต่เปิดหน้าติดตั้งไม่ได้", Toast.LENGTH_LONG).show();
                reopenTalleVio();
                return;
            }

            try {
                startActivity(confirmationIntent);
            } catch (Exception e) {
                Toast.makeText(this, "เปิด Android Package Installer ไม่สำเร็จ", Toast.LENGTH_LONG).show();
                reopenTalleVio();
                return;
            }

            // Finishing here leaves the installer's confirmation screen in front of the user.
            finish();
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            reopenTalleVio();
            return;
        }

        String message = sourceIntent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (message == null || message.trim().isEmpty()) {
            message = "สถานะ " + status;
        }
        Toast.makeText(this, "อัปเดต TALLEVIO ไม่สำเร็จ: " + message, Toast.LENGTH_LONG).show();
        reopenTalleVio();
    }

    private Intent getConfirmationIntent(Intent sourceIntent) {
        // API 33 and later use the typed getParcelableExtra overload; older releases fall back to
        // the deprecated untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return sourceIntent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }

        @SuppressWarnings("deprecation")
        Intent confirmation = sourceIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        return confirmation;
    }

    private void reopenTalleVio() {
        try {
            Intent launchIntent = new Intent(this, MainActivity.class);
            // NEW_TASK lets this activity start MainActivity, and CLEAR_TOP removes activities
            // above an existing instance. A failed launch is ignored so that finish() still runs.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launchIntent);
        } catch (Exception ignored) {
        }
        finish();
    }
}
