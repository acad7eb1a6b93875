/*
 * install puts Prov into the JCA, whose services build a fresh Store or AesGen per getInstance;
 * both share the single keys map, which lasts only as long as the JVM, unlike the device keystore,
 * which persists.
 */
package dev.ralmero.stubs

import android.security.keystore.KeyGenParameterSpec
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
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for the phone's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore
 * holding secret keys in memory and an AES KeyGenerator that takes a KeyGenParameterSpec (key size
 * from it, default 256) and keeps the key under its alias. The keys are plain SecretKeySpecs, so
 * the default provider's AES/GCM cipher uses them; Vault runs unchanged.
 */
object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider once; a copy left by another class loader is replaced. */
    @Synchronized
    fun install() {
        val old = Security.getProvider(NAME)
        if (old is Prov) return
        if (old != null) Security.removeProvider(NAME)
        Security.addProvider(Prov())
    }

    class Prov : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            putService(Svc(this, "KeyStore", NAME) { Store() })
            putService(Svc(this, "KeyGenerator", "AES") { AesGen() })
        }
    }

    // newInstance is overridden, so the JCA needs no reflection on these classes.
    private class Svc(p: Provider, type: String, algo: String, val make: () -> Any) :
        Provider.Service(p, type, algo, Svc::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    class AesGen : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var rnd = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { rnd = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
        /**
         * Purposes, block modes and padding in the spec are ignored, whereas the device keystore
         * refuses uses they don't authorize.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec expected")
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
            engineInit(random)
        }
        override fun engineGenerateKey(): SecretKey {
            // Unlike the device keystore, whose secret keys return null from getEncoded, these
            // keys expose their raw bytes.
            val k = SecretKeySpec(ByteArray(bits / 8).also { rnd.nextBytes(it) }, "AES")
            alias?.let { keys[it] = k }
            return k
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("secret keys only")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw java.security.KeyStoreException("not supported")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw java.security.KeyStoreException("not supported")
        }
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
