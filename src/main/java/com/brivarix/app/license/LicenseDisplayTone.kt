/*
 * Visual severity of a license display, from neutral to error.
 */
package com.brivarix.app.license

enum class LicenseDisplayTone { NEUTRAL, SUCCESS, WARNING, ERROR }
