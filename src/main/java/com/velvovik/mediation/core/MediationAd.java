/*
 * Read-and-write contract for a loaded network ad. It lets the mediation stamp the source,
 * creative, price and extras after load, and attach the listener that hears the ad's show events.
 */
package com.velvovik.mediation.core;

import com.velvovik.internal.content.AdUnitExtras;
import com.velvovik.mediation.api.MediationAdListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A loaded ad of a network: its source, price and the listener of its show events.
 */
public interface MediationAd {
    int getSourceId();

    void setSourceId(int sourceId);

    /** Name of a custom source (id 32); null for the others. */
    @Nullable
    String getSourceName();

    void setSourceName(@Nullable String sourceName);

    @NotNull
    String getUnitId();

    @Nullable
    String getCreativeId();

    void setCreativeId(@Nullable String creativeId);

    @Nullable
    AdUnitExtras getExtras();

    void setExtras(@Nullable AdUnitExtras extras);

    /** Price in USD per mille impressions. */
    double getCostPerMille();

    void setCostPerMille(double costPerMille);

    /** 0 undisclosed, 1 exact, 2 floor, 3 estimated. */
    int getRevenuePrecision();

    /**
     * MediationAdBase starts this at 2, a floor price, until the network sets it.
     */
    void setRevenuePrecision(int revenuePrecision);

    @Nullable
    MediationAdListener getListener();

    /**
     * MediationAdBase.destroy sets the listener to null.
     */
    void setListener(@Nullable MediationAdListener listener);

    /** An expired ad can no longer be shown. */
    boolean isExpired();

    void destroy();
}
