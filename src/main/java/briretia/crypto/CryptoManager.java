/*
 * Encrypts and decrypts whole files with AES in CBC mode, using a key derived from a password by
 * PBKDF2. Each encrypted file starts with a header holding a 4-byte marker, the random salt and
 * the IV, so decryption can rebuild the same key and cipher state. Both file operations load the
 * whole source into memory through readAllBytes. The class also computes hex file digests, scores
 * password strength from 0 to 5 with a matching label, and generates random passwords. Salts, IVs
 * and passwords all draw on newSecureRandom.
 */
package briretia.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptoManager — chiffrement AES-256-CBC avec dérivation PBKDF2.
 * Format : MAGIC(4) + salt(16) + iv(16) + ciphertext
 */
public class CryptoManager {

    /**
     * ALGORITHM only names the key type for SecretKeySpec, while CIPHER_ALG is the full
     * transformation; with PKCS5 padding the ciphertext length is a multiple of 16 bytes.
     */
    private static final String ALGORITHM  = "AES";
    private static final String CIPHER_ALG = "AES/CBC/PKCS5Padding";
    private static final String KDF        = "PBKDF2WithHmacSHA256";
    /**
     * Only the salt is stored per file, so changing ITERATIONS or KEY_SIZE makes files written
     * earlier impossible to decrypt.
     */
    private static final int    ITERATIONS = 65536;
    private static final int    KEY_SIZE   = 256;
    private static final int    SALT_SIZE  = 16;
    private static final int    IV_SIZE    = 16;
    /**
     * The header is MAGIC(4) + salt(16) + IV(16) = 36 bytes, and decryptFile compares the marker
     * byte by byte.
     */
    private static final byte[] MAGIC      = {'P','A','E','N'};

    /* ═══════════════════════════════════════════════════════════════
                              CHIFFREMENT
     ═══════════════════════════════════════════════════════════════ */

    /**
     * Chiffre un fichier source → fichier dest.
     * @param password mot de passe en clair
     */
    public void encryptFile(File src, File dst, char[] password) throws Exception {
        // A fresh salt and IV on every call mean the same password and plaintext give different
        // output each time.
        SecureRandom rng   = newSecureRandom();
        byte[]       salt  = new byte[SALT_SIZE];
        byte[]       iv    = new byte[IV_SIZE];
        rng.nextBytes(salt);
        rng.nextBytes(iv);

        SecretKey key    = deriveKey(password, salt);
        Cipher    cipher = Cipher.getInstance(CIPHER_ALG);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

        byte[] plain = readAllBytes(src);
        byte[] enc   = cipher.doFinal(plain);
        // Only the plaintext copy is zeroed; the ciphertext and the derived key are left as they
        // are.
        Arrays.fill(plain, (byte) 0); // efface données en clair

        // The write order must match the parse order in decryptFile; FileOutputStream creates dst
        // or truncates an existing one.
        try (FileOutputStream fos = new FileOutputStream(dst)) {
            fos.write(MAGIC);
            fos.write(salt);
            fos.write(iv);
            fos.write(enc);
        }
    }

    /* ═══════════════════════════════════════════════════════════════
                             DÉCHIFFREMENT
     ═══════════════════════════════════════════════════════════════ */

    /**
     * Déchiffre un fichier PAEN source → fichier dest.
     */
    public void decryptFile(File src, File dst, char[] password) throws Exception {
        byte[] data = readAllBytes(src);
        // The minimum is the 36-byte header; anything shorter cannot hold a salt and IV.
        if (data.length < MAGIC.length + SALT_SIZE + IV_SIZE)
            throw new IllegalArgumentException("Fichier trop court ou format invalide");

        // Vérification magic bytes
        for (int i = 0; i < MAGIC.length; i++)
            if (data[i] != MAGIC[i])
                throw new IllegalArgumentException("Format PAEN invalide ou fichier non chiffré");

        // Offsets: salt at bytes 4–19, IV at 20–35, ciphertext from byte 36 to the end.
        int    pos  = MAGIC.length;
        byte[] salt = Arrays.copyOfRange(data, pos, pos + SALT_SIZE); pos += SALT_SIZE;
        byte[] iv   = Arrays.copyOfRange(data, pos, pos + IV_SIZE);   pos += IV_SIZE;
        byte[] enc  = Arrays.copyOfRange(data, pos, data.length);

        // The same password with the stored salt reproduces the key used by encryptFile.
        SecretKey key    = deriveKey(password, salt);
        Cipher    cipher = Cipher.getInstance(CIPHER_ALG);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

        // Déchiffre (lève BadPaddingException si mauvais mot de passe)
        byte[] plain = cipher.doFinal(enc);
        // dst is opened only after doFinal succeeds, so a wrong password throws before dst is
        // created or truncated.
        try (FileOutputStream fos = new FileOutputStream(dst)) {
            fos.write(plain);
        }
        Arrays.fill(plain, (byte) 0);
    }

    /* ═══════════════════════════════════════════════════════════════
                              HACHAGE
     ═══════════════════════════════════════════════════════════════ */

    /**
     * Calcule le hash d'un fichier.
     * @param algorithm "MD5", "SHA-1", "SHA-256", "SHA-512"
     * @return chaîne hexadécimale minuscule
     */
    public String hashFile(File file, String algorithm) throws Exception {
        // getInstance throws NoSuchAlgorithmException for an unknown name; reading in 64 KiB
        // chunks means no size cap applies here.
        MessageDigest md  = MessageDigest.getInstance(algorithm);
        byte[]        buf = new byte[65536];
        try (FileInputStream fis = new FileInputStream(file)) {
            int len;
            while ((len = fis.read(buf)) > 0) md.update(buf, 0, len);
        }
        byte[]        digest = md.digest();
        StringBuilder sb     = new StringBuilder(digest.length * 2);
        // %02x on a byte gives two hex digits even for negative values, e.g. 0x0F → "0f", -1 →
        // "ff".
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** @return true si le hash calculé correspond à expectedHex (insensible à la casse). */
    public boolean verifyHash(File file, String algorithm, String expectedHex) throws Exception {
        // expectedHex is trimmed and compared ignoring case; a null expectedHex throws
        // NullPointerException.
        return hashFile(file, algorithm).equalsIgnoreCase(expectedHex.trim());
    }

    /* ═══════════════════════════════════════════════════════════════
                           FORCE MOT DE PASSE
     ═══════════════════════════════════════════════════════════════ */

    /**
     * Évalue la force d'un mot de passe.
     * @return 0 (très faible) à 5 (très fort)
     */
    public int passwordStrength(char[] pwd) {
        if (pwd == null || pwd.length == 0) return 0;
        boolean maj = false, min = false, chiffre = false, spec = false;
        // Each character counts in exactly one class, so spaces and accented punctuation count as
        // special.
        for (char c : pwd) {
            if      (Character.isUpperCase(c))  maj     = true;
            else if (Character.isLowerCase(c))  min     = true;
            else if (Character.isDigit(c))      chiffre = true;
            else                                spec    = true;
        }
        int score = 0;
        // Length gives up to 3 points and character classes up to 4, so the raw maximum of 7 is
        // capped at 5; e.g. "Abcdefgh" scores 1 + 1 + 1 = 3 and "Abcdefgh1!" scores 5.
        if (pwd.length >= 8)  score++;
        if (pwd.length >= 12) score++;
        if (pwd.length >= 16) score++;
        if (maj)     score++;
        if (min)     score++;
        if (chiffre) score++;
        if (spec)    score++;
        return Math.min(score, 5);
    }

    /**
     * Scores 0 and 1 share a label, and any value outside 0–4, negative ones included, falls to
     * "Très fort".
     */
    public String strengthLabel(int score) {
        switch (score) {
            case 0: case 1: return "Très faible";
            case 2:         return "Faible";
            case 3:         return "Moyen";
            case 4:         return "Fort";
            default:        return "Très fort";
        }
    }

    /* ═══════════════════════════════════════════════════════════════
                               HELPERS
     ═══════════════════════════════════════════════════════════════ */

    private SecretKey deriveKey(char[] password, byte[] salt) throws Exception {
        // KEY_SIZE is in bits, so PBKDF2 yields a 32-byte AES-256 key.
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_SIZE);
        try {
            SecretKeyFactory skf = SecretKeyFactory.getInstance(KDF);
            byte[]           raw = skf.generateSecret(spec).getEncoded();
            return new SecretKeySpec(raw, ALGORITHM);
        } finally {
            // The finally block clears the spec's password even when key generation throws.
            spec.clearPassword(); // efface le mot de passe PBEKeySpec
        }
    }

    /** Génère un mot de passe aléatoire de la longueur demandée. */
    public char[] generatePassword(int length) {
        // The alphabet has 81 characters, each picked uniformly by nextInt; length 0 returns an
        // empty array and a negative length throws NegativeArraySizeException.
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()_+-=[]{}|";
        SecureRandom rng = newSecureRandom();
        char[]       pwd = new char[length];
        for (int i = 0; i < length; i++)
            pwd[i] = chars.charAt(rng.nextInt(chars.length()));
        return pwd;
    }

    private SecureRandom newSecureRandom() {
        // Falls back to the default SecureRandom when no provider offers SHA1PRNG.
        try { return SecureRandom.getInstance("SHA1PRNG"); }
        catch (NoSuchAlgorithmException e) { return new SecureRandom(); }
    }

    private byte[] readAllBytes(File f) throws IOException {
        // The cap of 536,870,912 bytes is below Integer.MAX_VALUE, so the int cast on the next
        // line cannot overflow.
        if (f.length() > 512L * 1024 * 1024)
            throw new IOException("Fichier trop volumineux pour le chiffrement en mémoire (>512 Mo)");
        byte[] buf = new byte[(int) f.length()];
        try (FileInputStream fis = new FileInputStream(f)) {
            // Reads until the buffer is full or read returns 0 or -1; if the file shrinks
            // meanwhile, the remaining bytes stay zero.
            int off = 0, len;
            while (off < buf.length && (len = fis.read(buf, off, buf.length - off)) > 0) off += len;
        }
        return buf;
    }
}
