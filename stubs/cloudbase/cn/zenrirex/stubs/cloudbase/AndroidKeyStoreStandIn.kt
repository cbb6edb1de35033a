// Stand-in for the Android Keystore (a device service Robolectric lacks): an "AndroidKeyStore"
// security provider whose KeyGenerator makes AES keys and whose KeyStore keeps them in memory, by
// alias, for the life of the JVM, so the app's TokenStore runs unchanged.
package cn.zenrirex.stubs.cloudbase

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    private class Entry(val key: Key, val created: Date)

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = Entry(key, Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not supported")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("the keystore is not stored")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Takes the alias from the KeyGenParameterSpec (read by name, whichever class loader made it). */
    private class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias and key size are read. The spec's purposes, block modes, paddings and
            // user-authentication settings are ignored, while the Android Keystore binds a key to
            // them and refuses other uses.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 }?.let { size = it }
            random?.let { this.random = it }
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize; random?.let { this.random = it } }
        override fun engineGenerateKey(): SecretKey {
            // The key is a plain SecretKeySpec whose getEncoded gives the raw bytes, unlike
            // Android Keystore keys, whose getEncoded returns null.
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            alias?.let { keys[it] = Entry(key, Date()) }
            return key
        }
    }

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    companion object {
        private val keys: MutableMap<String, Entry> = Collections.synchronizedMap(LinkedHashMap())

        /** Installs this provider, replacing one registered earlier under the same name. */
        fun register() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
