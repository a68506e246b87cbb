package com.daltenor.app.vpnproc

/** Outcome of changing the persisted session snapshot; a missing snapshot is not a failure. */
enum class SnapshotMutationResult {
    UPDATED,
    MISSING,
    FAILED,
}
