/*
 * Holds the settings for an authorization request, each property bound through @ConfigField to a
 * named config key. Only color is nullable, so every other field needs a value.
 */
package app.auth

import app.config.ConfigField

data class AuthConfig(
    @ConfigField("endpoint") val endpoint: Endpoint,
    @ConfigField("clientId") val clientId: String,
    @ConfigField("clientSecret") val clientSecret: String,
    @ConfigField("redirectUrl") val redirectUrl: String,
    @ConfigField("scopes") val scopes: List<String>,
    @ConfigField("state") val state: String,
    @ConfigField("prompt") val prompt: String,
    @ConfigField("type") val type: String,
    @ConfigField("customParameters") val customParameters: Map<String, String>,
    @ConfigField("color") val color: String?,
)
