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
        public String content;

        public DummyItem(String id, String content) {
            this.id = id;
            this.content = content;
        }
    }

    public static Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

    static {
        addItem(new DummyItem(Config.SETID_SERVER, "Server"));
        addItem(new DummyItem(Config.SETID_USER, "User"));
        addItem(new DummyItem(Config.SETID_VERSION, "Version"));
        addItem(new DummyItem(Config.SETID_TEST, "Network test"));
        addItem(new DummyItem(Config.SETID_START, "Autostart"));
        addItem(new DummyItem(Config.SETID_SERVER_LIST, "Server list"));
    }

    private static void addItem(DummyItem item) {
        ITEM_MAP.put(item.id, item);
    }
}
