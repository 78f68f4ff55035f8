/*
 * Subclass of ExoPlayer's DefaultHttpDataSource that adds nothing; its internal constructor limits
 * creation to this module.
 */
package com.brivalor.xddd.flutter_partner_player.service

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

class HttpDataSourceFactory internal constructor() : DefaultHttpDataSource()
