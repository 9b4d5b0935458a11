package app.flow

import collector.Collector
import coroutine.FlowValue
import emitter.FlowEmitter
import flows.Flow

// Collects the flow into an emitter that wraps the given collector
suspend fun FlowValue.flowCollectSuspend(flow: Flow, collector: Collector) {
    // Builds a fresh emitter on every call and suspends until collection of the flow ends.
    val emitter = FlowEmitter(1, collector)
    flow.collect(emitter)
}
