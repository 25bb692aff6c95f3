/*
 * Encrypts and decrypts small byte arrays with an AES-256 GCM key kept in the Android keystore
 * under a fixed alias. encrypt outputs a 12-byte IV followed by the ciphertext and a 16-byte tag,
 * and decrypt expects exactly that layout. Both bind the same fixed AAD bytes, so a blob only
 * decrypts under the same AAD. Only encrypt may create the key; decrypt refuses to create one.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import kotlin.text.Charsets;

public abstract class SessionCrypto {
   public static final byte[] AAD_BYTES;
   public static final Object KEY_LOCK;

   static {
      // These AAD bytes are fixed for the process; changing them makes every existing blob fail
      // authentication.
      byte[] bytes = "com.example.user/session:v1".getBytes(Charsets.UTF_8);
      AAD_BYTES = bytes;
      KEY_LOCK = new Object();
   }

   public static SecretKey getOrCreateKey(boolean create) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
      SecretKey key;
      // The lock serialises lookup and creation, so two threads cannot both generate a key for the
      // alias.
      synchronized (KEY_LOCK) {
         KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
         keyStore.load(null);
         Key existing = keyStore.getKey("com.dorderix.vpn_user.session.v1", null);
         if (existing instanceof SecretKey) {
            key = (SecretKey)existing;
         } else {
            // A missing key when create is false, or an alias that exists but holds no secret key,
            // throws instead of overwriting the entry.
            if (!create || keyStore.containsAlias("com.dorderix.vpn_user.session.v1")) {
               throw new IllegalStateException("Check failed.");
            }

            // Purpose 3 combines encrypt and decrypt. Randomized encryption makes the keystore
            // supply the IV, so encrypt never passes one of its own.
            KeyGenParameterSpec spec = (new KeyGenParameterSpec.Builder("com.dorderix.vpn_user.session.v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)).setKeySize(256).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setRandomizedEncryptionRequired(true).build();
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(spec);
            key = generator.generateKey();
         }
      }

      return key;
   }

   public static byte[] encrypt(byte[] plaintext) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
      // Accepts 1 to 65536 bytes; empty or larger input is logged and returns null instead of
      // throwing.
      if (!(1 <= plaintext.length) || !(plaintext.length < 65537)) {
         CheckLog.error("Failed requirement.");
         return null;
      } else {
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(true));
         cipher.updateAAD(AAD_BYTES);
         byte[] iv = cipher.getIV();
         // 12 bytes is the IV length that decrypt slices off; any other length is rejected so that
         // the output layout stays parseable.
         if (iv.length != 12) {
            CheckLog.error("Failed requirement.");
            return null;
         } else {
            byte[] sealed = cipher.doFinal(plaintext);
            // Output layout: IV followed by ciphertext and tag.
            byte[] output = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, output, iv.length, sealed.length);
            return output;
         }
      }
   }

   public static byte[] decrypt(byte[] blob) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
      // The bounds follow the layout: 29 = 12 IV + 1 byte + 16 tag, and 65564 = 12 + 65536 + 16,
      // which matches encrypt's plaintext limits.
      if (blob.length >= 29 && blob.length <= 65564) {
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         Checks.checkSize(12, blob.length);
         byte[] iv = Arrays.copyOfRange(blob, 0, 12);
         // A 128-bit tag length matches the 16-byte tag that encrypt appends; an altered blob or
         // different AAD makes doFinal throw instead of returning data.
         cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(false), new GCMParameterSpec(128, iv));
         cipher.updateAAD(AAD_BYTES);
         return cipher.doFinal(blob, 12, blob.length - 12);
      } else {
         CheckLog.error("Failed requirement.");
         return null;
      }
   }
}
