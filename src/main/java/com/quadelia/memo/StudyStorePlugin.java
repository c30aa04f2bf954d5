/*
 * Keeps per-account strings in a private SharedPreferences file and moves files through the system
 * document picker. write only replaces a value when the caller's "previous" string matches the
 * stored one. choose starts a create or open request, and onDocument finishes it on a background
 * thread. On that thread the text is saved, a text file of up to 2 MiB is read, or an APK of up to
 * 100 MiB is compared with the installed app.
 */
package com.quadelia.memo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;

@CapacitorPlugin(name = "StudyStore")
public class StudyStorePlugin extends Plugin {
    /**
     * Every key in this one file is an account name, which is why info reports getAll's key set as
     * "names".
     */
    private SharedPreferences store() {
        return getContext().getSharedPreferences("quadelia.accounts.v1", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void info(PluginCall call) throws PackageManager.NameNotFoundException {
        PackageInfo info = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
        JSObject out = new JSObject();
        out.put("names", new JSONArray(store().getAll().keySet()));
        out.put("version", info.versionName);
        out.put("code", info.versionCode);
        call.resolve(out);
    }

    @PluginMethod
    public void read(PluginCall call) {
        JSObject out = new JSObject();
        // An unknown name reads as an empty string.
        out.put("value", store().getString(call.getString("name"), ""));
        call.resolve(out);
    }

    @PluginMethod
    public void write(PluginCall call) {
        String name = call.getString("name");
        String value = call.getString("value");
        if (name == null || value == null || value.isEmpty()) {
            call.reject("存档无效");
            return;
        }
        SharedPreferences store = store();
        String current = store.getString(name, "");
        // Compare-and-set: for a new name the stored value is "", so previous must be "" too,
        // because a null previous does not equal "" and is refused.
        if (!Objects.equals(current, call.getString("previous"))) {
            call.reject("存档已变化，请重新登录");
            return;
        }
        // commit writes to disk synchronously and returns false on failure, so resolve happens
        // only after the value has been saved.
        if (store.edit().putString(name, value).commit()) {
            call.resolve();
        } else {
            call.reject("未能写入存档，请检查手机空间");
        }
    }

    @PluginMethod
    public void choose(PluginCall call) {
        // Any action other than "save", including "apk", opens an existing document of any type.
        boolean save = "save".equals(call.getString("action"));
        Intent intent = new Intent(save
                ? Intent.ACTION_CREATE_DOCUMENT
                : Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(save ? "application/json" : "*/*");
        if (save) {
            intent.putExtra(Intent.EXTRA_TITLE, call.getString("filename"));
        }
        startActivityForResult(call, intent, "onDocument");
    }

    /**
     * limit counts down by the bytes actually read and throws before the chunk that passes it is
     * written; with 2 MiB, 128 full 16 KiB reads fit and one more byte fails.
     */
    private void copy(InputStream input, OutputStream output, int limit) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            limit -= count;
            if (limit < 0) {
                throw new IOException("文件过大");
            }
            output.write(buffer, 0, count);
        }
    }

    @ActivityCallback
    private void onDocument(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        // A cancelled picker resolves with no data instead of rejecting.
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            call.resolve();
            return;
        }
        // Only content URIs from the document picker are accepted.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            call.reject("请从系统文件管理器选择文件");
            return;
        }
        new Thread(() -> {
            JSObject out = new JSObject();
            try {
                if ("save".equals(call.getString("action"))) {
                    try (OutputStream output = getContext().getContentResolver()
                            .openOutputStream(uri, "wt")) {
                        output.write(call.getString("text").getBytes(StandardCharsets.UTF_8));
                    }
                    out.put("saved", true);
                } else {
                    try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
                        if ("apk".equals(call.getString("action"))) {
                            inspectApk(input, out);
                        } else {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            copy(input, output, 2 * 1024 * 1024);
                            out.put("text", output.toString("UTF-8"));
                        }
                    }
                }
                call.resolve(out);
            } catch (Exception e) {
                call.reject("文件操作失败，请检查文件、大小和可用空间", e);
            }
        }).start();
    }

    private void inspectApk(InputStream input, JSObject out) throws IOException, PackageManager.NameNotFoundException {
        // getPackageArchiveInfo needs a file path, so the stream is first copied into the cache
        // directory.
        File temporary = File.createTempFile("update-", ".apk", getContext().getCacheDir());
        try {
            try (OutputStream output = new FileOutputStream(temporary)) {
                copy(input, output, 100 * 1024 * 1024);
            }
            PackageManager manager = getContext().getPackageManager();
            PackageInfo current = manager.getPackageInfo(getContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo candidate = manager.getPackageArchiveInfo(temporary.getPath(),
                    PackageManager.GET_SIGNATURES);
            // A null result means the file did not parse as a package.
            if (candidate == null || !current.packageName.equals(candidate.packageName)) {
                out.put("message", "未识别为本草安装包，请重新选择。");
                return;
            }
            // Arrays.equals needs the same signatures, in the same order and number.
            if (candidate.signatures == null
                    || !Arrays.equals(current.signatures, candidate.signatures)) {
                out.put("message", "签名不一致，不能直接覆盖。请勿卸载，先导出备份。");
                return;
            }
            // Only a strictly higher versionCode counts as an update.
            String state = candidate.versionCode > current.versionCode
                    ? "检测到新版本，建议先导出备份，再从文件管理器覆盖安装。"
                    : "不是更新版本，无需安装。";
            out.put("message", "本草 v" + candidate.versionName + " · " + state);
        } finally {
            // The copy is deleted on every outcome, including exceptions.
            temporary.delete();
        }
    }
}
