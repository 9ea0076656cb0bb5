package storage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** A widget's stored values, by the name of the view each is shown in. */
class WidgetStore {
    private val state = MutableStateFlow<Map<String, String>>(emptyMap())

    val values: StateFlow<Map<String, String>> = state

    fun put(key: String, value: String) = state.update { it + (key to value) }
}
