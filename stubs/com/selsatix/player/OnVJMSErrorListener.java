/*
 * Stand-in for the maker's vjms streaming client library (see VJPlayer): the callback through
 * which it reports an error code.
 */
package com.selsatix.player;

public interface OnVJMSErrorListener {
    void onVJMSError(int nCode);
}
