/*
 * Gathers every URI an Intent carries, its data URI first and then each non-null clip item URI,
 * dropping duplicates while keeping first-seen order.
 */
package com.daltenor.app

import android.content.Intent
import android.net.Uri

import java.util.LinkedHashSet

abstract class IntentUris {
    companion object {
        fun Intent.collectUris(): List<Uri> {
            val uris = LinkedHashSet<Uri>()
            this.data?.let(uris::add)
            val clipData = this.clipData
            // Early exit when the Intent carries nothing to collect.
            if (clipData == null && uris.isEmpty()) return emptyList()
            if (clipData != null) {
                for (i in 0..<clipData.itemCount) {
                    val uri = clipData.getItemAt(i).uri ?: continue
                    uris.add(uri)
                }
            }
            return ArrayList(uris)
        }
    }
}
