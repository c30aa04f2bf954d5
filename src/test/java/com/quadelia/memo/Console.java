/*
 * The start: runs MainActivity in Robolectric, its host here, and plays the web page. Each line of
 * the calls file (-Dcalls=FILE) such as `StudyStore.read {"name":"ana"}` is posted to Capacitor's
 * "androidBridge" as the page does, and `resolve {json}` or `reject message` is printed when that
 * call ends. Other lines give the host's answers.
 */
package com.quadelia.memo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private ActivityController<MainActivity> controller;
    private WebView web;
    private int next;
    private final List<String> pending = new ArrayList<>();

    public MainActivity start() {
        PackageInfo host = new PackageInfo();
        host.packageName = "com.android.webview";
        host.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(host);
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
        } else {
            throw new IllegalArgumentException("unknown line: " + line);
        }
        return answers();
    }

    /** Runs the main looper until the pending calls end, the host is asked, or ten seconds pass. */
    private String answers() throws Exception {
        StringBuilder out = new StringBuilder();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        while (!pending.isEmpty() && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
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
        return out.toString();
    }

    public void stop() {
        controller.pause().stop().destroy();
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
