package crypto

import java.security.NoSuchAlgorithmException
import java.security.Provider

interface CryptoFactory {
    /** A provider of null means the default provider lookup. */
    @Throws(NoSuchAlgorithmException::class)
    fun getInstance(algorithm: String, provider: Provider?): Any
}
