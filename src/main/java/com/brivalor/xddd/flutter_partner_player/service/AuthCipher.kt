package com.brivalor.xddd.flutter_partner_player.service

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the auth token for ticket URLs: AES with the given key (1 to 16 bytes, zero-padded to
 * 16), as Base64 text.
 */
object AuthCipher {
    fun encrypt(token: String, key: ByteArray): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.copyOf(16), "AES"))
        return Base64.encodeToString(cipher.doFinal(token.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
