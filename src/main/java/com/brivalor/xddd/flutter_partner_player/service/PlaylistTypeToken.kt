/*
 * Gson type token that keeps the ArrayList<TrackEntity> element type for generic deserialization.
 */
package com.brivalor.xddd.flutter_partner_player.service

import app.catalog.json.TrackEntity
import com.google.gson.reflect.TypeToken

class PlaylistTypeToken : TypeToken<ArrayList<TrackEntity>>(){}
