/*
 * Callback for loaded media info and its tracks. It passes them, with the stored media id, extras,
 * start index and shuffle flag, to StartPlayingByIdCoroutine on the IO dispatcher.
 */
package com.brivalor.xddd.flutter_partner_player.service

import android.os.Bundle
import app.catalog.json.TrackEntity
import app.media.MediaInfoEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TrackInfoLoadedCallback(
    private val mediaId: String,
    private val extras: Bundle,
    private val index: Int,
    private val shuffle: Boolean,
    private val preparer: KKPartnerPlayerService.OpenApiPlaybackPreparer
) : (MediaInfoEntity, List<TrackEntity>) -> Unit {

    override fun invoke(infoEntity: MediaInfoEntity, trackEntities: List<TrackEntity>) {
        // The caller returns at once, and the work continues in a new IO scope created for each
        // call.
        CoroutineScope(Dispatchers.IO).launch {
            StartPlayingByIdCoroutine(
                mediaId,
                extras,
                infoEntity,
                trackEntities,
                index,
                shuffle,
                preparer
            ).run()
        }
    }
}
