// Stand-in for the Airship (Urban Airship) SDK's com.urbanairship.channel.TagEditor (not served on Maven
// Central): collects tag changes and applies them to the local channel's tags.
package com.urbanairship.channel;

import java.util.HashSet;
import java.util.Set;

public class TagEditor {

    private final AirshipChannel _channel;
    private final Set<String> _added = new HashSet<>();
    private final Set<String> _removed = new HashSet<>();

    TagEditor(AirshipChannel channel) {
        _channel = channel;
    }

    public void addTag(String tag) {
        _removed.remove(tag);
        _added.add(tag);
    }

    public void removeTag(String tag) {
        _added.remove(tag);
        _removed.add(tag);
    }

    /**
     * Local only; Airship's apply also uploads the tags.
     */
    public void apply() {
        synchronized (_channel._tags) {
            _channel._tags.removeAll(_removed);
            _channel._tags.addAll(_added);
        }
    }
}
