/*
 * Serializable record of a build: numeric version code, display name, and URL.
 */
package com.prirovan.depo.net

import kotlinx.serialization.Serializable

@Serializable data class AppInfo(val versionCode: Int, val versionName: String, val url: String)
