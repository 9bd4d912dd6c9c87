/*
 * String constants naming the two configuration modes: all photos or selected folders.
 */
package com.brivarix.app.data.index.schema

object ConfigMode {
  const val ALL_PHOTOS = "ALL_PHOTOS"
  const val SELECTED_FOLDERS = "SELECTED_FOLDERS"
}
