/*
 * Singleton crypto helper that creates RSA and libsodium signing key pairs. It stores them in
 * SharedPreferences, with the private halves encrypted under a password-derived AES key, and
 * decrypts them on demand. It also wraps RSA PKCS#1 encryption, AES/CBC data and file streams, and
 * detached signatures, and converts RSA keys to and from PKCS#1 PEM with Bouncy Castle.
 * getInstance must run first: it loads the bundled public.key asset into a static field and binds
 * the preferences. Decrypted private keys are cached in fields until reInit or
 * setSharedPreferences clears them, so switching stores or passwords needs one of those calls.
 */
package dorreren.me;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.interfaces.PwHash;
import com.sun.jna.Memory;
import com.sun.jna.NativeLong;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemObjectGenerator;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

import dorreren.me.files.CipherOutputStreamEx;

public class RsaUtils {
    /**
     * Preference names used by saveKeys and the getters; the private entries hold Base64 of
     * AES-encrypted bytes, while the public entries hold a PEM string (RSA) or Base64 (EdDSA).
     */
    public static String CFG_MY_EDDSAPRIVATE_KEY = "EdDSAprivateKey";
    public static String CFG_MY_EDDSA_PUBLIC_KEY = "EdDSApublicKey";
    public static String CFG_MY_PRIVATE_KEY = "privateKey";
    public static String CFG_MY_PUBLIC_KEY = "publicKey";
    private static RsaUtils instance;
    private static PublicKey serverPublicKey;
    private SharedPreferences pref;
    private Logger log = Logger.getInstanse();
    /**
     * Decrypted private keys, cached after the first successful load; null means the next getter
     * call reads and decrypts the preference entry again.
     */
    private byte[] privateEdDSAKey;
    private RSAPrivateCrtKey privateKey;
    private SodiumAndroid sodium;

    private RsaUtils() {
        // Needs the Application context and its sodium instance to exist before the first
        // getInstance call.
        sodium = Application.getContext().getSodium();
    }

    public void reInit(){
        privateKey=null;
        privateEdDSAKey=null;
    }

    /**
     * Synchronized so concurrent first calls create one instance. The asset is read only while the
     * instance is created; if opening or parsing fails, the error is printed, serverPublicKey
     * stays null, and later calls never retry because instance is already set.
     */
    public static synchronized RsaUtils getInstance(Context context) {
        if (instance == null) {
            instance = new RsaUtils();
            if (serverPublicKey == null) {
                try (InputStream keyStream = context.getAssets().open("public.key")) {
                    serverPublicKey = instance.parsePublicKey(keyStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            instance.pref = AppSettings.getInstance().getSharedPreferences();
        }
        return instance;
    }

    /**
     * The cached keys belong to the old store, so they are dropped and the next getter reads from
     * the new one.
     */
    public void setSharedPreferences(SharedPreferences pref) {
        this.pref = pref;
        privateKey = null;
        privateEdDSAKey = null;
    }

    /**
     * crypto_sign_detached writes the signature into the oversized buffer and its length as an
     * 8-byte native value, and the copy trims the buffer to that length (64 bytes for libsodium's
     * default signature).
     */
    public byte[] signData(byte[] data, byte[] privateEdDSAKey) {
        byte[] sign = new byte[10240];
        Memory sign_len = new Memory(8);
        sodium.crypto_sign_detached(sign, sign_len, data, data.length, privateEdDSAKey);

        return Arrays.copyOf(sign, (int) sign_len.getLong(0));
    }

    /**
     * Derives a 32-byte seed from the password with Argon2i, salted by the name, so the same name
     * and password always give the same key pair on any device. Returns Pair(secret 64 bytes,
     * public 32 bytes), or null if hashing or UTF-8 encoding fails. Each attempt logs an analytics
     * event with the device name.
     */
    public Pair generateEdDSAKeys(String name, String password) {

        try {
            MessageDigest digest = DigestUtils.getSha256Digest();
            // The salt is the first 16 bytes of SHA-256 over "dorreren" + name, so it depends only on
            // the name.
            byte[] salt = Arrays.copyOf(digest.digest(("dorreren" + name).getBytes("utf-8")), 16); // first 16 bytes
            byte[] pwd = password.getBytes(Charset.forName("utf-8"));
            byte[] seed = new byte[32];
            // Costs are 10 passes and 512 * 1024 * 1024 = 536,870,912 bytes of memory, which still
            // fits in an int; a nonzero return (for example, when that memory cannot be allocated)
            // takes the null path below.
            int hash = sodium.crypto_pwhash(seed, 32, pwd, pwd.length, salt, 10, new NativeLong(512 * 1024 * 1024), PwHash.Alg.PWHASH_ALG_ARGON2I13.getValue());
            FirebaseAnalytics firebaseAnalytics = Application.getContext().getFirebaseAnalytics();
            Bundle bundle = new Bundle();
            bundle.putString("device", Utils.getDeviceName());
            if (hash != 0) {
                log.e("crypto_pwhash returned %d", hash);
                firebaseAnalytics.logEvent("EDDSA_GEN_ERROR", bundle);
                return null;
            } else {
                firebaseAnalytics.logEvent("EDDSA_GEN_COMPLETED", bundle);
            }

            byte[] pk = new byte[32], sk = new byte[64];
            int r = sodium.crypto_sign_seed_keypair(pk, sk, seed);
            // A failure here is only logged, and the pair is still returned.
            if (r != 0)
                log.e("crypto_sign_seed_keypair returned %d", r);

            // Secret key first and public key second, the same order generateKeyPair uses.
            return new Pair(sk, pk);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }


    }

    /**
     * Returns Pair(private, public) for a 4096-bit RSA key, or null when no RSA generator is
     * available; generating a key this size is CPU-heavy.
     */
    public Pair generateKeyPair() {
        KeyPairGenerator kpg;
        try {
            kpg = KeyPairGenerator.getInstance("RSA");
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        }
        kpg.initialize(4096);
        KeyPair keyPair = kpg.genKeyPair();
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) keyPair.getPrivate();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();

        return new Pair(privateKey, publicKey);
    }

    /**
     * Uses PKCS#1 v1.5 padding, from the default provider on API 28 and up or from Bouncy Castle
     * ("BC") below that. The input must be one RSA block, for example 512 bytes for a 4096-bit
     * key. Any failure, such as a wrong key or bad padding, is printed and gives null.
     */
    public byte[] decryptData(byte[] encryptedCipher, PrivateKey privateKey) {
        Cipher pkDecryptor = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pkDecryptor = Cipher.getInstance("RSA/None/PKCS1Padding");
            else
                pkDecryptor = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");

            pkDecryptor.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] bytes = pkDecryptor.doFinal(encryptedCipher);
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * AES/CBC stream over the file; returns null if the cipher cannot be set up or the file cannot
     * be opened, and the caller owns and must close the stream.
     */
    public InputStream decryptFile(File file, byte[] aesKey, byte[] aesIv) {
        try {
            Cipher aesDecryptor = getAesDecryptor(aesKey, aesIv);
            return new CipherInputStream(new FileInputStream(file), aesDecryptor);
        } catch (Exception e) {
            log.e("Can't decrypt file ", e);
        }
        return null;
    }


    /**
     * Mirror of decryptFile for writing; returns null if the cipher or the file stream cannot be
     * created.
     */
    public CipherOutputStreamEx encryptFile(String file, byte[] aesKey, byte[] aesIv) {
        try {
            Cipher aesEncryptor = getAesEncryptor(aesKey, aesIv);
            return new CipherOutputStreamEx(new FileOutputStream(file), aesEncryptor);
        } catch (Exception e) {
            log.e("Can't encrypt file ", e);
        }
        return null;
    }


    /**
     * With customCipher set, the transformation is PKCS#1 v1.5 chosen per API level as in
     * decryptData; otherwise it is the provider's default for "RSA". Under PKCS#1 v1.5, input is
     * limited to the modulus length minus 11 bytes, for example 501 bytes for a 4096-bit key;
     * failures are logged and give null.
     */
    public byte[] encryptData(boolean customCipher, byte[] data, PublicKey key) {
        try {
            Cipher cipher;
            if (customCipher) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
                else
                    cipher = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
            } else {
                cipher = Cipher.getInstance("RSA");
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] r = cipher.doFinal(data);
            return r;
        } catch (Exception e) {
            log.e("Can't encrypt data! ", e);
        }
        return null;
    }

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws to the caller.
     */
    public Cipher getAesEncryptor(byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), paramSpec);
        return cipher;
    }

    public Cipher getAesDecryptor(byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), paramSpec);
        return cipher;
    }

    /**
     * Same setup as getAesEncryptor plus doFinal, but errors give null instead of an exception.
     * PKCS5 padding rounds the output up to the next multiple of 16, so 20 bytes become 32 and 16
     * bytes also become 32.
     */
    public byte[] aesEncrypt(byte[] data, byte[] key, byte[] iv) {
        try {
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), paramSpec);
            byte[] r = cipher.doFinal(data);
            return r;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike aesEncrypt, failures such as a wrong key (which usually shows as BadPaddingException)
     * propagate to the caller.
     */
    public byte[] aesDecrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), paramSpec);
        byte[] bytes = cipher.doFinal(data);
        return bytes;
    }

    /**
     * Verification returns 0 on a match. Any mismatch is logged with the hex values of the
     * signature, data and key; when returnTrueAlways is set the method returns true regardless, so
     * only the log shows the failure.
     */
    public boolean isSignValid(byte[] sign, byte[] data, byte[] publicEdDSAKey, boolean returnTrueAlways) {
        int r = sodium.crypto_sign_verify_detached(sign, data, data.length, publicEdDSAKey);
        if (r != 0)
            log.e("Wrong sign (%d)! signature: %s data: %s publicKey: %s fromMessage: %b", r, Utils.bytesToHex(sign), Utils.bytesToHex(data), Utils.bytesToHex(publicEdDSAKey), returnTrueAlways);

        if (returnTrueAlways)
            return true;
        else
            return r == 0;
    }

    public boolean isSignValid(byte[] sign, byte[] data, byte[] publicEdDSAKey) {
        return isSignValid(sign, data, publicEdDSAKey, false);
    }


    /**
     * The stored PEM is trimmed and given exactly one trailing newline.
     */
    public String getPublicKeyString() {
        if (pref == null)
            return null;
        String key = pref.getString(CFG_MY_PUBLIC_KEY, null);
        if (key != null)
            return key.trim() + "\n";
        return null;
    }

    /**
     * passbytes is a hex string decoded into the AES key. The plain key is cached before
     * encryption, so the cache holds it even if encryption fails. This overload commits
     * synchronously itself, while the other overload leaves committing to the caller.
     */
    public void saveKeys(String passbytes, byte[] privateEdDSAKey, byte[] publicEdDSAKey, SharedPreferences.Editor editor) {

        this.privateEdDSAKey = privateEdDSAKey;

        byte[] encryptedEdDSAPrivate = null;
        try {
            encryptedEdDSAPrivate = getEncryptor(Utils.hexToBytes(passbytes)).doFinal(privateEdDSAKey);
            editor
                    .putString(CFG_MY_EDDSA_PUBLIC_KEY, Base64.encodeToString(publicEdDSAKey, Base64.DEFAULT))
                    .putString(CFG_MY_EDDSAPRIVATE_KEY, Base64.encodeToString(encryptedEdDSAPrivate, Base64.DEFAULT))
                    .commit();
        } catch (Exception e) {
            log.e("Can't encrypt eddsa private key!", e);
        }
    }

    /**
     * Writes the RSA public key as PEM and the private keys AES-encrypted and Base64-encoded.
     * Nothing is committed: the caller must commit or apply the returned editor.
     */
    public SharedPreferences.Editor saveKeys(RSAPrivateCrtKey privateKey, RSAPublicKey publicKey, String pass, byte[] privateEdDSAKey, byte[] publicEdDSAKey, SharedPreferences.Editor editor) {
        String privKey = keyToString(privateKey);
        String pubKey = keyToString(publicKey);

        this.privateEdDSAKey = privateEdDSAKey;

        byte[] encryptedPrivKey = null;
        byte[] encryptedEdDSAPrivate = null;
        try {
            // Each key gets its own fresh cipher from getEncryptor; the same hex-decoded bytes
            // must later be passed to getMyPrivateKey and getPrivateEdDSAKey.
            encryptedPrivKey = getEncryptor(Utils.hexToBytes(pass)).doFinal(privKey.getBytes("utf-8"));
            encryptedEdDSAPrivate = getEncryptor(Utils.hexToBytes(pass)).doFinal(privateEdDSAKey);
        } catch (Exception e) {
            log.e("Can't encrypt private key!", e);
        }
        editor.putString(CFG_MY_PUBLIC_KEY, pubKey)
                .putString(CFG_MY_EDDSA_PUBLIC_KEY, Base64.encodeToString(publicEdDSAKey, Base64.DEFAULT))
                .putString(CFG_MY_EDDSAPRIVATE_KEY, Base64.encodeToString(encryptedEdDSAPrivate, Base64.DEFAULT))
                .putString(CFG_MY_PRIVATE_KEY, Base64.encodeToString(encryptedPrivKey, Base64.DEFAULT));
        return editor;
    }

    /**
     * password is the raw AES key bytes, the hex-decoded form of what saveKeys received. If
     * decryption fails, the cache stays null and null is returned, so the next call tries again.
     * Unlike getPublicEdDSAKey, this method does not check pref for null.
     */
    public byte[] getPrivateEdDSAKey(byte[] password) {
        if (privateEdDSAKey == null) {
            String key = pref.getString(CFG_MY_EDDSAPRIVATE_KEY, null);
            if (key == null)
                return null;
            byte[] bytes = Base64.decode(key, Base64.DEFAULT);
            try {
                // Plain "AES" with no mode is used, as in getEncryptor, so both sides get the same
                // provider default.
                Cipher c = Cipher.getInstance("AES");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password, "AES"));
                privateEdDSAKey = c.doFinal(bytes);
            } catch (Exception e) {
                log.e("Can't decrypt my EdDSA private key", e);
            }
        }
        return privateEdDSAKey;
    }

    public byte[] getPublicEdDSAKey() {
        if (pref == null)
            return null;
        String key = pref.getString(CFG_MY_EDDSA_PUBLIC_KEY, null);
        if (key == null)
            return null;
        return Utils.fromBase64(key);
    }


    /**
     * Decrypts the stored PEM with the given AES key bytes, parses it and caches the result; a
     * decrypt or parse failure returns null without caching.
     */
    public RSAPrivateCrtKey getMyPrivateKey(byte[] bytes) {
        if (privateKey == null) {

            String privKey = null;
            byte[] encryptedKey = Base64.decode(pref.getString(CFG_MY_PRIVATE_KEY, null), Base64.DEFAULT);
            try {
                Cipher c = Cipher.getInstance("AES");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes, "AES"));
                // Decoded with the platform charset; the PEM text is ASCII, so this matches the
                // UTF-8 bytes that saveKeys encrypted.
                privKey = new String(c.doFinal(encryptedKey));
            } catch (Exception e) {
                log.e("Can't decrypt my private key", e);
            }

            privateKey = privKey == null ? null : (RSAPrivateCrtKey) parsePrivateKey(privKey);
            return privateKey;
        } else
            return privateKey;
    }


    /**
     * Plain "AES" transformation, paired with the decryptors in the two getters. On error the
     * stack trace is printed and the result is either null or a cipher whose init failed; either
     * way the caller's doFinal throws.
     */
    public Cipher getEncryptor(byte[] bytes) {
        Cipher c = null;
        try {
            c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes, "AES"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }


    /**
     * Encodes the modulus and exponent as a PKCS#1 RSAPublicKey in DER inside an "RSA PUBLIC KEY"
     * PEM block, which parsePublicKey reads back.
     */
    public String keyToString(RSAPublicKey key) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        PemWriter pemWriter = new PemWriter(new OutputStreamWriter(byteOut));
        try {
            pemWriter.writeObject(new PemObjectGenerator() {
                @Override
                public PemObject generate() {
                    ByteArrayOutputStream derOutputStream = new ByteArrayOutputStream();
                    org.bouncycastle.asn1.pkcs.RSAPublicKey rsaPublicKey = new org.bouncycastle.asn1.pkcs.RSAPublicKey(key.getModulus(), key.getPublicExponent());
                    ASN1OutputStream asn1OutputStream = new ASN1OutputStream(derOutputStream);
                    try {
                        asn1OutputStream.writeObject(rsaPublicKey.toASN1Primitive());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    PemObject pemObject = new PemObject("RSA PUBLIC KEY", derOutputStream.toByteArray());

                    return pemObject;
                }
            });
            // Closing flushes the OutputStreamWriter into byteOut; without it the returned string
            // could be empty or partial.
            pemWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String(byteOut.toByteArray());
    }

    /**
     * Same as the public overload, but writes all CRT fields as a PKCS#1 "RSA PRIVATE KEY" block
     * that parsePrivateKey reverses.
     */
    public String keyToString(RSAPrivateCrtKey key) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        PemWriter pemWriter = new PemWriter(new OutputStreamWriter(byteOut));
        try {
            pemWriter.writeObject(new PemObjectGenerator() {
                @Override
                public PemObject generate() {
                    ByteArrayOutputStream derOutputStream = new ByteArrayOutputStream();
                    RSAPrivateKey rsaPrivateKey = new RSAPrivateKey(key.getModulus(), key.getPublicExponent(),
                            key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(),
                            key.getPrimeExponentQ(), key.getCrtCoefficient());
                    ASN1OutputStream asn1OutputStream = new ASN1OutputStream(derOutputStream);
                    try {
                        asn1OutputStream.writeObject(rsaPrivateKey.toASN1Primitive());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    PemObject pemObject = new PemObject("RSA PRIVATE KEY", derOutputStream.toByteArray());

                    return pemObject;
                }
            });
            pemWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String(byteOut.toByteArray());
    }


    public PrivateKey parsePrivateKey(String strKey) {
        return parsePrivateKey(new PemReader(new InputStreamReader(new ByteArrayInputStream(strKey.getBytes()))));
    }

    /**
     * Reads the first PEM object and expects PKCS#1 RSAPrivateKey content, as keyToString writes
     * it. Any failure, including text with no PEM object, is printed and gives null.
     */
    private PrivateKey parsePrivateKey(PemReader reader) {
        try {
            PrivateKey privateKey;
            PemObject pemObject = reader.readPemObject();
            RSAPrivateKey pkcs1 = RSAPrivateKey.getInstance(new ASN1InputStream(pemObject.getContent()).readObject());
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(pkcs1.getModulus(), pkcs1.getPublicExponent(),
                    pkcs1.getPrivateExponent(), pkcs1.getPrime1(), pkcs1.getPrime2(), pkcs1.getExponent1(),
                    pkcs1.getExponent2(), pkcs1.getCoefficient());
            privateKey = keyFactory.generatePrivate(spec);

            return privateKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the stream as UTF-8; the String overload below uses the platform charset instead.
     */
    public PublicKey parsePublicKey(InputStream stream) {
        return parsePublicKey(new PemReader(new InputStreamReader(stream, Charset.forName("UTF-8"))));
    }

    public PublicKey parsePublicKey(String strKey) {
        return parsePublicKey(new PemReader(new InputStreamReader(new ByteArrayInputStream(strKey.getBytes()))));
    }

    /**
     * Same flow as parsePrivateKey but for PKCS#1 RSAPublicKey content; failures are logged and
     * give null.
     */
    private PublicKey parsePublicKey(PemReader reader) {
        try {
            PublicKey publicKey;
            PemObject pemObject = reader.readPemObject();
            org.bouncycastle.asn1.pkcs.RSAPublicKey pkcs1 = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(new ASN1InputStream(pemObject.getContent()).readObject());
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec spec = new RSAPublicKeySpec(pkcs1.getModulus(), pkcs1.getPublicExponent());
            publicKey = keyFactory.generatePublic(spec);

            return publicKey;
        } catch (Exception e) {
            log.e("Can't parse PublicKey", e);
        }
        return null;
    }

}
