package com.quavaren.wallaby.auto;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The parameters of a voice search ("play ..."): an empty query asks to play anything.
 */
public class VoiceSearchParams {

    public final String query;
    public final boolean isAny;

    /**
     * @param query  the search query, as given to onPlayFromSearch
     * @param extras the search extras, as given to onPlayFromSearch (focus and structured fields, not used)
     */
    public VoiceSearchParams(String query, Bundle extras) {
        this.query = query;
        this.isAny = TextUtils.isEmpty(query);
    }

    @Override
    public String toString() {
        return "query=" + query + " isAny=" + isAny;
    }
}
