/*
 * Tests the file-transfer rules: how incoming names are made safe to store, how transfer ids and
 * tokens are formed and checked, where a resumed transfer restarts, and which FileCode rejects a
 * FileOffer. The offer helper builds a valid default offer, so each check changes one field.
 */
package com.pelnefen.mitten.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FileRulesTest {
    /**
     * A 64-character lowercase hex string, the shape the offer check accepts as a SHA-256.
     */
    private val sha = "0123456789abcdef".repeat(4)
    private fun offer(id: String = "t-1", size: Long = 10, sha256: String = sha) =
        FileOffer(id, "a.pdf", size, "application/pdf", sha256)

    @Test fun sanitizeKeepsNamesOffPathsAndWithinLength() {
        // Path separators and colons become underscores, so a name cannot reach outside the target
        // folder.
        assertEquals("_.._etc_passwd", FileRules.sanitize("/../etc/passwd"))
        assertEquals("a_b_c.txt", FileRules.sanitize("a\\b:c.txt"))
        // Leading dots are stripped, so a name cannot become a hidden file.
        assertEquals("bashrc", FileRules.sanitize("..bashrc"))
        // A name that trims to nothing falls back to "파일".
        assertEquals("파일", FileRules.sanitize(" .. "))
        // The right-to-left override is replaced, so it cannot reverse how the extension is shown.
        assertEquals("evil_fdp.exe", FileRules.sanitize("evil\u202Efdp.exe"))
        assertEquals("보고서 최종.pdf", FileRules.sanitize("보고서 최종.pdf"))
        // 300 Hangul syllables take 900 UTF-8 bytes, so the name must be cut while ".pdf" is kept.
        val long = FileRules.sanitize("가".repeat(300) + ".pdf")
        assertTrue(long.endsWith(".pdf"))
        assertTrue(long.encodeToByteArray().size <= FileRules.NAME_MAX_BYTES)
    }

    @Test fun idsAndTokens() {
        val id = FileRules.newTransferId()
        assertTrue(FileRules.isValidId(id))
        assertTrue(id != FileRules.newTransferId())
        assertTrue(FileRules.isValidId("x".repeat(64)))
        assertFalse(FileRules.isValidId("x".repeat(65)))
        assertFalse(FileRules.isValidId(""))
        assertFalse(FileRules.isValidId("../x"))
        assertTrue(FileRules.newToken() != FileRules.newToken())
        // The log shows neither the name nor any part of it, only the extension.
        val log = FileRules.logName("김철수 진단서.pdf")
        assertFalse(log.contains("김철수"))
        assertTrue(log.endsWith(".pdf"))
    }

    @Test fun resumeOffsetStaysInsideTheFile() {
        // A null stored offset starts at 0, an offset equal to the size is kept, and one past the
        // size restarts at 0.
        assertEquals(0, FileRules.resumeOffset(null, 100))
        assertEquals(40, FileRules.resumeOffset(40, 100))
        assertEquals(100, FileRules.resumeOffset(100, 100))
        assertEquals(0, FileRules.resumeOffset(120, 100))
    }

    @Test fun checkRejectsWithFileCodes() {
        assertEquals(FileCode.BAD_OFFER, FileRules.check(offer(id = "a/b"), null))
        assertEquals(FileCode.BAD_OFFER, FileRules.check(offer(size = -1), null))
        assertEquals(FileCode.BAD_OFFER, FileRules.check(offer(sha256 = "zz"), null))
        // The size limit is 2,147,483,648 bytes inclusive; one byte more is TOO_LARGE.
        assertEquals(FileCode.TOO_LARGE, FileRules.check(offer(size = 2_147_483_649L), null))
        assertNull(FileRules.check(offer(size = 2_147_483_648L), null))
        // The second argument is free space: size 11 against 10 fails, 10 against 10 fits, and
        // null skips the space check.
        assertEquals(FileCode.NO_SPACE, FileRules.check(offer(size = 11), 10))
        assertNull(FileRules.check(offer(size = 10), 10))
    }
}
