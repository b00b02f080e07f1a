package com.quavaren.wallaby.feature;

/**
 * Marks a fragment that shows a feature with its own navigation; the activity makes it
 * the primary navigation fragment so that it handles the back button first.
 */
public interface FeatureWithNav {
}
