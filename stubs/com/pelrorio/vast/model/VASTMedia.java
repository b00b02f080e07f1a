// Stand-in for the voice-ad (Adman) SDK's com.pelrorio.vast.model.VASTMedia (not served by any registry): a
// media file of a VAST ad.
package com.pelrorio.vast.model;

public class VASTMedia {
    public String url;
}
