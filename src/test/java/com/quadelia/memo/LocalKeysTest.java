/*
 * Checks LocalKeys through the Console. Session trades a raw value for a token and back. Device
 * does the same behind a system prompt, which needs a screen lock. The refusals are compared with
 * one rejection text.
 */
package com.quadelia.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalKeysTest {
    /**
     * Raw value in base64, handed to session and device and expected back unchanged.
     */
    private static final String RAW = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";
    private static final String DEVICE = "LocalKeys.device {\"name\":\"ana\",\"raw\":\"" + RAW + "\"}";
    @Rule
    public final Console console = new Console();

    /** Sends a console line and reads one field of the answer it resolves with. */
    private String resolved(String line, String field) throws Exception {
        // Strips the resolve prefix; on a reject the JSON parse throws and the test fails.
        return new JSONObject(console.line(line).substring("resolve ".length())).getString(field);
    }

    private String token() throws Exception {
        return resolved("LocalKeys.session {\"name\":\"ana\",\"raw\":\"" + RAW + "\"}", "token");
    }

    @Test
    public void sessionTokenGivesRawBack() throws Exception {
        assertEquals(RAW, resolved("LocalKeys.session {\"name\":\"ana\",\"token\":\"" + token() + "\"}", "raw"));
    }

    @Test
    public void sessionRefusals() throws Exception {
        // Sent before any token exists, so it gives the reject text that the later refusals are
        // compared with.
        String noKey = console.line("LocalKeys.session {\"name\":\"ana\",\"token\":\"AAAA\"}");
        String token = token();
        assertTrue(noKey.startsWith("reject "));
        assertEquals(noKey, console.line("LocalKeys.session {\"name\":\"bo\",\"token\":\"" + token + "\"}"));
        // Changes the character at index 20 to A or B, whichever differs, so the token keeps its
        // length but is altered.
        String changed = (token.charAt(20) == 'A' ? "B" : "A");
        assertEquals(noKey, console.line("LocalKeys.session {\"name\":\"ana\",\"token\":\""
                + token.substring(0, 20) + changed + token.substring(21) + "\"}"));
        assertEquals(noKey, console.line("LocalKeys.session {\"name\":\"ana\",\"raw\":\"AAAA\"}"));
        // Thirty days on, the earlier session token is refused.
        console.line("clock +30d");
        assertEquals(noKey, console.line("LocalKeys.session {\"name\":\"ana\",\"token\":\"" + token + "\"}"));
    }

    @Test
    public void deviceTokenAfterPromptGivesRawBack() throws Exception {
        console.line("lock on");
        // The first device call only opens a prompt titled with the account name; the token
        // arrives once the prompt passes.
        assertEquals("prompt 启用系统找回 / 本机账号：ana", console.line(DEVICE));
        String token = resolved("prompt pass", "token");
        assertEquals("prompt 重设本草密码 / 本机账号：ana",
                console.line("LocalKeys.device {\"name\":\"ana\",\"token\":\"" + token + "\"}"));
        // The clock moves thirty days while the prompt is open, yet passing it still gives the raw
        // value back.
        console.line("clock +30d");
        assertEquals(RAW, resolved("prompt pass", "raw"));
    }

    @Test
    public void deviceRefusals() throws Exception {
        assertEquals("reject 请先为手机设置锁屏密码。", console.line(DEVICE));
        console.line("lock on");
        console.line(DEVICE);
        // A second call while a prompt is open is refused at once; failing the prompt then rejects
        // the first call.
        assertEquals("reject 正在验证，请稍候。", console.line(DEVICE));
        assertEquals("reject 系统验证未完成。", console.line("prompt fail"));
    }
}
