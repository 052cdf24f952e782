/*
 * Platform hook for opening a URL, such as an authorization page.
 */
package shared.oidc

interface OidcBrowserOpener {
    fun openUrl(url: String)
}
