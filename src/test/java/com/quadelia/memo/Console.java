/*
 * The start: runs MainActivity in Robolectric, its host here, and plays the web page. Each line of
 * the calls file (-Dcalls=FILE) such as `StudyStore.read {"name":"ana"}` is posted to Capacitor's
 * "androidBridge" as the page does, and `resolve {json}` or `reject message` is printed when that
 * call ends. Other lines give the host's answers.
 */
package com.quadelia.memo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPackages.class)
public class Console extends ExternalResource {
    private ActivityController<MainActivity> controller;
    private WebView web;
    private int next;
    private BiometricPrompt told;
    private final List<String> pending = new ArrayList<>();

    public MainActivity start() {
        PackageInfo host = new PackageInfo();
        host.packageName = "com.android.webview";
        host.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(host);
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        web = controller.get().getBridge().getWebView();
        return controller.get();
    }

    /** Runs one line of the calls file and returns what ended meanwhile, a line each. */
    public String line(String line) throws Exception {
        String[] parts = line.trim().split(" ", 2);
        if (parts[0].contains(".")) {
            String[] call = parts[0].split("\\.");
            String id = String.valueOf(++next);
            JSONObject message = new JSONObject()
                    .put("callbackId", id)
                    .put("pluginId", call[0])
                    .put("methodName", call[1])
                    .put("options", new JSONObject(parts.length > 1 ? parts[1] : "{}"))
                    .put("type", "message");
            pending.add(id);
            ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        } else if (parts[0].equals("signer")) {
            // The installed app's signer, as the host reports it, is the one of a signed apk.
            PackageInfo installed = HostPackages.read(parts[1]);
            shadowOf(controller.get().getPackageManager())
                    .getInternalMutablePackageInfo(controller.get().getPackageName())
                    .signatures = installed.signatures;
        } else if (parts[0].equals("clock")) {
            // Moves the host's clock, which drives System.currentTimeMillis in the app's code.
            ShadowSystemClock.advanceBy(Duration.ofDays(Long.parseLong(parts[1].replaceAll("[+d]", ""))));
        } else if (parts[0].equals("lock")) {
            shadowOf(controller.get().getSystemService(KeyguardManager.class)).setIsDeviceSecure(parts[1].equals("on"));
        } else if (parts[0].equals("prompt")) {
            // The user passes or cancels the open prompt; it answers on the plugin's executor.
            if (parts[1].equals("pass")) {
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            } else {
                ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "canceled");
            }
        } else if (parts[0].equals("pick")) {
            pick(parts[1]);
        } else {
            throw new IllegalArgumentException("unknown line: " + line);
        }
        return answers();
    }

    /**
     * Answers the open document picker as the user would: FILE gives a content:// document whose
     * streams read and write FILE, "cancel" cancels, and "file:FILE" gives a non-content URI.
     */
    private void pick(String answer) {
        ShadowActivity activity = shadowOf(controller.get());
        Intent picker = activity.getNextStartedActivityForResult().intent;
        if (answer.equals("cancel")) {
            activity.receiveResult(picker, Activity.RESULT_CANCELED, null);
            return;
        }
        File file = new File(answer.replaceFirst("^file:", "")).getAbsoluteFile();
        Uri uri = answer.startsWith("file:") ? Uri.fromFile(file) : Uri.parse("content://host.documents" + file);
        ShadowContentResolver documents = shadowOf(controller.get().getContentResolver());
        documents.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        documents.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Runs the main looper until the pending calls end, the host is asked, or thirty seconds pass. */
    private String answers() throws Exception {
        StringBuilder out = new StringBuilder();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Counted in waits, since the host's clock only moves when told to.
        int waits = 0;
        ShadowActivity activity = shadowOf(controller.get());
        while (pending.size() > (ShadowBiometricPrompt.getCurrentPrompt() != null ? 1 : 0)
                + (activity.peekNextStartedActivityForResult() != null ? 1 : 0) && waits < 6000) {
            if (looper.isIdle()) {
                waits++;
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script == null || !script.startsWith("window.Capacitor.fromNative(")) {
                continue;
            }
            JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
            if (pending.remove(answer.getString("callbackId"))) {
                out.append(out.length() > 0 ? "\n" : "").append(answer.getBoolean("success")
                        ? "resolve" + (answer.has("data") ? " " + answer.get("data") : "")
                        : "reject " + answer.getJSONObject("error").getString("message"));
            }
        }
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null && prompt != told) {
            told = prompt;
            out.append(out.length() > 0 ? "\n" : "").append("prompt ").append(prompt.getTitle())
                    .append(" / ").append(prompt.getSubtitle());
        }
        return out.toString();
    }

    /** As a test's rule, the console starts before each test and stops after it. */
    @Override
    protected void before() {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        controller.pause().stop().destroy();
        if (prompt != null && ShadowBiometricPrompt.getCurrentPrompt() == null) {
            System.out.println("prompt canceled");
        }
    }

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) {
                String out = line(line);
                if (!out.isEmpty()) {
                    System.out.println(out);
                }
            }
        }
        stop();
    }
}
