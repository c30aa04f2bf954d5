/*
 * Drives StudyStore.choose through the Console rule, which runs the app under Robolectric with
 * HostPackages reading apks, and answers the document picker that each call opens. The save and
 * open cases go through a temporary file. The refusal case covers a cancel, a file: URI and an
 * oversize file. The apk cases build real packages with aapt and jarsigner and set the installed
 * app's signer first with a signer line, so the package, signer and version code can each be made
 * to differ.
 */
package com.quadelia.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPackages.class)
public class ChooseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final Console console = new Console();

    /**
     * The first line posts the call, which waits at the open picker and returns nothing; the pick
     * line answers the picker and returns the call's resolve or reject line.
     */
    private String choose(String options, String pick) throws Exception {
        console.line("StudyStore.choose " + options);
        return console.line("pick " + pick);
    }

    /** Builds an apk with aapt, signed by the given key with jarsigner, or unsigned for null. */
    private String apk(String pkg, int code, String key) throws Exception {
        // Each apk gets its own folder, so a.apk never clashes. Keystores sit one level up in the
        // shared temporary root, so two calls with the same key name reuse one key and sign alike.
        File dir = folder.newFolder();
        Files.writeString(dir.toPath().resolve("AndroidManifest.xml"), "<manifest xmlns:android="
                + "\"http://schemas.android.com/apk/res/android\" package=\"" + pkg + "\" android:versionCode=\""
                + code + "\" android:versionName=\"" + code + ".0\"/>");
        // For a null key the command is aapt alone, so the apk is unsigned and HostPackages gives
        // it no signatures.
        String sign = key == null ? "" : " && (test -f ../" + key + ".jks || keytool -genkeypair -keystore ../"
                + key + ".jks -storepass secret -alias k -keyalg RSA -dname CN=" + key + ")"
                + " && jarsigner -keystore ../" + key + ".jks -storepass secret a.apk k";
        Process build = new ProcessBuilder("bash", "-c", "aapt package -M AndroidManifest.xml -I "
                + "/usr/share/android-framework-res/framework-res.apk -F a.apk" + sign)
                .directory(dir).redirectErrorStream(true).start();
        // The merged output is drained before waiting, so the process cannot stall on a full pipe.
        build.getInputStream().readAllBytes();
        // A nonzero exit means aapt, keytool or jarsigner failed, and every apk case would then
        // test nothing.
        assertEquals(0, build.waitFor());
        return new File(dir, "a.apk").getPath();
    }

    @Test
    public void saveWritesTheText() throws Exception {
        File out = new File(folder.getRoot(), "out.json");
        assertEquals("resolve {\"saved\":true}",
                choose("{\"action\":\"save\",\"filename\":\"backup.json\",\"text\":\"hi\"}", out.getPath()));
        assertEquals("hi", Files.readString(out.toPath()));
    }

    @Test
    public void openReadsTheText() throws Exception {
        File in = folder.newFile();
        Files.writeString(in.toPath(), "{\"a\":1}");
        // The file's text comes back as a JSON string, so its quotes are escaped inside the
        // answer.
        assertEquals("resolve {\"text\":\"{\\\"a\\\":1}\"}", choose("{\"action\":\"open\"}", in.getPath()));
    }

    @Test
    public void cancelNonContentAndOversizeFiles() throws Exception {
        File in = folder.newFile();
        // Cancel resolves with no data rather than rejecting.
        assertEquals("resolve", choose("{\"action\":\"open\"}", "cancel"));
        // A file: URI is refused even though the file exists.
        assertEquals("reject 请从系统文件管理器选择文件", choose("{\"action\":\"open\"}", "file:" + in));
        // One byte past 2 MiB, 2097153 bytes, is rejected with the general file error.
        Files.write(in.toPath(), new byte[2 * 1024 * 1024 + 1]);
        assertEquals("reject 文件操作失败，请检查文件、大小和可用空间", choose("{\"action\":\"open\"}", in.getPath()));
    }

    @Test
    public void apkNewerFromSameSigner() throws Exception {
        // The installed signer is taken from a version 1 apk signed with key app, and the picked
        // apk is compared against it.
        console.line("signer " + apk("com.quadelia.memo", 1, "app"));
        assertEquals("resolve {\"message\":\"本草 v2.0 · 检测到新版本，建议先导出备份，再从文件管理器覆盖安装。\"}",
                choose("{\"action\":\"apk\"}", apk("com.quadelia.memo", 2, "app")));
    }

    @Test
    public void apkRefusals() throws Exception {
        console.line("signer " + apk("com.quadelia.memo", 1, "app"));
        // Each refusal changes one thing: the package name, the signing key, no signature at all,
        // then a version code that is not above the installed one.
        assertTrue(choose("{\"action\":\"apk\"}", apk("com.other", 2, "app")).contains("未识别为本草安装包"));
        assertTrue(choose("{\"action\":\"apk\"}", apk("com.quadelia.memo", 2, "other")).contains("签名不一致"));
        assertTrue(choose("{\"action\":\"apk\"}", apk("com.quadelia.memo", 2, null)).contains("签名不一致"));
        assertTrue(choose("{\"action\":\"apk\"}", apk("com.quadelia.memo", 1, "app")).contains("不是更新版本"));
    }
}
