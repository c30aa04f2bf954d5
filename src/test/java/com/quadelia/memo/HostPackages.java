/*
 * The host's package parser for the start: Robolectric's package manager reads no archive, so this
 * shadow reads an apk's package, version and JAR signer from the real file.
 */
package com.quadelia.memo;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.ApkAssets;
import android.content.res.XmlResourceParser;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.xmlpull.v1.XmlPullParser;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackages extends ShadowApplicationPackageManager {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        return read(path);
    }

    /** Returns the apk's package, versions and signer, or null when the file is no package. */
    static PackageInfo read(String path) {
        try (XmlResourceParser manifest = ApkAssets.loadFromPath(path).openXml("AndroidManifest.xml");
                JarFile jar = new JarFile(path)) {
            while (manifest.next() != XmlPullParser.START_TAG) {
            }
            PackageInfo info = new PackageInfo();
            info.packageName = manifest.getAttributeValue(null, "package");
            info.versionCode = manifest.getAttributeIntValue(ANDROID, "versionCode", 0);
            info.versionName = manifest.getAttributeValue(ANDROID, "versionName");
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream input = jar.getInputStream(entry)) {
                input.readAllBytes();
            }
            Certificate[] signers = entry.getCertificates();
            if (signers != null) {
                info.signatures = new Signature[] {new Signature(signers[0].getEncoded())};
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
