/*
 * Handles process-wide lifecycle events, and only the start event does any work. On start it gets
 * the BbManager instance for the application context. When the current config's userAgentFlag
 * equals 1, it copies the default WebView user agent into the session state. It then calls
 * refreshState and runInfrequentTask(true) on that instance.
 */
package app.beacon2

import android.content.Context
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.state.SessionState

class ProcessLifecycleObserver(@JvmField val appContext:Context) : LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onApplicationCreate() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onApplicationStart() {
        val bb = BbManager.sharedConfig.getInstance(appContext)
        // Refresh the stored WebView user agent when the config asks for it
        if(SessionState.configProvider.get().currentConfig().userAgentFlag==1) {
            // A new WebView is built just to read its default user agent string.
            var t =  WebView(bb.context).settings.userAgentString
            SessionState.provider.get().userAgent = t
        }

        bb.refreshState()
        bb.runInfrequentTask(true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPause() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onApplicationStop() {
        val bb = BbManager.sharedConfig.getInstance(appContext)

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onApplicationDestroy() {

    }
}
