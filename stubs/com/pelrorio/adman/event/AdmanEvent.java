// Stand-in for the voice-ad (Adman) SDK's com.pelrorio.adman.event.AdmanEvent (not served by any registry):
// what an Adman reports to its listeners.
package com.pelrorio.adman.event;

public class AdmanEvent {
    public enum Type {
        READY, NONE, FAILED, STARTED, COMPLETED
    }

    public interface Listener {
        void onAdmanEvent(AdmanEvent event);
    }

    private final Type _type;

    public AdmanEvent(Type type) {
        _type = type;
    }

    public Type getType() {
        return _type;
    }
}
