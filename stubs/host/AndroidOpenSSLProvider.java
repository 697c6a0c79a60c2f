/*
 * Registers a provider under the name "AndroidOpenSSL" that offers only AES/CBC/NoPadding, each
 * instance forwarding every call to a SunJCE cipher it creates on first use.
 */
package host;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.ShortBufferException;

/**
 * STAND-IN for Android's security provider "AndroidOpenSSL", which Device asks for by name and which
 * Robolectric, the app's host here, lacks (it has Conscrypt). It offers only what the app uses,
 * AES/CBC/NoPadding, by handing the work to the JVM's own AES. Installed by the README's start and the
 * tests through AndroidHost, never by the app.
 */
public class AndroidOpenSSLProvider extends Provider {

    public AndroidOpenSSLProvider() {
        super("AndroidOpenSSL", "1.0", "Stand-in for Android's AndroidOpenSSL provider: AES/CBC/NoPadding");
        put("Cipher.AES/CBC/NoPadding", AesCbc.class.getName());
    }

    public static class AesCbc extends CipherSpi {
        private Cipher cipher;

        private Cipher cipher() {
            if (cipher == null) {
                try {
                    cipher = Cipher.getInstance("AES/CBC/NoPadding", "SunJCE");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return cipher;
        }

        /**
         * Both arguments are ignored in this stub; the cipher stays CBC without padding whatever
         * is asked for.
         */
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher().getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return cipher().getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher().getParameters(); }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            cipher().init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            cipher().init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
            cipher().init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int length) {
            return cipher().update(input, offset, length);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) throws ShortBufferException {
            return cipher().update(input, offset, length, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int length)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher().doFinal(input, offset, length);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher().doFinal(input, offset, length, output, outputOffset);
        }
    }
}
