/*
 * Sets up the partner player service when the application starts and reports each play it signals
 * to Firebase Analytics. onCreate writes a notification icon, an Android Auto media tree and a
 * metadata listener onto KKPartnerPlayerService. On each play, the listener splits the playlist
 * string into a list and a category and logs a "Play" event. The analytics instance is fetched
 * lazily, on first use.
 */
package com.brivalor.kids

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import auto.ParentingAndroidAutoManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.brivalor.xddd.flutter_partner_player.service.KKPartnerPlayerService
import flutter.partnerplayer.MetadataListener
import io.flutter.app.FlutterApplication
import app.logging.AppLog

class BrivalorKidsApplication : FlutterApplication() {

    val appName = "Demo Player"

    /**
     * Created on first read, from the play callback, so starting the application does not fetch
     * the analytics instance.
     */
    private val analyticsLazy = lazy {
        FirebaseAnalytics.getInstance(this)
    }

    private fun getFirebaseAnalytics(): FirebaseAnalytics {
        return analyticsLazy.value
    }

    override fun onCreate() {
        super.onCreate()
        KKPartnerPlayerService.apply {
            notificationId = R.drawable.ic_notification
            appMediaTree = ParentingAndroidAutoManager()
            metadataListener = (
                object : MetadataListener {
                    override fun onPlay(metadata: MediaMetadataCompat, playList: String?) {
                        // "list.category": the part before the first dot is the list, the rest the category
                        val itemList = playList?.split(".")?.firstOrNull() ?: "Unknown"
                        // For "kids.songs.new" this gives the list "kids" and the category
                        // "songs.new". With no dot, the category is "". A null playList gives the
                        // list "Unknown" and a null category, which putString stores as null.
                        val category = playList?.substringAfter(".", "")
                        AppLog.log(appName, "Send Event [Play]: { ITEM_ID: ${metadata.description.mediaId}, ITEM_LIST: $itemList}")
                        getFirebaseAnalytics()
                            .logEvent(
                                "Play",
                                Bundle().apply {
                                    putString("ITEM_ID", metadata.description.mediaId)
                                    putString("ITEM_LIST", itemList)
                                    putString("ITEM_CATEGORY", category)
                                }
                            )
                    }
                }
            )
        }
    }
}
