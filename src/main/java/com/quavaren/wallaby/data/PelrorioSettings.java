/*
 * Reads ad settings from a JSON object through Feature helpers: site, player, region and ad type,
 * plus a limit. The public constructor reads the limit from the same JSON, while the
 * package-private one takes the limit from the caller. Equality and hashing ignore the limit.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import java.util.Objects;

public class PelrorioSettings {

    public final String siteId;
    public final String playerId;
    public final String region;
    public final String adType;
    public final int limit;

    public PelrorioSettings(JsonObject json) {
        this(json, Feature.getSettingInt("limit", json));
    }

    /**
     * Package-private so that the limit can come from outside this JSON; Preroll passes in its own
     * top-level limit here.
     */
    PelrorioSettings(JsonObject json, int limit) {
        siteId = Feature.getSettingString("siteID", json);
        playerId = Feature.getSettingString("playerID", json);
        region = Feature.getSettingString("region", json);
        adType = Feature.getSettingString("adtype", json);
        this.limit = limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PelrorioSettings that = (PelrorioSettings) o;
        // The limit is left out here and in hashCode, which keeps the two consistent, so two
        // settings that differ only in limit compare equal.
        return Objects.equals(siteId, that.siteId) &&
                Objects.equals(playerId, that.playerId) &&
                Objects.equals(region, that.region) &&
                Objects.equals(adType, that.adType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteId, playerId, region, adType);
    }

    @Override
    public String toString() {
        return "PelrorioSettings{" +
                "siteId='" + siteId + '\'' +
                ", playerId='" + playerId + '\'' +
                ", region='" + region + '\'' +
                ", adType='" + adType + '\'' +
                ", limit=" + limit +
                '}';
    }
}
