/*
 * Builds one MediaSource per track, in list order, using the given factory.
 */
package util

import app.catalog.model.Track
import com.google.android.exoplayer2.source.MediaSource

fun List<Track>.mapToMediaSources(create: (Track) -> MediaSource): List<MediaSource> = map(create)
