// Stand-in for the Airship (Urban Airship) SDK's com.urbanairship.channel.AirshipChannel (not served on Maven
// Central): a local channel with a random id whose tags are kept in memory.
package com.urbanairship.channel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AirshipChannel {

    private final String _id = UUID.randomUUID().toString();
    final Set<String> _tags = new HashSet<>();

    public String getId() {
        return _id;
    }

    public Set<String> getTags() {
        synchronized (_tags) {
            return new HashSet<>(_tags);
        }
    }

    public TagEditor editTags() {
        return new TagEditor(this);
    }
}
