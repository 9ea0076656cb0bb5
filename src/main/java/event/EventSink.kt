package event

interface EventSink {
    fun onDiagnosticProfileCompressed()
}
