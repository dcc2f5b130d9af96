/*
 * Not a stand-in: the test run's listener (surefire's "listener" property). It starts the
 * stand-ins before the first test, so every https client the app builds trusts them, and gives
 * each test the data files' modes afresh.
 */
package stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StandInsListener : RunListener() {
    override fun testRunStarted(description: Description?) = StandIns.start()

    override fun testStarted(description: Description?) = StandIns.reset()
}
