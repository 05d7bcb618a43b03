/*
 * Tests rules that need no running window. They cover how remote keys become page key codes, how
 * an XML server list is parsed and walked without wrapping past its ends, and what screen-mode
 * calls return where the sysfs file is absent.
 */
package com.fenmevo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;

import com.selsatix.config.KeyCodeExchange;
import com.selsatix.settings.dummy.ServerList;
import com.selsatix.vjmedia.util.ServiceProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static ServerList list(String xml) {
        return new ServerList(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void keyCodeTable() {
        // Each row pairs an Android key code with the code the page receives. Every listed key
        // must also be sent to the page.
        int[][] table = {
            {KeyEvent.KEYCODE_0, 48}, {KeyEvent.KEYCODE_9, 57}, {KeyEvent.KEYCODE_DEL, 8}, {KeyEvent.KEYCODE_PERIOD, 190},
            {KeyEvent.KEYCODE_DPAD_UP, 38}, {KeyEvent.KEYCODE_DPAD_DOWN, 40}, {KeyEvent.KEYCODE_DPAD_LEFT, 37},
            {KeyEvent.KEYCODE_DPAD_RIGHT, 39}, {KeyEvent.KEYCODE_PAGE_UP, 33}, {KeyEvent.KEYCODE_PAGE_DOWN, 34},
            {2004, 112}, {61, 113}, {169, 114}, {2011, 115}, {86, 191}, {85, 192},
        };
        for (int[] row : table) {
            assertEquals("key " + row[0], row[1], KeyCodeExchange.getExchangeCode(row[0]));
            assertTrue("key " + row[0], KeyCodeExchange.isCodeSend(row[0]));
        }
        // Back has no page code, and it is not sent.
        assertEquals(0, KeyCodeExchange.getExchangeCode(KeyEvent.KEYCODE_BACK));
        assertFalse(KeyCodeExchange.isCodeSend(KeyEvent.KEYCODE_BACK));
        assertTrue(KeyCodeExchange.isDirectionKey(KeyEvent.KEYCODE_DPAD_LEFT));
        // Only the D-pad arrows count as direction keys; page keys do not.
        assertFalse(KeyCodeExchange.isDirectionKey(KeyEvent.KEYCODE_PAGE_UP));
    }

    @Test
    public void serverListParsesEntriesAndStopsAtItsEnds() {
        // A first-epg outside any epg-addr is ignored, so only entries a and b count.
        ServerList sl = list("<list><first-epg domain=\"http://stray\"/>"
                + "<epg-addr name=\"a\"><first-epg domain=\"http://a1\"/><reserve-epg domain=\"http://a2\"/></epg-addr>"
                + "<epg-addr name=\"b\"><first-epg domain=\"http://b1\"/></epg-addr></list>");
        assertEquals(2, sl.size());
        ServerList.ServerInfo first = sl.getFirstItem();
        assertEquals("a", first.strServerName);
        assertEquals("http://a1", first.strFirstEPG);
        assertEquals("http://a2", first.strSecondEPG);
        // Stepping back from position 0 gives null rather than wrapping.
        assertNull(sl.getPreItem());
        assertEquals(0, sl.getPos());

        ServerList.ServerInfo second = sl.getNextItem();
        assertEquals("b", second.strServerName);
        // Entry b has a first address but no reserve one, and it reports isEmpty.
        assertTrue(second.isEmpty());
        // Stepping past the last entry gives null and leaves the position at 1.
        assertNull(sl.getNextItem());
        assertEquals(1, sl.getPos());
        assertEquals("a", sl.getPreItem().strServerName);
        assertNull(sl.getItem(2));

        ServerList fresh = list("<list><epg-addr name=\"a\"></epg-addr></list>");
        // A list that has not been walked starts before its first entry, so next returns index 0.
        assertEquals("next on a fresh list is its first", "a", fresh.getNextItem().strServerName);
        assertNull(fresh.getNextItem());
        assertNull(list("").getNextItem());
    }

    @Test
    public void serverListKeepsWhatPrecedesBrokenXml() {
        // Entries completed before the XML breaks off are kept: one here, and none for empty
        // input.
        assertEquals(1, list("<list><epg-addr name=\"a\"></epg-addr><epg-addr name=").size());
        assertEquals(0, list("").size());
    }

    @Test
    public void screenModeOnAMachineWithoutTheSysfsFile() {
        Context context = RuntimeEnvironment.getApplication();
        // Without the sysfs file, setting fails and the getters fall back to 0 and "0".
        assertFalse(ServiceProvider.setScreenMode("3", context));
        assertFalse(ServiceProvider.switchScreenType(3));
        assertEquals(0, ServiceProvider.getScreenType());
        assertEquals("0", ServiceProvider.getScreenMode());
        // The settings-based screen mode is null until setSettings stores a value, and then reads
        // it back.
        assertNull(ServiceProvider.getScreenMode(context));
        ServiceProvider.setSettings(context, ServiceProvider.SCREEN_MODE, "2");
        assertEquals("2", ServiceProvider.getScreenMode(context));
    }
}
