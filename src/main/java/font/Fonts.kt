package font

import android.graphics.Typeface

/** A named font family. */
open class FontFamily

/** A font weight from 1 to 1000; Normal is 400. */
data class FontWeight(val weight: Int) {
    companion object {
        @JvmField
        val Normal = FontWeight(400)
    }
}

interface TypefaceProvider {
    fun createNamed(family: FontFamily, weight: FontWeight, style: Int): Typeface

    fun createDefault(style: Int, weight: FontWeight): Typeface
}
