/*
 * Serializable exclusion settings; missing fields default to rules version 1 and an empty list.
 */
package com.brivarix.app.data.index.schema

import kotlinx.serialization.Serializable

@Serializable
data class ExclusionsV1(
    val rulesVersion: Int = 1,
    val extraPathContains: List<String> = emptyList(),
)
