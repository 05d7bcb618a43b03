/*
 * Stand-in for the maker's vjms streaming client library (see VJPlayer): the callback through
 * which it reports the address to play.
 */
package com.selsatix.player;

public interface UrlChanged {
    void onUrlChanged(String strUrl);
}
