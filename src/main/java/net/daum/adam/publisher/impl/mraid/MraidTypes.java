/*
 * Groups the MRAID enums for device features, ad placement and ad view state, with small helpers
 * to match or test values; placement and view state print as lowercase names.
 */
package net.daum.adam.publisher.impl.mraid;

public interface MraidTypes {
    public static enum MraidFeature {
        sms,
        tel,
        calendar,
        storePicture,
        inlineVideo;

        /**
         * Matches the exact constant name, case-sensitive, so "sms" gives sms but "SMS" gives
         * null. Any unknown name also gives null, and a null argument throws.
         */
        public static MraidFeature fromString(String feature) {
            MraidFeature resultFeature = null;
            if (feature.compareTo(sms.toString()) == 0) resultFeature = sms;
            if (feature.compareTo(tel.toString()) == 0) resultFeature = tel;
            if (feature.compareTo(calendar.toString()) == 0) resultFeature = calendar;
            if (feature.compareTo(storePicture.toString()) == 0) resultFeature = storePicture;
            if (feature.compareTo(inlineVideo.toString()) == 0) resultFeature = inlineVideo;
            return resultFeature;
        }
    }

    public static enum PlacementType {
        INLINE,
        INTERSTITIAL;

        public boolean isInterstitial() {
            return compareTo(INTERSTITIAL) == 0;
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }

    public enum ViewState {
        LOADING,
        DEFAULT,
        EXPANDED,
        RESIZED,
        HIDDEN;

        /**
         * Each is-method tests for exactly one constant; LOADING and HIDDEN have no helper.
         */
        public boolean isDefault() {
            return compareTo(DEFAULT) == 0;
        }

        public boolean isResized() {
            return compareTo(RESIZED) == 0;
        }

        public boolean isExpanded() {
            return compareTo(EXPANDED) == 0;
        }

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }
}
