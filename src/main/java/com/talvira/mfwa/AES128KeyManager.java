package com.talvira.mfwa;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds a random AES-128 session key and hands out CBC ciphers that use it.
 */
public class AES128KeyManager {
    
    private SecretKey m_symmetricKey;
    private SecureRandom m_secrand = new SecureRandom();


    /**
     * Generate a random key, managed by the inner secure random
     */
    public AES128KeyManager(){
        // 16 bytes = 128-bit AES key
        byte[] key = new byte[16];
        m_secrand.nextBytes(key);
        m_symmetricKey = new SecretKeySpec(key, "AES");
    }
    
    /**
     * Gets a new cipher in the direction specified
     */
    public Cipher getNewCipher(int direction) throws Exception {
        // PKCS5 padding rounds ciphertext up to whole 16-byte blocks, so 20 plaintext bytes become
        // 32.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is drawn from the secure random on each init
        cipher.init(direction, m_symmetricKey, m_secrand);
        // Each call yields a fresh cipher and IV; callers must keep the IV with the ciphertext.
        return cipher;
    }
    
    /** Use very carefully, this is raw bytes */
    public byte[] getSymmetricKey(){
        // Returns the 16 key bytes; whoever holds them can decrypt everything under this key.
        return m_symmetricKey.getEncoded();
    }
    
}
