/*
 * A TransportFactory builds a Transport from TransportParams, which hold a context, a name, a
 * callback and two storage flags.
 */
package transport

import android.content.Context

interface Transport

interface TransportFactory {
    fun create(params: TransportParams): Transport
}

class TransportParams(
    val context: Context,
    val name: String?,
    val callback: Any?,
    val useNoBackupDirectory: Boolean,
    val allowDataLossOnRecovery: Boolean,
)
