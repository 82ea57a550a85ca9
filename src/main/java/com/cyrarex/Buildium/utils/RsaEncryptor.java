/*
 * Encrypts and decrypts strings with an RSA key pair kept under the alias "RSAKey" in the Android
 * keystore, and hashes strings with SHA-256. The constructor decides support once: on API 18 and
 * above it makes sure the key pair exists, creating it if absent, and any failure there marks the
 * instance unsupported. The keystore, key generator and reporter all come from the static
 * cryptoFactory, which can be replaced by assigning another one. encrypt and decrypt log any
 * exception through the reporter and return null instead of throwing, and ciphertext is carried as
 * Base64 without line breaks.
 */
package com.cyrarex.Buildium.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.cyrarex.Buildium.BuildiumApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class RsaEncryptor implements Encryptor {
    private final Context context;
    /**
     * Fixed at construction; when it is false, getPublicKey and getPrivateKey refuse to return a
     * key.
     */
    private final boolean supported;
    /**
     * Public, static and not final: assigning a new factory changes the keystore, generator and
     * reporter for every instance, including ones already built, because each call goes through
     * this field.
     */
    public static CryptoFactory cryptoFactory = new CryptoFactory() {
        @Override public Logger getReporter() {
            return BuildiumApplication.getCrashlyticsLogger();
        }

        @Override
        public KeyStore createKeyStore(String name)
                throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
            KeyStore keyStore = KeyStore.getInstance(name);
            // A KeyStore must be loaded before it can be queried; for the Android keystore, load
            // takes no stream or password.
            keyStore.load(null);

            return keyStore;
        }

        @Override
        public KeyPairGenerator createKeyPairGenerator(String algorithm, String provider)
                throws NoSuchAlgorithmException, NoSuchProviderException {
            return KeyPairGenerator.getInstance(algorithm, provider);
        }
    };

    public RsaEncryptor(Context context) {
        this.context = context;

        // The && short-circuits, so below API 18 ensureKeyPair never runs and no keystore call is
        // made.
        supported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
                    && ensureKeyPair();
    }

    @Override
    public boolean isSupported() {
        return supported;
    }

    @Override
    public String decrypt(String input) {
        String output = null;

        try {
            Cipher cipher =
                    Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // getPrivateKey throws when the encryptor is unsupported; the catch below turns that,
            // like any other failure, into a logged null result.
            cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
            ByteArrayOutputStream cipherOut = new ByteArrayOutputStream();
            CipherOutputStream cipherStream = new CipherOutputStream(
                    cipherOut, cipher);
            // Expects Base64 without line breaks, the form that encrypt produces.
            cipherStream.write(Base64.decode(input, Base64.NO_WRAP));
            // Closing the stream runs the cipher's final step; only after that do the decrypted
            // bytes appear in cipherOut.
            cipherStream.close();

            byte[] buffer = cipherOut.toByteArray();
            // Zero decrypted bytes count as a failure and are reported, so decrypt never returns
            // an empty string; decrypting the encryption of an empty string gives null.
            if (buffer.length > 0) {
                output = new String(buffer, 0, buffer.length, "UTF-8");
            } else {
                throw new IOException("No bytes were decrypted!");
            }
        } catch (Exception e) {
            getReporter().logException(e);
        }

        return output;
    }

    @Override
    public String encrypt(String input) {
        String output = null;

        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
            ByteArrayOutputStream cipherOut = new ByteArrayOutputStream();
            CipherOutputStream cipher2 = new CipherOutputStream(cipherOut, cipher);
            cipher2.write(input.getBytes("UTF-8"));
            // Closing runs the cipher's final step, which writes the encrypted block into
            // cipherOut.
            cipher2.close();

            byte[] buffer = cipherOut.toByteArray();
            // NO_WRAP keeps the Base64 on one line, which matches the decode flag used in decrypt.
            output = Base64.encodeToString(buffer, Base64.NO_WRAP);
        } catch (Exception e) {
            getReporter().logException(e);
        }

        return output;
    }

    @Override
    public String hash(String input) {
        try {
            // The result is the Base64 of the SHA-256 digest of the UTF-8 bytes; the 32 digest
            // bytes always encode to a 44-character string.
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            digester.reset();

            byte[] hashBytes = digester.digest(input.getBytes("UTF-8"));

            return new String(Base64.encode(hashBytes, Base64.NO_WRAP));
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException exc) {
            // Unlike encrypt and decrypt, this method throws its failures as an Error; Java
            // requires every platform to provide SHA-256 and UTF-8.
            throw new Error(exc);
        }
    }

    private PublicKey getPublicKey() {
        if (!isSupported())
            throw new UnsupportedOperationException("Encryption attempted when not supported");

        return loadPublicKey();
    }

    private PrivateKey getPrivateKey() {
        if (!isSupported())
            throw new UnsupportedOperationException("Encryption attempted when not supported");

        return loadPrivateKey();
    }

    private Logger getReporter() {
        // The reporter is read from the current factory on each call.
        return cryptoFactory.getReporter();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private KeyStore getKeyStore()
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Each call creates and loads a new KeyStore object over the same Android keystore;
        // nothing is cached between calls.
        return cryptoFactory.createKeyStore("AndroidKeyStore");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private KeyPairGenerator getKeyPairGenerator() throws NoSuchAlgorithmException, NoSuchProviderException {
        return cryptoFactory.createKeyPairGenerator("RSA", "AndroidKeyStore");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean ensureKeyPair() {
        try {
            KeyStore keyStore = getKeyStore();

            // If a key with the same identifier already exists, reuse it.
            if (!keyStore.containsAlias("RSAKey")) {
                createKeyPair("RSAKey");
            }
        } catch (Exception e) {
            getReporter().logException(e);
            return false;
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void createKeyPair(String alias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // The certificate is valid from now until 100 years ahead; the subject and the serial
        // number are fixed values.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 100);

        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=ExampleApp, O=Android Authority"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime());

        KeyPairGeneratorSpec spec = builder.build();
        KeyPairGenerator generator = getKeyPairGenerator();
        generator.initialize(spec);
        // The pair is not kept here: generating with an AndroidKeyStore spec stores it under the
        // alias, where loadPublicKey and loadPrivateKey find it.
        generator.generateKeyPair();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private PublicKey loadPublicKey() {
        try {
            KeyStore keyStore = getKeyStore();
            // The entry is cast to PrivateKeyEntry; a missing alias makes getEntry return null,
            // and the exception that follows is logged and gives a null key.
            KeyStore.PrivateKeyEntry privateKeyEntry =
                    (KeyStore.PrivateKeyEntry) keyStore.getEntry("RSAKey", null);

            // The public key is taken from the entry's certificate.
            return privateKeyEntry.getCertificate().getPublicKey();
        } catch (Exception e) {
            getReporter().logException(e);
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private PrivateKey loadPrivateKey() {
        try {
            KeyStore keyStore = getKeyStore();
            KeyStore.PrivateKeyEntry privateKeyEntry =
                    (KeyStore.PrivateKeyEntry) keyStore.getEntry("RSAKey", null);

            return privateKeyEntry.getPrivateKey();
        } catch (Exception e) {
            getReporter().logException(e);
        }

        return null;
    }

    /**
     * The interface through which RsaEncryptor reaches the keystore, the key pair generator and
     * the error reporter.
     */
    public interface CryptoFactory {
        KeyStore createKeyStore(String name) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

        KeyPairGenerator createKeyPairGenerator(String algorithm, String provider)
                throws NoSuchAlgorithmException, NoSuchProviderException;

        Logger getReporter();
    }

}
