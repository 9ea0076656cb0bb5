package states

/** The latest values a widget shows. */
class WidgetState {
    @Volatile
    var values: Map<String, String> = emptyMap()
}
