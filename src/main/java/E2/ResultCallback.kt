package E2

/** Told whether the purchases query succeeded. */
typealias ResultCallback = (Boolean) -> Unit
