/*
 * Holds attribute-id arrays for six groups plus index constants. Each constant named Group_attr is
 * the position of that attribute within the array named Group.
 */
package com.zalnetra.ukulele;

public final class AttributeIds
{
    public static final class StyleableIds
    {
        public static final int[] AdsAttrs;
        /**
         * For example, AdsAttrs_adUnitId = 2 selects the third id of AdsAttrs.
         */
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        /**
         * These FontFamily_* constants come after the FontFamilyFont_* ones in the source, but
         * they index the FontFamily array, not FontFamilyFont.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] LoadingImageView;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] MultiDirectionSlidingDrawer;
        /**
         * The seven indexes 0 to 6 map one to one onto the seven entries of the
         * MultiDirectionSlidingDrawer array, in the order listed.
         */
        public static final int MultiDirectionSlidingDrawer_allowSingleTap = 0;
        public static final int MultiDirectionSlidingDrawer_animateOnClick = 1;
        public static final int MultiDirectionSlidingDrawer_bottomOffset = 2;
        public static final int MultiDirectionSlidingDrawer_content = 3;
        public static final int MultiDirectionSlidingDrawer_direction = 4;
        public static final int MultiDirectionSlidingDrawer_handle = 5;
        public static final int MultiDirectionSlidingDrawer_topOffset = 6;
        public static final int[] SignInButton;
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        
        static {
            AdsAttrs = new int[] { 2130771968, 2130771969, 2130771970 };
            FontFamily = new int[] { 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985 };
            FontFamilyFont = new int[] { 2130771979, 2130771986, 2130771987 };
            LoadingImageView = new int[] { 2130771975, 2130771989, 2130771990 };
            // Array lengths match their constant counts: three each for AdsAttrs, FontFamilyFont,
            // LoadingImageView and SignInButton, six for FontFamily and seven here.
            MultiDirectionSlidingDrawer = new int[] { 2130771971, 2130771972, 2130771973, 2130771977, 2130771978, 2130771988, 2130771992 };
            SignInButton = new int[] { 2130771974, 2130771976, 2130771991 };
        }
    }
}
