package com.qualevik.sdk.authenticator.pattern;

import android.os.Bundle;

import com.qualevik.sdk.authenticator.Extensions;
import com.qualevik.sdk.authenticator.util.BundleUtils;

/**
 * Pattern rules from the extensions: the number of touch points (4 to 9 by default, of the 3x3
 * grid) and the weak patterns that enrolment refuses.
 */
public class PatternParameters {

    private int minNumberOfTouchPoints = 4;
    private int maxNumberOfTouchPoints = 9;
    private String weakPatterns;

    public PatternParameters() {
    }

    public PatternParameters(Bundle extensions) {
        minNumberOfTouchPoints = BundleUtils.getInt(extensions, Extensions.PATTERN_LENGTH_MIN, minNumberOfTouchPoints);
        maxNumberOfTouchPoints = BundleUtils.getInt(extensions, Extensions.PATTERN_LENGTH_MAX, maxNumberOfTouchPoints);
        weakPatterns = BundleUtils.getString(extensions, Extensions.PATTERN_WEAK_CODES, null);
    }

    public int getMinNumberOfTouchPoints() {
        return minNumberOfTouchPoints;
    }

    public int getMaxNumberOfTouchPoints() {
        return maxNumberOfTouchPoints;
    }

    public String getWeakPatterns() {
        return weakPatterns;
    }
}
