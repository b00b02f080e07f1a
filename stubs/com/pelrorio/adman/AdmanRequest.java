// Stand-in for the voice-ad (Adman) SDK's com.pelrorio.adman.AdmanRequest (not served by any registry): the
// site, player, region and type that an Adman asks its ads for.
package com.pelrorio.adman;

public class AdmanRequest {
    public final Integer siteId;
    public final Integer playerId;
    public final Region region;
    public final Type type;

    private AdmanRequest(Builder builder) {
        siteId = builder._siteId;
        playerId = builder._playerId;
        region = builder._region;
        type = builder._type;
    }

    public static class Builder {
        private Integer _siteId;
        private Integer _playerId;
        private Region _region;
        private Type _type;

        public Builder setSiteId(Integer siteId) {
            _siteId = siteId;
            return this;
        }

        public Builder setPlayerId(Integer playerId) {
            _playerId = playerId;
            return this;
        }

        public Builder setRegion(Region region) {
            _region = region;
            return this;
        }

        public Builder setType(Type type) {
            _type = type;
            return this;
        }

        public AdmanRequest build() {
            return new AdmanRequest(this);
        }
    }
}
