/*
 * Decrypts AES data held in a byte array or read fully from a stream. decryptStream drains the
 * stream through readStreamBytes and then hands the bytes to decryptAes, which builds a key spec
 * and a cipher for the plain "AES" transformation and runs a single doFinal. A read failure in
 * readStreamBytes is printed and returned as null rather than thrown.
 */
package app.effect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    public static byte[] decryptAes(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        // The constant 2 is Cipher.DECRYPT_MODE; the bare "AES" name leaves the mode and padding
        // to the provider's defaults, so the data must have been encrypted the same way.
        cipher.init(2, keySpec);

        return cipher.doFinal(data);
    }

    public static byte[] decryptStream(byte[] key, InputStream inputStream) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data = readStreamBytes(inputStream);

        return decryptAes(key, data);
    }

    public static byte[] readStreamBytes(InputStream inputStream) {
        byte[] data = new byte[1024];
        ByteArrayOutputStream outputStream;
        try {
            outputStream = new ByteArrayOutputStream();

            while (true) {
                // Each read fills at most the 1024-byte buffer; -1 marks the end of the stream,
                // and only the count actually read is copied out.
                int readed = inputStream.read(data);
                if (readed == -1) {
                    break;
                }
                outputStream.write(data, 0, readed);
            }

            // The caller's stream is closed here, so it can't be reused afterwards; closing the
            // ByteArrayOutputStream keeps its contents available to toByteArray.
            inputStream.close();
            outputStream.close();

            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
