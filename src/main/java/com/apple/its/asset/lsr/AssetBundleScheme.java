package com.apple.its.asset.lsr;

/**
 * Thin or fat is decided only by entry count, as ImageSet.assetBundleScheme shows: one entry or
 * fewer is thin.
 */
public enum AssetBundleScheme {

    /** Image set with a single image. */
    thin,

    /** Image set with more than one image. */
    fat
}
