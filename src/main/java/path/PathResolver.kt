package path

import okio.Buffer
import okio.Path
import okio.Path.Companion.toPath

object PathResolver {
    fun toPath(buffer: Buffer, normalize: Boolean): Path = buffer.readUtf8().toPath(normalize)
}
