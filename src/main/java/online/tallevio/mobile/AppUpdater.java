/*
 * Runs a self-update at app startup. A background check fetches a JSON manifest and compares its
 * version_code with the installed one. It then either releases the caller's startup callback or
 * starts the install flow on the UI thread. That flow asks for the unknown-sources permission on
 * API 26+ when it is missing, and resumes from onResume once the user returns. A background task
 * then downloads the APK into the cache, checks its SHA-256, package name and version code, and
 * streams it into a PackageInstaller session. The failure paths each end in continueIntoApp, which
 * runs the startup callback at most once.
 */
package online.tallevio.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Tied to one Activity. Callers start it with checkForUpdateAtStartup, forward the Activity's
 * onResume to it, and call shutdown when finished.
 */
final class AppUpdater {

    private static final String UPDATE_MANIFEST_URL =
            "https://app-updates.example/mobile-updates/update.json";

    private static final String TRUSTED_HOST = "app-updates.example";
    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes. This bounds both the declared Content-Length and the
     * bytes actually read.
     */
    private static final long MAX_APK_BYTES = 250L * 1024L * 1024L;

    private final Activity activity;
    private final Runnable onInstallCommitted;
    /**
     * One worker thread, so the manifest check and a later download run one after another, never
     * in parallel.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * These two are volatile because the worker thread writes them and the UI thread reads them.
     */
    private volatile Runnable continueStartup;
    private volatile JSONObject pendingUpdate;

    /**
     * Once true, the startup callback has run, and any later check request is ignored.
     */
    private boolean startupResolved = false;
    private boolean checkInProgress = false;
    private boolean waitingInstallPermission = false;
    private boolean updateInProgress = false;
    private boolean downloadStarted = false;

    AppUpdater(Activity activity, Runnable onInstallCommitted) {
        this.activity = activity;
        this.onInstallCommitted = onInstallCommitted;
    }

    /**
     * Returns at once and does the work on the io thread. A repeat call is ignored while a check
     * or update is running, or after startup has been resolved. onNoUpdate runs on the UI thread
     * when no newer version exists, when the check fails, or when a started update later fails.
     */
    void checkForUpdateAtStartup(Runnable onNoUpdate) {
        if (checkInProgress || updateInProgress || startupResolved) return;

        continueStartup = onNoUpdate;
        checkInProgress = true;

        io.execute(() -> {
            try {
                JSONObject manifest = fetchManifest();
                int remoteVersionCode = manifest.optInt("version_code", 0);
                String remoteVersionName = manifest.optString("version_name", "").trim();
                int installedVersionCode = installedVersionCode();

                // Example: a remote code of 42 against installed 41 starts an update. A remote
                // code of 41 against 41 goes straight into the app.
                if (remoteVersionCode > installedVersionCode) {
                    String apkUrl = manifest.optString("apk_url", "").trim();
                    String expectedSha = manifest.optString("sha256", "")
                            .trim()
                            .toLowerCase(Locale.US);

                    // Throws on a malformed hash or a disallowed URL, which lands in the catch
                    // below. A rejected manifest therefore never becomes pendingUpdate.
                    validateUpdate(
                            apkUrl,
                            expectedSha,
                            remoteVersionCode,
                            installedVersionCode
                    );

                    pendingUpdate = manifest;
                    updateInProgress = true;

                    toast(
                            "พบ TALLEVIO "
                                    + (remoteVersionName.isEmpty()
                                    ? String.valueOf(remoteVersionCode)
                                    : remoteVersionName)
                                    + " กำลังอัปเดต…"
                    );

                    // The install flow may start a settings activity, so it runs on the UI thread.
                    // The return skips continueIntoApp, so startup stays on hold while the update
                    // proceeds.
                    activity.runOnUiThread(this::beginInstallFlow);
                    return;
                }

                continueIntoApp();

            } catch (Exception error) {
                Log.w(
                        "TALLEVIO-UPDATE",
                        "Startup update check failed; continuing into app",
                        error
                );
                continueIntoApp();
            } finally {
                // Cleared after the outcome is decided, so a later call can start a new check only
                // if startup was not resolved.
                checkInProgress = false;
            }
        });
    }

    /**
     * Acts only when the user comes back from the unknown-sources settings screen. If permission
     * was granted, the download begins. Otherwise the update is dropped and startup continues.
     */
    void onResume() {
        if (!waitingInstallPermission || pendingUpdate == null || Build.VERSION.SDK_INT < 26) return;

        if (activity.getPackageManager().canRequestPackageInstalls()) {

            waitingInstallPermission = false;
            beginDownload();

        } else {
            waitingInstallPermission = false;
            updateInProgress = false;
            downloadStarted = false;
            toast("ยังไม่ได้อนุญาตให้ TALLEVIO ติดตั้งอัปเดต");
            continueIntoApp();
        }
    }

    /**
     * Interrupts the worker and discards queued tasks. A retry sleep in fetchManifest then stops
     * with InterruptedException.
     */
    void shutdown() {
        io.shutdownNow();
    }

    /**
     * The volatile field is read once into a local. A null callback means nothing is run and
     * startupResolved stays false.
     */
    private void continueIntoApp() {
        Runnable action = continueStartup;

        if (!startupResolved && action != null) {
            startupResolved = true;
            activity.runOnUiThread(action);
        }
    }

    private static final int MANIFEST_MAX_BYTES = 1024 * 1024;
    /**
     * Three attempts in total. The waits between them are 250 ms and then 500 ms (250 * attempt),
     * with no wait after the last attempt.
     */
    private static final int MANIFEST_ATTEMPTS = 3;

    private JSONObject fetchManifest() throws Exception {
        Exception lastError = null;
        for (int attempt = 1; attempt <= MANIFEST_ATTEMPTS; attempt++) {
            try {
                return fetchManifestOnce();
            } catch (Exception error) {
                lastError = error;
                if (attempt < MANIFEST_ATTEMPTS) {
                    // Restores the interrupt flag and rethrows, so shutdown ends the retries
                    // early. The caller's catch then continues into the app.
                    try { Thread.sleep(250L * attempt); } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw ex;
                    }
                }
            }
        }
        // lastError is always set once the loop has run at least once. The generic exception
        // covers only a zero-attempt setting.
        throw lastError != null ? lastError : new Exception("Update manifest unavailable");
    }

    private JSONObject fetchManifestOnce() throws Exception {
        // A timestamp query parameter, together with the no-cache headers below, keeps
        // intermediate caches from serving an old manifest.
        URL url = new URL(UPDATE_MANIFEST_URL + "?_=" + System.currentTimeMillis());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        // Identity encoding means the bytes read are the raw JSON, with no decompression step.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache, no-store");
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("User-Agent", "Tallevio-Mobile/" + installedVersionName());

        int code = connection.getResponseCode();
        // For non-2xx responses the error stream is read, so the body is drained before the
        // connection is closed. Either stream may be null.
        InputStream rawStream = code >= 200 && code < 300
                ? connection.getInputStream()
                : connection.getErrorStream();

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Exception readFailure = null;

        if (rawStream != null) {
            try (InputStream input = rawStream) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    body.write(buffer, 0, read);
                    // The size check runs after each write, so at most 1,048,576 bytes plus one 8
                    // KiB buffer are held before the manifest is rejected.
                    if (body.size() > MANIFEST_MAX_BYTES) {
                        throw new IOException("Update manifest too large");
                    }
                }
            } catch (Exception error) {
                // A read failure is held back so the HTTP status is judged first. Any partial body
                // read so far can still be parsed.
                readFailure = error;
            }
        }
        connection.disconnect();

        if (code < 200 || code >= 300) {
            throw new Exception("Server HTTP " + code);
        }

        String json = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
        // With an empty body, the earlier read failure is reported if there was one, since it is
        // the more specific cause.
        if (json.isEmpty()) {
            if (readFailure != null) throw readFailure;
            throw new Exception("Update manifest ว่างเปล่า");
        }

        try {
            JSONObject manifest = new JSONObject(json);
            // A missing, zero or negative version_code is rejected here, so callers always compare
            // against a positive value.
            if (manifest.optInt("version_code", 0) <= 0) {
                throw new Exception("Update manifest ไม่ถูกต้อง");
            }
            return manifest;
        } catch (Exception parseError) {
            // A parse error that followed a read failure carries that failure as a suppressed
            // exception.
            if (readFailure != null) parseError.addSuppressed(readFailure);
            throw parseError;
        }
    }

    /**
     * Throws with a message for the first rule the manifest breaks. Returning normally means the
     * update may proceed.
     */
    private void validateUpdate(
            String apkUrl,
            String expectedSha,
            int remoteVersionCode,
            int installedVersionCode
    ) throws Exception {
        if (remoteVersionCode <= installedVersionCode) {
            throw new Exception("VersionCode ไม่ใหม่กว่า App ปัจจุบัน");
        }
        // The hash must be exactly 64 lowercase hex characters. Callers lowercase it first, so an
        // uppercase hash in the manifest still passes.
        if (!expectedSha.matches("^[0-9a-f]{64}$")) {
            throw new Exception("SHA-256 ของไฟล์อัปเดตไม่ถูกต้อง");
        }

        Uri apkUri = Uri.parse(apkUrl);
        // Only https on exactly TRUSTED_HOST passes. Subdomains and other schemes do not match.
        if (!"https".equalsIgnoreCase(apkUri.getScheme())
                || apkUri.getHost() == null
                || !TRUSTED_HOST.equalsIgnoreCase(apkUri.getHost())) {
            throw new Exception("Update URL ไม่ใช่ Host ของ TALLEVIO");
        }
        // The check covers the whole URL string. A URL such as ".../app.apk?x=1" is therefore
        // rejected because it does not end in ".apk".
        if (!apkUrl.toLowerCase(Locale.US).endsWith(".apk")) {
            throw new Exception("Update URL ไม่ใช่ APK");
        }
    }

    /**
     * Runs on the UI thread. Below API 26 there is no per-app install permission, so the download
     * starts directly.
     */
    private void beginInstallFlow() {
        if (pendingUpdate == null) return;

        if (Build.VERSION.SDK_INT >= 26
                && !activity.getPackageManager().canRequestPackageInstalls()) {

            // Set before the settings screen opens, so that onResume on return knows to check the
            // permission.
            waitingInstallPermission = true;
            toast("อนุญาต TALLEVIO ให้ติดตั้งอัปเดตอัตโนมัติหนึ่งครั้ง");

            try {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())
                );
                activity.startActivity(intent);
            } catch (Exception error) {
                waitingInstallPermission = false;
                updateInProgress = false;
                downloadStarted = false;
                toast("เปิดหน้าสิทธิ์ติดตั้งไม่ได้");
                continueIntoApp();
            }
        } else {
            beginDownload();
        }
    }

    /**
     * downloadStarted stops a second download if this is reached twice, for example from both
     * beginInstallFlow and onResume. The work itself is queued on the io thread.
     */
    private void beginDownload() {
        JSONObject update = pendingUpdate;
        if (update == null || downloadStarted) return;

        downloadStarted = true;
        io.execute(() -> downloadVerifyAndInstall(update));
    }

    private void downloadVerifyAndInstall(JSONObject update) {
        File apkFile = null;

        try {
            String apkUrl = update.getString("apk_url");
            // The version string is made safe for a file name. Example: "2.1 beta/3" becomes
            // "2.1_beta_3". The version_code fallback is used only when version_name is absent.
            String version = update.optString(
                    "version_name",
                    String.valueOf(update.optInt("version_code", 0))
            ).replaceAll("[^0-9A-Za-z._-]", "_");
            String expectedSha = update.optString("sha256", "")
                    .trim()
                    .toLowerCase(Locale.US);

            toast("กำลังดาวน์โหลด TALLEVIO " + version + "…");
            apkFile = downloadToPrivateTemp(apkUrl, version);

            // The hash is computed over the finished file on disk, after the rename, so it covers
            // exactly what will be installed.
            String actualSha = sha256(apkFile);
            if (!expectedSha.equals(actualSha)) {
                throw new Exception("SHA-256 ไม่ตรง ไฟล์อัปเดตถูกยกเลิก");
            }

            validateDownloadedApk(
                    apkFile,
                    update.optInt("version_code", 0)
            );

            installWithPackageInstaller(apkFile);

        } catch (Exception error) {
            updateInProgress = false;
            downloadStarted = false;
            deleteQuietly(apkFile);
            toast("ติดตั้งอัปเดตไม่ได้: " + safeMessage(error));
            continueIntoApp();
        }
    }

    private File downloadToPrivateTemp(
            String apkUrl,
            String version
    ) throws Exception {
        return downloadToPrivateTemp(apkUrl, version, 0);
    }

    /**
     * redirectCount counts the hops already taken. Redirects from calls with counts 0, 1 and 2 are
     * followed. A redirect from count 3 leads to a call with count 4, which throws, so at most
     * three redirects are followed.
     */
    private File downloadToPrivateTemp(
            String apkUrl,
            String version,
            int redirectCount
    ) throws Exception {
        if (redirectCount > 3) {
            throw new Exception("Update redirect มากเกินไป");
        }

        File updateDir = new File(activity.getCacheDir(), "updates");
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            throw new Exception("สร้างพื้นที่ชั่วคราวสำหรับอัปเดตไม่ได้");
        }

        // Empties the whole updates folder on each call, redirects included, so only the current
        // download's files remain.
        cleanupOldUpdateFiles(updateDir);

        // Bytes go to the ".part" file and are renamed only after a full write. A file with the
        // final name therefore never holds a partial download.
        File partial = new File(updateDir, "TALLEVIO_MOBILE_" + version + ".apk.part");
        File target = new File(updateDir, "TALLEVIO_MOBILE_" + version + ".apk");
        deleteQuietly(partial);
        deleteQuietly(target);

        HttpURLConnection connection = null;

        try {
            URL url = new URL(apkUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty(
                    "User-Agent",
                    "Tallevio-Mobile/" + installedVersionName()
            );

            int code = connection.getResponseCode();

            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("Location");
                // The connection is set to null so the finally block does not disconnect it a
                // second time.
                connection.disconnect();
                connection = null;

                if (location == null || location.trim().isEmpty()) {
                    throw new Exception("Update redirect ไม่ถูกต้อง");
                }

                // Redirects are followed manually so the target host can be checked.
                URL redirectUrl = new URL(url, location);
                // A relative Location header is resolved against the current URL before its scheme
                // and host are checked.
                Uri redirectUri = Uri.parse(redirectUrl.toString());
                if (!"https".equalsIgnoreCase(redirectUri.getScheme())
                        || redirectUri.getHost() == null
                        || !TRUSTED_HOST.equalsIgnoreCase(redirectUri.getHost())) {
                    throw new Exception("Update redirect ออกจาก Host ของ TALLEVIO");
                }

                return downloadToPrivateTemp(
                        redirectUrl.toString(),
                        version,
                        redirectCount + 1
                );
            }

            if (code < 200 || code >= 300) {
                throw new Exception("ดาวน์โหลด HTTP " + code);
            }

            // The length is -1 when the server sends none, which passes this check. The read loop
            // below still enforces the limit.
            long declaredSize = Build.VERSION.SDK_INT >= 24
                    ? connection.getContentLengthLong()
                    : connection.getContentLength();

            if (declaredSize > MAX_APK_BYTES) {
                throw new Exception("ไฟล์อัปเดตมีขนาดผิดปกติ");
            }

            try (
                    InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(partial, false)
            ) {
                byte[] buffer = new byte[64 * 1024];
                long downloaded = 0;
                int read;

                while ((read = input.read(buffer)) > 0) {
                    downloaded += read;
                    // The limit is checked before each write, so no more than MAX_APK_BYTES ever
                    // reach the disk.
                    if (downloaded > MAX_APK_BYTES) {
                        throw new Exception("ไฟล์อัปเดตมีขนาดผิดปกติ");
                    }
                    output.write(buffer, 0, read);
                }

                output.flush();
                // Forces the data to storage before the rename and the hashing read it back.
                output.getFD().sync();
            }

            if (!partial.isFile() || partial.length() <= 0) {
                deleteQuietly(partial);
                throw new Exception("ไฟล์อัปเดตว่างเปล่า");
            }

            if (!partial.renameTo(target)) {
                deleteQuietly(partial);
                throw new Exception("เตรียมไฟล์อัปเดตไม่สำเร็จ");
            }

            return target;

        } finally {
            // Disconnects on both success and failure. The redirect path has already nulled the
            // connection.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads the archive's package info without installing it. A null result means the file is not
     * a readable APK.
     */
    private void validateDownloadedApk(
            File apkFile,
            int expectedVersionCode
    ) throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(
                apkFile.getAbsolutePath(),
                0
        );

        if (info == null || info.packageName == null) {
            throw new Exception("APK อัปเดตอ่านข้อมูลไม่ได้");
        }

        if (!activity.getPackageName().equals(info.packageName)) {
            throw new Exception("APK อัปเดตเป็นคนละ Package");
        }

        long downloadedVersionCode = Build.VERSION.SDK_INT >= 28
                ? info.getLongVersionCode()
                : info.versionCode;

        // An expectedVersionCode of 0 skips only the manifest comparison. The check against the
        // installed version below still applies.
        if (expectedVersionCode > 0
                && downloadedVersionCode != expectedVersionCode) {
            throw new Exception("VersionCode ใน APK ไม่ตรงกับ manifest");
        }

        // Example: an installed code of 41 with a downloaded code of 41 is rejected, so reinstalls
        // and downgrades never reach the installer.
        if (downloadedVersionCode <= installedVersionCode()) {
            throw new Exception("APK ที่ดาวน์โหลดไม่ใหม่กว่า App ปัจจุบัน");
        }
    }

    /**
     * Installs this same package in full mode. The session id ties together the write, the commit
     * and the status PendingIntent.
     */
    private void installWithPackageInstaller(File apkFile) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
        );

        params.setAppPackageName(activity.getPackageName());
        params.setSize(apkFile.length());

        // On API 31+ this asks the system to skip user confirmation where it can. The system may
        // still prompt the user.
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
            );
        }

        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = null;

        try {
            session = installer.openSession(sessionId);

            try (
                    FileInputStream input = new FileInputStream(apkFile);
                    OutputStream output = session.openWrite(
                            "base.apk",
                            0,
                            apkFile.length()
                    )
            ) {
                byte[] buffer = new byte[64 * 1024];
                int read;

                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }

                // Flushes the session data to storage before the stream closes.
                session.fsync(output);
            }

            // The write handle is closed before the file is deleted and before the commit. The
            // commit uses a fresh handle from openSession(sessionId).
            if (session != null) {
                session.close();
                session = null;
            }

            // Throws if the APK cannot be removed. That aborts before commit, and the catch below
            // abandons the session.
            deleteRequired(apkFile);

            // The install status is delivered to UpdateInstallActivity. Using sessionId as the
            // request code keeps each session's PendingIntent distinct.
            Intent statusIntent = new Intent(activity, UpdateInstallActivity.class)
                    .setAction(UpdateInstallActivity.ACTION_INSTALL_STATUS);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // The mutable flag on API 31+ lets the installer add its status extras to the intent.
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;

            PendingIntent statusPendingIntent = PendingIntent.getActivity(
                    activity,
                    sessionId,
                    statusIntent,
                    flags
            );

            toast("กำลังติดตั้งอัปเดต TALLEVIO…");
            try (PackageInstaller.Session commitSession = installer.openSession(sessionId)) {
                commitSession.commit(statusPendingIntent.getIntentSender());
            }

            // commit returns before installation finishes. This callback marks only that the
            // session was handed to the installer.
            if (onInstallCommitted != null) {
                activity.runOnUiThread(onInstallCommitted);
            }

        } catch (Exception error) {
            // Closes the session, deletes the file and abandons the session, then rethrows. The
            // caller then reports the error and continues startup.
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                session = null;
            }

            deleteQuietly(apkFile);

            try {
                installer.abandonSession(sessionId);
            } catch (Exception ignore) {
            }

            throw error;

        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * Returns the digest as 64 lowercase hex characters, the same form the manifest hash is
     * normalized to.
     */
    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }

        byte[] rawDigest = digest.digest();
        StringBuilder hex = new StringBuilder(rawDigest.length * 2);
        for (byte b : rawDigest) {
            // The & 0xff makes negative bytes print correctly. Example: byte -1 becomes "ff", and
            // byte 10 becomes "0a".
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void cleanupOldUpdateFiles(File updateDir) {
        File[] files = updateDir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read. In that case
        // nothing is deleted.
        if (files == null) return;
        for (File file : files) deleteQuietly(file);
    }

    private void deleteRequired(File file) throws Exception {
        // Throws only when deletion failed and the file still exists. If delete reports failure
        // but the file is gone, the method continues.
        if (file != null && file.exists() && !file.delete() && file.exists()) {
            throw new Exception(
                    "ไฟล์ APK ต้นฉบับยังถูกใช้งานอยู่ จึงยกเลิกก่อน commit"
            );
        }
    }

    /**
     * Best effort only. The delete result and any exception are ignored.
     */
    private void deleteQuietly(File file) {
        if (file == null) return;
        try {
            if (file.exists()) file.delete();
        } catch (Exception ignore) {
        }
    }

    /**
     * On API 28+ the long version code is clamped to Integer.MAX_VALUE so it fits the int
     * comparisons used here.
     */
    private int installedVersionCode() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(),
                0
        );

        if (Build.VERSION.SDK_INT >= 28) {
            long code = info.getLongVersionCode();
            return code > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) code;
        }
        return info.versionCode;
    }

    /**
     * Used for the User-Agent header. It falls back to the version code, then to "unknown" if
     * package info cannot be read.
     */
    private String installedVersionName() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(),
                    0
            );
            return info.versionName != null && !info.versionName.trim().isEmpty()
                    ? info.versionName.trim()
                    : String.valueOf(installedVersionCode());
        } catch (Exception ignore) {
            return "unknown";
        }
    }

    /**
     * Posts to the UI thread, so it can be called from the io thread.
     */
    private void toast(String message) {
        activity.runOnUiThread(() -> Toast.makeText(
                activity,
                message,
                Toast.LENGTH_LONG
        ).show());
    }

    /**
     * Gives a non-empty, trimmed message for the failure toast, with "Unknown error" when the
     * exception has none.
     */
    private String safeMessage(Exception error) {
        String message = error == null ? "" : error.getMessage();
        return message == null || message.trim().isEmpty()
                ? "Unknown error"
                : message.trim();
    }
}
