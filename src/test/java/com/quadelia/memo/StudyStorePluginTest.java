/*
 * Exercises StudyStore through the Console. Info lists stored names with the app's version and
 * code, and read gives an empty value for an unknown name. Write replaces a value only when
 * previous matches the stored one.
 */
package com.quadelia.memo;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyStorePluginTest {
    @Rule
    public final Console console = new Console();

    @Test
    public void infoListsNamesAndVersion() throws Exception {
        // An empty previous matches a name that has nothing stored yet.
        console.line("StudyStore.write {\"name\":\"ana\",\"value\":\"v1\",\"previous\":\"\"}");
        assertEquals("resolve {\"names\":[\"ana\"],\"version\":\"1.0\",\"code\":1}", console.line("StudyStore.info {}"));
    }

    @Test
    public void readGivesEmptyForUnknownName() throws Exception {
        assertEquals("resolve {\"value\":\"\"}", console.line("StudyStore.read {\"name\":\"bo\"}"));
    }

    @Test
    public void writeReadsBack() throws Exception {
        assertEquals("resolve", console.line("StudyStore.write {\"name\":\"ana\",\"value\":\"v1\",\"previous\":\"\"}"));
        // Previous must equal the stored v1 for v2 to replace it.
        assertEquals("resolve", console.line("StudyStore.write {\"name\":\"ana\",\"value\":\"v2\",\"previous\":\"v1\"}"));
        assertEquals("resolve {\"value\":\"v2\"}", console.line("StudyStore.read {\"name\":\"ana\"}"));
    }

    @Test
    public void writeRefusesChangedPreviousAndEmptyValue() throws Exception {
        console.line("StudyStore.write {\"name\":\"ana\",\"value\":\"v1\",\"previous\":\"\"}");
        // A stale previous and an empty value are both refused, and the read that follows shows v1
        // kept.
        assertEquals("reject 存档已变化，请重新登录",
                console.line("StudyStore.write {\"name\":\"ana\",\"value\":\"v2\",\"previous\":\"old\"}"));
        assertEquals("reject 存档无效",
                console.line("StudyStore.write {\"name\":\"ana\",\"value\":\"\",\"previous\":\"v1\"}"));
        assertEquals("resolve {\"value\":\"v1\"}", console.line("StudyStore.read {\"name\":\"ana\"}"));
    }
}
