package shared.oidc

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * File-level logger; KotlinLogging derives its name from this file.
 */
private val logger = KotlinLogging.logger {}
