package callback

/** Told whether the purchases query succeeded. */
typealias ResultCallback = (Boolean) -> Unit
