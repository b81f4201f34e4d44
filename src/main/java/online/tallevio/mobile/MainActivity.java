/*
 * Hosts the start-up update check. onCreate shows the layout and hands an AppUpdater two
 * callbacks: one to finish the activity and one to hide the loading curtain. The curtain therefore
 * stays up until the updater lets the app continue.
 */
package online.tallevio.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public final class MainActivity extends Activity {
    /**
     * Set in onCreate and used by onResume and onDestroy, which Android calls only after onCreate.
     */
    private AppUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Once an update is committed the installer owns it; UpdateInstallActivity reopens this
        // activity when the installer reports its status.
        updater = new AppUpdater(this, this::finish);
        updater.checkForUpdateAtStartup(
                () -> findViewById(R.id.loadingCurtain).setVisibility(View.GONE)
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only on the return from the unknown-sources settings screen.
        updater.onResume();
    }

    @Override
    protected void onDestroy() {
        updater.shutdown();
        super.onDestroy();
    }
}
