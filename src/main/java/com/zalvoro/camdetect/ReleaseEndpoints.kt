/*
 * Holds the single accepted update host and the catalog address built from it.
 */
package com.zalvoro.camdetect

object ReleaseEndpoints {
    const val TRUSTED_HOST = "updates.vendor.example"
    const val CATALOG_URL = "https://$TRUSTED_HOST/releases/stable.json"
}
