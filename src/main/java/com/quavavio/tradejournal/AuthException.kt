/*
 * Thrown by Api.call when a non-login request gets HTTP 401.
 */
package com.quavavio.tradejournal

class AuthException : Exception("Session expired")
