/*
 * Adapts ComboAdRequester to AdRequester by binding a fixed slot index to every fill request.
 */
package com.fennevel.ads

class IndexedComboAdRequester(val index: Int, val req: ComboAdRequester): AdRequester {
    override fun requestAdFill(callback: AdResultCallback?) {
        req.requestAdFill(index, callback)
    }
}
