/*
 * Encrypts a 32-byte token with an AES-256-GCM key held in the Android Keystore and later decrypts
 * it. A token is stored together with the time it was encrypted, and the account name is bound to
 * it as associated data. The session key needs no user check, but its tokens are refused once they
 * are 30 days old. The device key is used only after the system lock-screen or biometric prompt
 * succeeds, and it accepts tokens of any age. The session and device calls both end in process,
 * which runs on one worker thread; a "raw" argument means encrypt and its absence means decrypt.
 */
package com.quadelia.memo;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "LocalKeys")
public class LocalKeysPlugin extends Plugin {
    /**
     * Keystore aliases for the two keys; changing either string orphans every token already issued
     * under the old alias.
     */
    private static final String SESSION = "quadelia.session.v1";
    private static final String DEVICE = "quadelia.device.v1";
    /**
     * One thread runs every Keystore and cipher task in the order it was submitted, off the UI
     * thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set only while a BiometricPrompt (API 30+) is open; it refuses a second prompt and lets
     * handleOnDestroy cancel the open one.
     */
    private CancellationSignal prompt;

    /**
     * Returns the existing key under the alias, or generates it only when create is true;
     * decrypting before any encrypt throws, and the caller rejects.
     */
    private SecretKey key(boolean device, boolean create) throws Exception {
        String name = device ? DEVICE : SESSION;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(name)) {
            return (SecretKey) store.getKey(name, null);
        }
        if (!create) {
            throw new IllegalStateException();
        }
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                name,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);
        // The device key can be used for 30 seconds after a successful unlock, which covers the
        // time process takes to reach the cipher after the prompt.
        if (device) {
            builder.setUserAuthenticationRequired(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(30,
                        KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
            } else {
                builder.setUserAuthenticationValidityDurationSeconds(30);
            }
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(builder.build());
        return gen.generateKey();
    }

    private void process(PluginCall call, boolean device) {
        worker.execute(() -> {
            try {
                String raw = call.getString("raw");
                String name = call.getString("name");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // A key is created only on encrypt, so a decrypt request never leaves an empty key
                // behind.
                SecretKey key = key(device, raw != null);
                // A missing name throws here, and the catch turns that into a rejection.
                byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
                JSObject out = new JSObject();
                if (raw != null) {
                    byte[] token = Base64.decode(raw, Base64.NO_WRAP);
                    if (token.length != 32) {
                        throw new IllegalArgumentException();
                    }
                    // No IV is supplied, so the Keystore picks a fresh random IV for each
                    // encryption.
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    cipher.updateAAD(nameBytes);
                    // Plaintext is an 8-byte big-endian millisecond timestamp followed by the 32
                    // token bytes, 40 bytes in all.
                    byte[] body = ByteBuffer.allocate(Long.BYTES + token.length)
                            .putLong(System.currentTimeMillis()).put(token).array();
                    byte[] data = cipher.doFinal(body);
                    byte[] iv = cipher.getIV();
                    // The decrypt side reads a fixed 12-byte IV, so any other length would give
                    // tokens that can never be opened.
                    if (iv.length != 12) {
                        throw new IllegalStateException();
                    }
                    // Output layout: 12-byte IV, then 40 bytes of ciphertext plus a 16-byte tag,
                    // 68 bytes before Base64.
                    byte[] wrapped = ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array();
                    out.put("token", Base64.encodeToString(wrapped, Base64.NO_WRAP));
                } else {
                    byte[] wrapped = Base64.decode(call.getString("token"), Base64.NO_WRAP);
                    // IV, timestamp, key and GCM tag
                    if (wrapped.length != 12 + Long.BYTES + 32 + 16) {
                        throw new IllegalArgumentException();
                    }
                    // The IV is read from the first 12 bytes, and the 128-bit tag matches the 16
                    // bytes counted above.
                    cipher.init(Cipher.DECRYPT_MODE, key,
                            new GCMParameterSpec(128, wrapped, 0, 12));
                    cipher.updateAAD(nameBytes);
                    // doFinal checks the tag, so a changed byte or a different name as associated
                    // data throws here instead of returning data.
                    byte[] body = cipher.doFinal(wrapped, 12, wrapped.length - 12);
                    ByteBuffer in = ByteBuffer.wrap(body);
                    long start = in.getLong();
                    long age = System.currentTimeMillis() - start;
                    // Session tokens must satisfy 0 <= age < 2,592,000,000 ms (30 days); a
                    // timestamp in the future, such as after the clock is set back, is also
                    // refused.
                    if (!device && (age < 0 || age >= 30L * 24 * 60 * 60 * 1000)) {
                        throw new IllegalStateException();
                    }
                    byte[] token = new byte[32];
                    in.get(token);
                    out.put("raw", Base64.encodeToString(token, Base64.NO_WRAP));
                    // The original encryption time goes back with the token so the caller can show
                    // or use its age.
                    out.put("start", start);
                }
                call.resolve(out);
            } catch (Exception e) {
                // Every failure, from a missing key to a bad tag or expiry, becomes one message
                // per key kind.
                call.reject(device
                        ? "系统验证不可用，请使用密码或恢复码。"
                        : "本次需要密码登录。");
            }
        });
    }

    @PluginMethod
    public void session(PluginCall call) {
        process(call, false);
    }

    /**
     * Opens the system prompt on the UI thread and calls process only after the user passes it.
     */
    @PluginMethod
    public void device(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                KeyguardManager lock = getContext().getSystemService(KeyguardManager.class);
                // A device without a secure lock screen cannot unlock a key that needs user
                // authentication, so it is refused first.
                if (lock == null || !lock.isDeviceSecure()) {
                    call.reject("请先为手机设置锁屏密码。");
                    return;
                }
                String title = call.getString("raw") == null ? "重设本草密码" : "启用系统找回";
                String name = "本机账号：" + call.getString("name");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (prompt != null) {
                        call.reject("正在验证，请稍候。");
                        return;
                    }
                    BiometricPrompt dialog = new BiometricPrompt.Builder(getActivity())
                            .setTitle(title)
                            .setSubtitle(name)
                            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                            .build();
                    prompt = new CancellationSignal();
                    // A single failed biometric attempt does not end the call; only success or an
                    // error settles it, and both clear prompt so a new request can start.
                    dialog.authenticate(prompt, getContext().getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            prompt = null;
                            process(call, true);
                        }

                        @Override
                        public void onAuthenticationError(int code, CharSequence message) {
                            prompt = null;
                            call.reject("系统验证未完成。");
                        }
                    });
                } else {
                    // Below API 30 the confirm-credential screen is used instead, and it returns
                    // null if no lock screen is set.
                    Intent intent = lock.createConfirmDeviceCredentialIntent(title, name);
                    if (intent == null) {
                        call.reject("请先设置锁屏密码。");
                        return;
                    }
                    // The name "onCredential" must match the callback method below.
                    startActivityForResult(call, intent, "onCredential");
                }
            } catch (Exception e) {
                prompt = null;
                call.reject("无法打开系统验证。");
            }
        });
    }

    @ActivityCallback
    private void onCredential(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        if (result.getResultCode() == Activity.RESULT_OK) {
            process(call, true);
        } else {
            call.reject("系统验证未完成。");
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (prompt != null) {
            prompt.cancel();
        }
        worker.shutdown();
    }
}
