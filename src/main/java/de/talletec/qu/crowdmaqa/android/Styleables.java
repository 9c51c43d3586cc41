package de.talletec.qu.crowdmaqa.android;

/**
 * Attribute arrays of the custom views (util.gui.CircleLabel, util.gui.SubtitleLikertScale),
 * each sorted by ascending attribute id in the index order the views read.
 */
public final class Styleables {
    public static final class Attrs {
        public static final int[] CircleLabel = { R.attr.circleLevel, R.attr.circleLevelColor };
        public static final int[] SubtitleLikertScale = { R.attr.likertLevel, R.attr.likertNegativeColor, R.attr.likertPositiveColor };
    }
}
