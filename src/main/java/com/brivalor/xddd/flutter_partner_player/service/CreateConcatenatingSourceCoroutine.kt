/*
 * Turns the queued tracks into media sources with the service's createTrackMediaSource and stores
 * them for the caller.
 */
package com.brivalor.xddd.flutter_partner_player.service

import kotlin.jvm.internal.Ref
import app.catalog.model.Track
import com.google.android.exoplayer2.source.MediaSource
import util.mapToMediaSources

internal fun createConcatenatingSourceCoroutine(
    mediaSourcesRef: Ref.ObjectRef<List<MediaSource>>,
    queue: List<Track>,
    service: KKPartnerPlayerService
) {
    // Overwrites the ref's previous list.
    mediaSourcesRef.element = queue.mapToMediaSources(service::createTrackMediaSource)
}
