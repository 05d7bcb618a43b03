/*
 * Builds, once at class load, a static map from each of six Config.SETID_* ids to an item that
 * holds only that id.
 */
package com.selsatix.settings.dummy;

import com.selsatix.config.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings items, keyed by the ids in Config.SETID_*.
 */
public class DummyContent {

    public static class DummyItem {
        public String id;

        public DummyItem(String id) {
            this.id = id;
        }
    }

    public static Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

    static {
        for (String id : new String[] {Config.SETID_SERVER, Config.SETID_USER, Config.SETID_VERSION,
                Config.SETID_TEST, Config.SETID_START, Config.SETID_SERVER_LIST}) {
            // Equal ids would share one entry, leaving fewer than six.
            ITEM_MAP.put(id, new DummyItem(id));
        }
    }
}
