/*
 * Drives MainActivity through its start-up update check under Robolectric. UpdateHost serves a
 * temporary folder into which each test writes update.json and, where needed, the APK. Each test
 * builds the activity, then polls with await until its expected end shows: the curtain hidden, the
 * activity finishing after committing an installer session, or the unknown-sources settings screen
 * started. Assertions then check toasts, the updater's log tag, installer sessions and the updates
 * cache folder. await and curtainHidden are package-visible so AppLauncher can reuse them.
 */
package online.tallevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import updatehost.UpdateHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Started by the first serve call and closed after each test, so every test gets its own
     * server.
     */
    private UpdateHost host;

    @After
    public void stopHost() throws Exception {
        if (host != null) host.close();
    }

    private void serve(String updateJson) throws Exception {
        // Lands at URL path /mobile-updates/update.json, because the host maps request paths onto
        // this folder.
        File manifest = new File(folder.getRoot(), "mobile-updates/update.json");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), updateJson.getBytes(StandardCharsets.UTF_8));
        // The host reads each file per request, so one host serves every rewrite of the folder.
        if (host == null) host = new UpdateHost(folder.getRoot());
    }

    /** Serves the newer build of the app that the build makes, with update.json naming it. */
    private void serveNewerApk(int versionCode, String sha256) throws Exception {
        // Reads the APK that the Maven build leaves in target, so these tests need a packaged
        // build first. The versionCode case in dropsADownloadThatFailsItsChecks shows this APK's
        // own versionCode is 16, whatever update.json claims.
        byte[] apk = Files.readAllBytes(Paths.get("target/tallevio-mobile-16.apk"));
        if (sha256 == null) {
            // With no digest given, uses the APK's real SHA-256. BigInteger(1, …) reads the bytes
            // as unsigned and %064x pads to 64 hex digits, so a digest starting with zero bytes
            // keeps its leading zeros.
            sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        }
        serve("{\"version_code\": " + versionCode + ", \"version_name\": \"1.0.15\", "
                + "\"apk_url\": \"https://app-updates.example/mobile-updates/tallevio-mobile-16.apk\", "
                + "\"sha256\": \"" + sha256 + "\"}");
        // Written under the same folder and name as apk_url's path, so the download request finds
        // it.
        Files.write(folder.getRoot().toPath().resolve("mobile-updates/tallevio-mobile-16.apk"), apk);
    }

    private static void allowInstalls(boolean allowed) {
        // Sets what canRequestPackageInstalls returns, which decides whether the updater downloads
        // at once or first opens the unknown-sources settings.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    private static PackageInstaller installer() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times with 20 ms sleeps, about six seconds. Each round idles the main
        // looper so callbacks posted from background work run, and the sleep gives those threads
        // time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition met on the last round passes and a
        // timeout fails here.
        assertTrue(done.getAsBoolean());
    }

    static boolean curtainHidden(MainActivity activity) {
        return activity.findViewById(R.id.loadingCurtain).getVisibility() == View.GONE;
    }

    @Test
    public void startsIntoAppWhenHostOffersNoNewerVersion() throws Exception {
        // A manifest offering version_code 15 and no apk_url must leave the app starting normally.
        serve("{\"version_code\": 15, \"version_name\": \"1.0.14\"}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        await(() -> curtainHidden(activity));
        // Nothing logged under the updater's tag, and no installer session opened.
        assertTrue(ShadowLog.getLogsForTag("TALLEVIO-UPDATE").isEmpty());
        assertEquals(0, installer().getAllSessions().size());
    }

    @Test
    public void downloadsChecksAndCommitsTheUpdateThenReopensOnceInstalled() throws Exception {
        serveNewerApk(16, null);
        allowInstalls(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // isFinishing turns true through the finish callback that MainActivity hands the updater.
        await(activity::isFinishing);
        assertEquals(1, installer().getAllSessions().size());

        // Robolectric's installer reports the committed session at once, without status extras;
        // the status is added here as the real installer fills it in.
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UpdateInstallActivity.ACTION_INSTALL_STATUS, status.getAction());
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        UpdateInstallActivity statusActivity =
                Robolectric.buildActivity(UpdateInstallActivity.class, status).create().get();
        // On success the status activity reopens MainActivity and toasts the installing message.
        assertEquals(MainActivity.class.getName(),
                shadowOf(statusActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("กำลังติดตั้งอัปเดต TALLEVIO…", ShadowToast.getTextOfLatestToast());
    }

    private ActivityController<MainActivity> launchUntilPermissionAsked() throws Exception {
        serveNewerApk(16, null);
        allowInstalls(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With installs disallowed, the first activity the updater starts is the settings screen
        // for this package.
        await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:online.tallevio.mobile", settings.getDataString());
        return controller;
    }

    @Test
    public void downloadsOnceInstallPermissionIsGrantedInSettings() throws Exception {
        ActivityController<MainActivity> controller = launchUntilPermissionAsked();
        allowInstalls(true);
        // Pausing then resuming imitates the return from settings; it reaches updater.onResume,
        // which now finds installs allowed and downloads.
        controller.pause().resume();

        await(controller.get()::isFinishing);
        assertEquals(1, installer().getAllSessions().size());
    }

    @Test
    public void continuesIntoAppWhenInstallPermissionIsStillMissing() throws Exception {
        ActivityController<MainActivity> controller = launchUntilPermissionAsked();
        // Resumes without granting, so the check gives up: the curtain hides and a toast says the
        // permission is still missing.
        controller.pause().resume();

        await(() -> curtainHidden(controller.get()));
        assertEquals("ยังไม่ได้อนุญาตให้ TALLEVIO ติดตั้งอัปเดต", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesAnUntrustedManifestBeforeAnyDownload() throws Exception {
        allowInstalls(true);
        String sha = "a".repeat(64);
        // Each manifest breaks one rule on apk_url or sha256: plain http, another host, a query
        // string, or a digest that is not 64 hex digits. No APK is ever written for these.
        String[][] cases = {
                {"http://app-updates.example/mobile-updates/app.apk", sha},
                {"https://downloads.example/mobile-updates/app.apk", sha},
                {"https://app-updates.example/mobile-updates/app.apk?x=1", sha},
                {"https://app-updates.example/mobile-updates/app.apk", "abc123"},
        };
        for (String[] update : cases) {
            serve("{\"version_code\": 16, \"apk_url\": \"" + update[0] + "\", \"sha256\": \"" + update[1] + "\"}");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            await(() -> curtainHidden(activity));
            // No toast at all tells these refusals apart from the download failures below, which
            // do toast; the URL names the failing case.
            assertNull(update[0], ShadowToast.getLatestToast());
        }
    }

    @Test
    public void dropsADownloadThatFailsItsChecks() throws Exception {
        allowInstalls(true);
        // The first case names a digest other than the APK's; the second gives the real digest but
        // claims versionCode 17 for an APK that is 16.
        Object[][] cases = {
                {16, "0".repeat(64), "ติดตั้งอัปเดตไม่ได้: SHA-256 ไม่ตรง ไฟล์อัปเดตถูกยกเลิก"},
                {17, null, "ติดตั้งอัปเดตไม่ได้: VersionCode ใน APK ไม่ตรงกับ manifest"},
        };
        for (Object[] update : cases) {
            serveNewerApk((Integer) update[0], (String) update[1]);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            await(() -> curtainHidden(activity));
            assertEquals(update[2], ShadowToast.getTextOfLatestToast());
            // A failed check must leave the updates cache folder existing and empty; list() on a
            // missing folder returns null and would throw here.
            assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
            assertEquals(0, installer().getAllSessions().size());
        }
    }
}
