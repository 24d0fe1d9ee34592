package com.huawei.hms.ads.a;

/**
 * styleable资源
 *
 */
public final class StyleableIds {
    /**
     * R.styleable.PPSBannerView_hiad_adId
     */
    public static final int PPSBannerView_hiad_adId = 0;

    /**
     * R.styleable.PPSBannerView_hiad_bannerSize
     */
    public static final int PPSBannerView_hiad_bannerSize = 1;

    /**
     * R.styleable.PPSRoundCornerLayout
     */
    public static final int[] PPSRoundCornerLayout = {0x7f030151};

    /**
     * R.styleable.PPSRoundCornerLayout_hiad_roundCorner
     */
    public static final int PPSRoundCornerLayout_hiad_roundCorner = 0;

    /**
     * R.styleable.PPSBannerView
     */
    public static final int[] PPSBannerView = {0x7f03014b, 0x7f03014c};
}
