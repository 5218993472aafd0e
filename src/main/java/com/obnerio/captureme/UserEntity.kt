/*
 * Nests a data class carrying one image string.
 */
package com.obnerio.captureme

class UserEntity {
    data class UserInfo(val image: String)
}
