package http

import android.content.Context
import transport.Transport

class OkHttpTransport(
    val context: Context,
    val name: String?,
    val callback: Any?,
    val useNoBackupDirectory: Boolean,
    val allowDataLossOnRecovery: Boolean,
) : Transport
