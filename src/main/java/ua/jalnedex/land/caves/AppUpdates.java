/*
 * Checks for a newer app build in one of two ways, chosen once from the installing package.
 * Installs from the Play store use the Play in-app update API with the immediate flow. Other
 * installs download a JSON manifest on a single background thread and offer its APK link in a
 * dialog. The checking flag blocks overlapping checks and is cleared when a result arrives.
 * playFlow marks a started Play flow so resume can reopen an update still in progress until
 * playResult clears it. The manual flag picks the English texts, otherwise the Ukrainian ones.
 */
package ua.jalnedex.land.caves;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdates {
    /**
     * Request code passed to startUpdateFlowForResult.
     */
    static final int PLAY_UPDATE = 501;

    private final Activity activity;
    private final AppUpdateManager play;
    private final boolean fromPlay;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean checking;
    private boolean playFlow;

    AppUpdates(Activity activity) {
        this.activity = activity;
        fromPlay = "com.android.vending".equals(installer());
        play = fromPlay ? AppUpdateManagerFactory.create(activity) : null;
    }

    void check(boolean manual) {
        // A second call while a check is pending is ignored.
        if (checking) return;
        if (fromPlay) {
            checking = true;
            checking(manual);
            checkPlay(manual, false);
            return;
        }
        checking = true;
        checking(manual);
        executor.execute(() -> checkManifest(manual));
    }

    void resume() {
        if (playFlow && !checking) checkPlay(false, true);
    }

    void playResult() {
        playFlow = false;
    }

    void close() {
        // check must not be called after close on a non-Play install, since execute then rejects
        // the task; shutdownNow also interrupts a running manifest fetch.
        executor.shutdownNow();
    }

    private String installer() {
        PackageManager packages = activity.getPackageManager();
        try {
            // getInstallSourceInfo needs API 30, so older releases use getInstallerPackageName. A
            // lookup failure yields null, which sends the app down the manifest path.
            return Build.VERSION.SDK_INT >= 30
                    ? packages.getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName()
                    : packages.getInstallerPackageName(activity.getPackageName());
        } catch (IllegalArgumentException | PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    private void checkPlay(boolean manual, boolean resume) {
        play.getAppUpdateInfo().addOnSuccessListener(info -> {
            // In resume mode the checking flag belongs to no pending check, so it is left alone.
            // The current and failed messages for states that start no flow are also skipped.
            if (!resume) checking = false;
            if (activity.isFinishing() || activity.isDestroyed()) return;
            int state = info.updateAvailability();
            // A developer-triggered update already running is restarted in both modes. A fresh
            // offer needs a strictly higher version code and the immediate type allowed, and it is
            // never started on resume.
            boolean active = state == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
            boolean offered = state == UpdateAvailability.UPDATE_AVAILABLE
                    && info.availableVersionCode() > BuildConfig.VERSION_CODE;
            if (active || (!resume && offered && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))) {
                try {
                    if (!play.startUpdateFlowForResult(info, activity,
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), PLAY_UPDATE)) {
                        failed(manual);
                    } else {
                        playFlow = true;
                    }
                } catch (IntentSender.SendIntentException ex) {
                    failed(manual);
                }
            } else if (!resume) {
                // An UPDATE_AVAILABLE build whose code is not above VERSION_CODE counts as
                // current. Any other state, including an offer without IMMEDIATE allowed, reports
                // failure.
                if (state == UpdateAvailability.UPDATE_NOT_AVAILABLE
                        || state == UpdateAvailability.UPDATE_AVAILABLE && !offered) current(manual);
                else failed(manual);
            }
        }).addOnFailureListener(ex -> {
            if (!resume) {
                checking = false;
                if (!activity.isFinishing() && !activity.isDestroyed()) failed(manual);
            }
        });
    }

    /**
     * Runs on the executor thread, so UI work is handed to finishCheck. Results and the caught
     * errors all go through finishCheck so that checking is reset.
     */
    private void checkManifest(boolean manual) {
        try {
            JSONObject manifest = new JSONObject(
                    NetworkData.get(BuildConfig.UPDATE_MANIFEST_URL, 8192));
            if (!activity.getPackageName()
                    .equals(manifest.getString("packageName"))) {
                throw new IOException("Wrong package");
            }
            long code = manifest.getLong("versionCode");
            // Android version codes are ints, so larger values are rejected. With VERSION_CODE
            // 1030903, a manifest code of 1030903 reports current and 1030904 continues to the
            // dialog.
            if (code <= 0 || code > Integer.MAX_VALUE) {
                throw new IOException("Invalid version");
            }
            if (code <= BuildConfig.VERSION_CODE) {
                finishCheck(() -> current(manual));
                return;
            }
            String name = manifest.getString("versionName");
            URI url = URI.create(manifest.getString("apkUrl"));
            // URI.create throws IllegalArgumentException on malformed text, which is caught below.
            // Only an https link with a host and no user info or fragment is offered.
            if (name.isEmpty() || name.length() > 40
                    || !"https".equals(url.getScheme())
                    || url.getHost() == null
                    || url.getUserInfo() != null
                    || url.getFragment() != null) {
                throw new IOException("Invalid update manifest");
            }
            finishCheck(() -> new AlertDialog.Builder(activity)
                    .setTitle(manual ? "Update available" : "Доступне оновлення")
                    .setMessage("Caves GPS " + name)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(manual ? "Download" : "Завантажити", (dialog, id) -> {
                        try {
                            activity.startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())));
                        } catch (ActivityNotFoundException ex) {
                            failed(manual);
                        }
                    }).show());
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            finishCheck(() -> failed(manual));
        }
    }

    private void finishCheck(Runnable action) {
        activity.runOnUiThread(() -> {
            // checking is cleared before the finishing test so a finishing or destroyed activity
            // does not leave later checks blocked.
            checking = false;
            if (activity.isFinishing() || activity.isDestroyed()) return;
            action.run();
        });
    }

    private void current(boolean manual) {
        message(manual ? "You have the latest version." : "У вас остання версія додатка.");
    }

    private void checking(boolean manual) {
        message(manual ? "Checking the version…" : "Перевіряю версію…");
    }

    private void failed(boolean manual) {
        message(manual ? "Could not check for an update."
                : "Не вдалося перевірити оновлення.");
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
