/*
 * Supplies the media tree for a car media browser by implementing AutoManager. Browsing starts at
 * the id returned by getRoot, and loadChildren routes each parent id by the text before its first
 * slash to a loader. Each loader blocks the calling thread with runBlocking while it calls the
 * remote APIs through one shared RequestExecutorConfig. Results become MediaItem lists, and a
 * failed request is logged and turns into an empty or shorter list rather than an exception.
 */
package auto

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.util.Log
import app.parenting.data.CategoryItemsApi
import app.parenting.data.CollectionSongsApi
import app.parenting.data.MainCategoriesApi
import app.parenting.data.TokenInfoApi
import app.request.RequestExecutorConfig
import flutter.partnerplayer.AutoManager
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking

class ParentingAndroidAutoManager:AutoManager {
    companion object
    /**
     * Returns true if isPrime is true or accountStatus is one of the two listed values, so a null
     * result from a failed token lookup counts as not premium.
     */
    private fun isPremium(userResult: TokenInfoApi.Result?): Boolean {
        return userResult?.isPrime == true || userResult?.accountStatus == "PREMIUM" || userResult?.accountStatus == "PR_ACCOUNT"
    }
    private val executor = RequestExecutorConfig()

    /**
     * If the song request fails the list is empty. If only the token lookup fails, every item gets
     * the error extras.
     */
    private fun loadCategory(accessToken: String, id: String): List<MediaBrowserCompat.MediaItem> = runBlocking {
        val songList = runCatching {
            CategoryItemsApi(id).execute(executor)
        }.onFailure {
            Log.e("AndroidAutoManager", it.message ?: "")
        }.getOrDefault(listOf())

        val userResult = runCatching {
            TokenInfoApi(accessToken).execute(executor)
        }.onFailure {
            Log.e("AndroidAutoManager", it.message ?: "")
        }.getOrNull()

        songList.map {
            MediaBrowserCompat.MediaItem(
                MediaDescriptionCompat.Builder()
                    .setMediaId("playlist.${it.id}")
                    .setTitle(it.title)
                    .setSubtitle(it.subtitle)
                    .setIconUri(it.artworks.firstOrNull()?.let { artwork -> Uri.parse(artwork.url) })
                    .setExtras(Bundle().apply {
                        // The error_code is FLAG_BROWSABLE or FLAG_PLAYABLE, which is 1 or 2 = 3.
                        // The item itself stays only playable.
                        if (!isPremium(userResult)) {
                            putInt("error_code", MediaBrowserCompat.MediaItem.FLAG_BROWSABLE or MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
                            putString("error_message", "升級成為 Melodia 付費會員，就能完整播放所有孩子愛聽的 Melodia Junior 歌曲！")
                        }
                    })
                    .build(),
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
            )
        }.toList()
    }

    /**
     * Category ids take the form "CATEGORY/<id>", so loadChildren sends them back to loadCategory
     * with that id.
     */
    private fun loadMainCategoryItems(category: String): List<MediaBrowserCompat.MediaItem> = runBlocking {
        runCatching {
            // images.first() throws on an empty list, and runCatching then turns the whole listing
            // into an empty list.
            MainCategoriesApi(category).execute(executor).map {
                MediaBrowserCompat.MediaItem(
                    MediaDescriptionCompat.Builder()
                        .setMediaId("CATEGORY/${it.id}")
                        .setTitle(it.title)
                        .setIconUri(Uri.parse(it.images.first().url))
                        .build(),
                    MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                )
            }.toList()
        }.onFailure {
            Log.e("AndroidAutoManager", "loadMainCategoryItems MainCategoriesApi Error: \n$it")
        }.getOrElse {
            arrayListOf()
        }
    }

    /**
     * Always returns the MUSIC and STORY entries. A favourites entry is put in front only when the
     * collection request succeeds and has tracks.
     */
    private fun loadRootItems(accessToken: String?): List<MediaBrowserCompat.MediaItem> {
        val mediaItems = mutableListOf(
            MediaBrowserCompat.MediaItem(
                MediaDescriptionCompat.Builder()
                    .setMediaId("MUSIC")
                    .setTitle("聽音樂")
                    .build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
            ),
            MediaBrowserCompat.MediaItem(
                MediaDescriptionCompat.Builder()
                    .setMediaId("STORY")
                    .setTitle("聽故事")
                    .build(),
                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
            )
        )

        // Blocks until both requests finish. A null token is sent as an empty string.
        runBlocking {
            val trackResult = runCatching {
                CollectionSongsApi(accessToken ?: "").execute(executor)
            }.onFailure {
                Log.e("AndroidAutoManager", "CollectionTracksApi Error: \n$it")
            }.getOrElse {
                // Leaves the coroutine early, so the list returned is just the two fixed entries.
                return@runBlocking
            }

            val userResult = runCatching {
                TokenInfoApi(accessToken ?: "").execute(executor)
            }.onFailure {
                Log.e("AndroidAutoManager", it.message ?: "")
            }.getOrNull()

            if (trackResult.trackList.isNotEmpty()) {
                mediaItems.add(0, MediaBrowserCompat.MediaItem(
                    MediaDescriptionCompat.Builder()
                        .setMediaId("favorite.${System.currentTimeMillis()}")
                        .setTitle("喜歡的曲目")
                        .setExtras(Bundle().apply {
                            // Non-premium users get the error extras instead of the track data, so
                            // no track JSON is attached.
                            if (!isPremium(userResult)) {
                                putInt("error_code", MediaBrowserCompat.MediaItem.FLAG_BROWSABLE or MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
                                putString("error_message", "升級成為 Melodia 付費會員，就能完整播放所有孩子愛聽的 Melodia Junior 歌曲！")
                            } else {
                                putString("title", "喜歡的曲目")
                                // Gson serializes the track list as given and passes it in the
                                // item's extras together with the title.
                                putString("tracks_json", Gson().toJson(trackResult.trackList))
                            }
                        })
                        .build(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                ))
            }
        }
        return mediaItems
    }

    override fun loadChildren(accessToken: String?, parentId: String): List<MediaBrowserCompat.MediaItem>? {

        // substringBefore returns the whole id when it has no slash. So "ROOT" matches directly,
        // and "CATEGORY/42" loads category 42. An unknown prefix gives null.
        return when (parentId.substringBefore("/")) {
            "ROOT" -> loadRootItems(accessToken)
            "MUSIC" -> loadMainCategoryItems("music")
            "STORY" -> loadMainCategoryItems("stories")
            "CATEGORY" -> loadCategory(accessToken ?: "", parentId.substringAfter("/"))
            else -> null
        }
    }

    /**
     * The token is ignored. "ROOT" is the id that loadChildren turns into the root listing.
     */
    override fun getRoot(accessToken: String?): String {
        return "ROOT"
    }


    override val isEnabled: Boolean = true
}
