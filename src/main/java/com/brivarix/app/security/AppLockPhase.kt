/*
 * Lists the app lock's three states: loading, locked and unlocked.
 */
package com.brivarix.app.security

enum class AppLockPhase { LOADING, LOCKED, UNLOCKED }
