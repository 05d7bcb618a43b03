package com.selsatix.settings;

import android.support.v4.app.Fragment;

/**
 * The list of settings items; its host is told which item was chosen.
 */
public class ItemListFragment extends Fragment {

    /**
     * The host activity implements this to hear of the chosen item.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);
    }
}
