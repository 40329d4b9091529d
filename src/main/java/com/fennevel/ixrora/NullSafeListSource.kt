package com.fennevel.ixrora

import util.ListSource

/**
 * [ListSource] that returns an empty list when no list was given.
 */
class NullSafeListSource(private val list: java.util.ArrayList<Any?>?) : ListSource {
    /**
     * Both methods return the same given list; null gives a new empty list each call.
     */
    override fun primaryList(): java.util.List<Any?> = list ?: java.util.ArrayList<Any?>()
    override fun secondaryList(): java.util.List<Any?> = list ?: java.util.ArrayList<Any?>()
}
