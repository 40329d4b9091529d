/*
 * Holds one request's serial, its no-fill tally and whether a fill was delivered.
 */
package com.fennevel.ads

class RequestSetStatus(val currentReq: Int, val lock: ComboAdRequester) {
    var noFillCount = 0
    var filled = false
}
