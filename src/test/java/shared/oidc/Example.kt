/*
 * Runs the OIDC service end to end against an in-process mock provider. It signs up, signs in and
 * prints the state, then calls the provider's userinfo endpoint through a Ktor client configured
 * by the service, and finally signs out. CommandBrowserOpener passes each authorization URL to an
 * external command. memoryTokenStore keeps the tokens in a plain map, and freePort supplies the
 * port for the loopback redirect URI. All steps run one after another inside a single runBlocking
 * block.
 */
package shared.oidc

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import no.nav.security.mock.oauth2.MockOAuth2Server
import org.publicvalue.multiplatform.oidc.tokenstore.SettingsStore
import org.publicvalue.multiplatform.oidc.tokenstore.SettingsTokenStore
import java.net.ServerSocket
import kotlin.system.exitProcess

/** Opens the URL with [command] in the background, as a desktop would. */
class CommandBrowserOpener(private val command: List<String>) : OidcBrowserOpener {
    /**
     * The URL becomes the last argument, so [xdg-open] runs as xdg-open URL; stdout is discarded
     * and the process is never waited on.
     */
    override fun openUrl(url: String) {
        ProcessBuilder(command + url).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    }
}

/**
 * The tokens live in the given map, so a caller that passes its own map can inspect it or check
 * that it is empty.
 */
fun memoryTokenStore(settings: MutableMap<String, String> = mutableMapOf()) = SettingsTokenStore(object : SettingsStore {
    override suspend fun get(key: String) = settings[key]
    override suspend fun put(key: String, value: String) { settings[key] = value }
    override suspend fun remove(key: String) { settings.remove(key) }
    override suspend fun clear() = settings.clear()
})

/**
 * Port 0 makes the OS pick a free port, and the socket is closed on return; another process could
 * still take that port before the redirect listener binds it.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

/** Signs up, in and out against an in-process MockOAuth2Server standing in for the identity provider. */
fun main(): Unit = runBlocking {
    val provider = MockOAuth2Server().apply { start() }
    val service = RealOidcService(
        provider.issuerUrl("default").toString().trimEnd('/'), "example", "http://localhost:${freePort()}/redirect",
        memoryTokenStore(), CoroutineScope(Dispatchers.Default),
    )
    // BROWSER is split on single spaces into a command and its arguments, so "firefox
    // --new-window" runs firefox --new-window URL; when BROWSER is unset, xdg-open is used.
    val browser = CommandBrowserOpener(System.getenv("BROWSER")?.split(" ") ?: listOf("xdg-open"))
    println(service.signUp(browser))
    println(service.signIn(browser))
    println(service.state.value)
    val http = HttpClient { service.client.serviceHttpClientConfig(this) }
    println(http.get(provider.userInfoUrl("default").toString()).bodyAsText())
    service.signOut()
    http.removeTokens()
    println(service.state.value)
    provider.shutdown()
    exitProcess(0)
}
