/*
 * Checks the suspend wrappers: an exit cancelled in the window, and a user-center call made
 * without a user, each end their coroutine with an exception whose message carries the code. The
 * SDK is started through LogoutExitTest.startSdk, and the window is driven with its click helper.
 */
package com.renralix.gamesdk

import app.res2.ViewIds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The suspend API over the same calls: a failure or a cancel in the window ends the coroutine
 * with an exception.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class GameSdkCoroutinesTest {

    @Test
    fun exitCancelAndUserCenterWithoutUserFail() {
        val activity = LogoutExitTest.startSdk()

        // Unconfined with UNDISPATCHED runs the body on this thread until it suspends, so the exit
        // window is already open when the click below resumes it.
        val exit = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            RenralixSdk().exit(activity)
        }
        LogoutExitTest.click(activity, ViewIds.game_sdk_exit_cancel)
        // getCompletionExceptionOrNull throws IllegalStateException while the deferred is still
        // running, so this also checks that the click completed it.
        assertEquals("Exit failed: code=3003, msg=", exit.getCompletionExceptionOrNull()?.message)

        val userCenter = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            RenralixSdk().openUserCenter(activity)
        }
        // Without a user the call fails without suspending, so it is already complete.
        assertTrue(userCenter.isCompleted)
        assertEquals("User center failed: code=-1, msg=请先登录", userCenter.getCompletionExceptionOrNull()?.message)
    }
}
