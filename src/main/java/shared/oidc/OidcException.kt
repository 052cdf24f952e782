/*
 * Plain exception that carries only a message, with no cause attached.
 */
package shared.oidc

class OidcException(message: String) : Exception(message)
