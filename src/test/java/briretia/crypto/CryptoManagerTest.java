/*
 * Checks CryptoManager in four areas. It covers an encrypt and decrypt round trip through the PAEN
 * file format, and refusal of wrong passwords and of files that are not PAEN. It also checks file
 * digests against known values, and the password strength bands and generator. Each test works on
 * files in its own temporary folder and calls the manager directly.
 */
package briretia.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoManagerTest {

    @TempDir File tmp;
    private final CryptoManager crypto = new CryptoManager();

    @Test
    void encryptThenDecryptGivesTheSameBytes() throws Exception {
        // Accented UTF-8 text checks that every byte comes back exactly, not just the ASCII ones.
        byte[] plain = "Données secrètes de BrireTia".getBytes(StandardCharsets.UTF_8);
        File src = new File(tmp, "a.txt");
        Files.write(src.toPath(), plain);
        File enc = new File(tmp, "a.paen");
        File dec = new File(tmp, "a.out");

        crypto.encryptFile(src, enc, "Mot2Passe!".toCharArray());
        byte[] stored = Files.readAllBytes(enc.toPath());
        // The stored file begins with the four ASCII letters PAEN.
        assertEquals("PAEN", new String(stored, 0, 4, StandardCharsets.US_ASCII));
        // ISO-8859-1 maps every byte to one char, so searching the whole file for secr would find
        // the text had it been stored in the clear.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("secr"));

        crypto.decryptFile(enc, dec, "Mot2Passe!".toCharArray());
        assertArrayEquals(plain, Files.readAllBytes(dec.toPath()));
    }

    @Test
    void wrongPasswordAndForeignFilesAreRefused() throws Exception {
        byte[] plain = new byte[100];
        Arrays.fill(plain, (byte) 'x');
        File src = new File(tmp, "a.bin");
        Files.write(src.toPath(), plain);
        File enc = new File(tmp, "a.paen");
        File dec = new File(tmp, "a.out");
        crypto.encryptFile(src, enc, "juste".toCharArray());

        // CBC padding catches a wrong key all but about once in 256 tries; the plain text never
        // comes back.
        int refused = 0;
        for (String wrong : new String[] {"faux", "autre", "encore"}) {
            try {
                crypto.decryptFile(enc, dec, wrong.toCharArray());
                // A wrong key that slips past the padding check must still yield different bytes.
                assertFalse(Arrays.equals(plain, Files.readAllBytes(dec.toPath())));
            } catch (javax.crypto.BadPaddingException expected) {
                refused++;
            }
        }
        // At least one of the three wrong passwords must end in BadPaddingException.
        assertTrue(refused > 0);

        File notPaen = new File(tmp, "plain.txt");
        // 64 zero bytes lack the PAEN header, and the error names that header.
        Files.write(notPaen.toPath(), new byte[64]);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> crypto.decryptFile(notPaen, dec, "juste".toCharArray()));
        assertTrue(e.getMessage().contains("PAEN"));

        File tooShort = new File(tmp, "short.paen");
        // The header alone is refused too, since nothing follows it.
        Files.write(tooShort.toPath(), "PAEN".getBytes(StandardCharsets.US_ASCII));
        assertThrows(IllegalArgumentException.class,
            () -> crypto.decryptFile(tooShort, dec, "juste".toCharArray()));
    }

    @Test
    void hashesOfAKnownInputAndTheirComparison() throws Exception {
        File f = new File(tmp, "abc.txt");
        Files.write(f.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

        // Digests come out as lower-case hex; these are the standard values for the three bytes
        // abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", crypto.hashFile(f, "MD5"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", crypto.hashFile(f, "SHA-1"));
        String sha256 = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(sha256, crypto.hashFile(f, "SHA-256"));
        // SHA-512 gives 64 bytes, which is 128 hex digits.
        assertEquals(128, crypto.hashFile(f, "SHA-512").length());
        // The comparison ignores surrounding spaces and letter case.
        assertTrue(crypto.verifyHash(f, "SHA-256", "  " + sha256.toUpperCase() + " "));
        // Changing b to c in the digest makes it differ, so the check fails.
        assertFalse(crypto.verifyHash(f, "SHA-256", sha256.replace('b', 'c')));
    }

    @Test
    void passwordStrengthBandsAndGeneratedPasswords() {
        // An empty password falls in the lowest band.
        assertEquals("Très faible", crypto.strengthLabel(crypto.passwordStrength(new char[0])));
        assertEquals("Très faible", crypto.strengthLabel(crypto.passwordStrength("abc".toCharArray())));
        assertEquals("Faible", crypto.strengthLabel(crypto.passwordStrength("abcdefgh".toCharArray())));
        // In these cases each added trait raises the band. abcdefgh is Faible; adding a digit
        // gives Moyen for abcdefg1; an upper-case letter gives Fort for Abcdefg1; a symbol and
        // more length give Très fort for Abcdefgh1!.
        assertEquals("Moyen", crypto.strengthLabel(crypto.passwordStrength("abcdefg1".toCharArray())));
        assertEquals("Fort", crypto.strengthLabel(crypto.passwordStrength("Abcdefg1".toCharArray())));
        assertEquals("Très fort", crypto.strengthLabel(crypto.passwordStrength("Abcdefgh1!".toCharArray())));

        char[] generated = crypto.generatePassword(20);
        assertEquals(20, generated.length);
        assertTrue(crypto.passwordStrength(generated) >= 4);
    }
}
