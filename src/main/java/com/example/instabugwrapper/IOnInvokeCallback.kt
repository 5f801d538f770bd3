/*
 * Declares one parameterless hook, onInvoke, that passes no data to implementers.
 */
package com.example.instabugwrapper

interface IOnInvokeCallback {
    fun onInvoke()
}
