/*
 * An internal exception type with no message or cause of its own.
 */
package com.brivarix.app.remote

internal class SessionExpiredRestart : Exception()
