/*
 * Gives a network everything it needs for one ad-unit load: ids, format, price floor, bid
 * response, parameters and the app's contexts. It also offers typed views of the request for
 * banner, screen and native answers.
 */
package com.velvovik.mediation.core;

import com.cleversolutions.ads.AdError;
import com.velvovik.mediation.ContextService;
import com.velvovik.mediation.DebugUnit;
import com.velvovik.sdk.AdFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request to one network for one ad unit: the network answers it with onSuccess of the format's
 * request type, or with {@link #onFailure}.
 */
public interface MediationAdUnitRequest extends DebugUnit {
    @NotNull
    String getUnitId();

    @NotNull
    AdFormat getFormat();

    double getFloor();

    /** The bid won by this request, for the network to render. */
    @Nullable
    String getBidResponse();

    /**
     * Unit id under the key "(format field)_(key)" of the source's parameters. A missing required
     * id fails the request and returns null.
     */
    @Nullable
    String getUnitId(@NotNull String key, boolean required, boolean isMediumRect);

    int getIntParameter(@NotNull String key, int defaultValue);

    @NotNull
    ContextService getContextService();

    @NotNull
    MediationBannerAdRequest forBannerAd();

    @NotNull
    MediationScreenAdRequest forScreenAd();

    @NotNull
    MediationNativeAdRequest forNativeAd();

    /**
     * MediationAdapterBase calls this with a configuration error for any format the network does
     * not implement.
     */
    void onFailure(@NotNull AdError error);
}
