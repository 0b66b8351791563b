/*
 * Declares what the Setup screen calls on its model: showing and hiding, refreshing, editing and
 * retrying keys, choosing targets and roles, running the checks, and dismissing notices.
 */
package com.dalvaro.remote

import com.ixlalin.protocol.store.Key
import com.ixlalin.protocol.store.Value

/** What the Setup screen asks of the setup model. */
interface SetupActions {
    fun onShown()
    fun onHidden()
    fun refresh()
    fun selectTarget(address: Int)
    fun edit(key: Key, value: Value)
    fun retry(key: Key)
    fun chooseFrame(value: Int)
    fun chooseLeader(address: Int)
    fun chooseRightWheel(address: Int)
    fun editFrame(roles: List<Int>, signs: List<Int>)
    fun setLevel()
    fun checkLevel()
    fun checkForwardLean()
    fun dismissNotice()
}
