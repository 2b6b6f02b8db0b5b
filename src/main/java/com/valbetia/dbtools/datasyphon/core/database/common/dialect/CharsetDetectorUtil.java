package com.valbetia.dbtools.datasyphon.core.database.common.dialect;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to detect and repair misaligned database encodings.
 * Uses Oracle NLS_CHARACTERSET-to-Java-Charset mapping and a heuristic validation strategy
 * to verify valid language scripts (Thai, Chinese, Japanese, Cyrillic, Latin Extended).
 */
public class CharsetDetectorUtil {
    private static final Logger logger = LoggerFactory.getLogger(CharsetDetectorUtil.class);

    /**
     * Keys are upper-case Oracle NLS names, and several map to the same Java charset. The map is
     * filled only in the static block.
     */
    private static final Map<String, String> ORACLE_TO_JAVA_CHARSET = new HashMap<>();

    static {
        // Thai / Southeast Asian
        ORACLE_TO_JAVA_CHARSET.put("TH8TISASCII", "TIS-620");
        ORACLE_TO_JAVA_CHARSET.put("MSWIN874", "windows-874");
        ORACLE_TO_JAVA_CHARSET.put("WIN874", "windows-874");
        ORACLE_TO_JAVA_CHARSET.put("WINS487", "windows-874");

        // Japanese
        ORACLE_TO_JAVA_CHARSET.put("JA16SJIS", "Shift_JIS");
        ORACLE_TO_JAVA_CHARSET.put("JA16SJISTILDE", "Windows-31J");
        ORACLE_TO_JAVA_CHARSET.put("JA16EUC", "EUC-JP");
        ORACLE_TO_JAVA_CHARSET.put("JA16EUCTILDE", "EUC-JP");

        // Chinese
        ORACLE_TO_JAVA_CHARSET.put("ZHS16GBK", "GBK");
        ORACLE_TO_JAVA_CHARSET.put("ZHS16CGB231280", "GB2312");
        ORACLE_TO_JAVA_CHARSET.put("ZHT16BIG5", "Big5");
        ORACLE_TO_JAVA_CHARSET.put("ZHT16MSWIN950", "windows-950");

        // Korean
        ORACLE_TO_JAVA_CHARSET.put("KO16KSC5601", "EUC-KR");
        ORACLE_TO_JAVA_CHARSET.put("KO16MSWIN949", "windows-949");

        // Cyrillic / European / Middle Eastern
        ORACLE_TO_JAVA_CHARSET.put("CL8MSWIN1251", "windows-1251");
        ORACLE_TO_JAVA_CHARSET.put("CL8ISO8859P5", "ISO-8859-5");
        ORACLE_TO_JAVA_CHARSET.put("EE8MSWIN1250", "windows-1250");
        ORACLE_TO_JAVA_CHARSET.put("EE8ISO8859P2", "ISO-8859-2");
        ORACLE_TO_JAVA_CHARSET.put("WE8MSWIN1252", "windows-1252");
        ORACLE_TO_JAVA_CHARSET.put("WE8ISO8859P1", "ISO-8859-1");
        ORACLE_TO_JAVA_CHARSET.put("WE8ISO8859P15", "ISO-8859-15");
        ORACLE_TO_JAVA_CHARSET.put("AR8MSWIN1256", "windows-1256");
        ORACLE_TO_JAVA_CHARSET.put("IW8MSWIN1255", "windows-1255");
        ORACLE_TO_JAVA_CHARSET.put("TR8MSWIN1254", "windows-1254");

        // Unicode
        ORACLE_TO_JAVA_CHARSET.put("AL32UTF8", "UTF-8");
        ORACLE_TO_JAVA_CHARSET.put("UTF8", "UTF-8");
        ORACLE_TO_JAVA_CHARSET.put("AL16UTF16", "UTF-16");
    }

    /**
     * Maps an Oracle character set name to a supported Java Charset name.
     */
    public static String mapOracleCharsetToJava(String oracleCharset) {
        // Null or blank input gives null; the lookup is case-insensitive after trimming.
        if (oracleCharset == null || oracleCharset.isBlank()) return null;
        String upper = oracleCharset.trim().toUpperCase();

        if (ORACLE_TO_JAVA_CHARSET.containsKey(upper)) {
            return ORACLE_TO_JAVA_CHARSET.get(upper);
        }

        // Names not in the table pass through only if Java supports them under that name. An
        // illegal name makes isSupported throw, which ends in null.
        try {
            if (Charset.isSupported(upper)) {
                return upper;
            }
        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Checks if the string has characters in the Latin-1 Supplement range (0x80 to 0xFF).
     * When non-ASCII byte sequences are misinterpreted as single-byte characters,
     * the resultant strings are filled with these high-ASCII characters.
     */
    public static boolean hasLatin1SupplementChars(String text) {
        if (text == null || text.isEmpty()) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x80 && c <= 0xFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Repairs a string containing misaligned/mojibake characters by trying candidate encodings.
     * 
     * @param text         The potentially mis-decoded string
     * @param sourceDbCharset The database source charset
     * @return The repaired string, or the original if no reliable alternative was found
     */
    public static String repairEncoding(String text, String sourceDbCharset) {
        // Text with no U+0080 to U+00FF char is returned untouched, and so is text holding a char
        // above U+00FF: a Latin-1 misreading gives none, and the Latin-1 round trip below, which
        // gives back each char up to U+00FF as its original byte, would turn it into '?'.
        if (text == null || text.isBlank() || !hasLatin1SupplementChars(text)
                || !StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)) {
            return text;
        }

        // Extract raw bytes assuming the incorrect decoding was Latin-1
        byte[] rawBytes = text.getBytes(StandardCharsets.ISO_8859_1);

        // Candidates are tried in insertion order and the first accepted decoding wins. The mapped
        // DB charset therefore goes first, and the fallback order below settles the rest.
        // Text whose U+0080 to U+00FF chars are all letters reads as Western accented text (café,
        // Müller), which the fallbacks would turn into another script, so only the mapped DB
        // charset may repair it.
        boolean westernText = text.chars().filter(c -> c >= 0x80 && c <= 0xFF).allMatch(Character::isLetter);
        List<String> candidates = new ArrayList<>();

        // Candidate 1: The auto-mapped Java charset for the database
        String mappedDbCharset = mapOracleCharsetToJava(sourceDbCharset);
        // UTF-8 and ISO-8859-1 are never added as the mapped candidate; decoding with ISO-8859-1
        // would just reproduce the input.
        if (mappedDbCharset != null && !mappedDbCharset.equalsIgnoreCase("UTF-8") && !mappedDbCharset.equalsIgnoreCase("ISO-8859-1")) {
            candidates.add(mappedDbCharset);
        }

        // Candidate 2: Common fallback character sets
        addCandidate(candidates, "windows-874");  // Thai
        addCandidate(candidates, "TIS-620");      // Thai
        addCandidate(candidates, "windows-1252"); // Western
        addCandidate(candidates, "windows-1251"); // Russian
        addCandidate(candidates, "windows-1250"); // Central Europe
        addCandidate(candidates, "GBK");          // Chinese
        addCandidate(candidates, "Big5");         // Chinese
        addCandidate(candidates, "Shift_JIS");    // Japanese
        addCandidate(candidates, "EUC-KR");       // Korean

        // Try each candidate and verify whether the decoded result has valid characters
        for (String candidate : candidates) {
            try {
                // Unsupported names are skipped. new String does not throw on bad bytes but puts
                // U+FFFD in their place, and any other exception moves on to the next candidate.
                if (Charset.isSupported(candidate)) {
                    Charset cs = Charset.forName(candidate);
                    String decoded = new String(rawBytes, cs);

                    // Accept the mapped database charset if it yields recognised scripts or no Latin-1 Supplement characters remain
                    if (candidate.equalsIgnoreCase(mappedDbCharset)) {
                        // The mapped DB charset passes a weaker test: it is also accepted when no
                        // U+0080 to U+00FF char remains, even without a recognised script.
                        if (hasValidLanguageCharacters(decoded) || countLatin1Supplement(decoded) == 0) {
                            logger.debug("Repaired text encoding using DB charset {}: preview={}", candidate, truncate(decoded));
                            return decoded;
                        }
                    }

                    // Otherwise verify we have recognised scripts
                    if (!westernText && hasValidLanguageCharacters(decoded)) {
                        // Fallback charsets need a recognised script, and a single matching char
                        // is enough.
                        logger.debug("Repaired text encoding using auto-detected charset {}: preview={}", candidate, truncate(decoded));
                        return decoded;
                    }
                }
            } catch (Exception ignored) {}
        }

        // If no valid language characters found, return original to prevent losing valid extended Latin data
        return text;
    }

    /**
     * Keeps insertion order and drops exact duplicates. The check is case-sensitive, so the mapped
     * name is deduplicated only when spelled like the literals above.
     */
    private static void addCandidate(List<String> list, String charset) {
        if (!list.contains(charset)) {
            list.add(charset);
        }
    }

    /**
     * Checks if a string contains characters from recognised scripts:
     * Thai, Chinese (CJK), Japanese (Hiragana/Katakana), Cyrillic, or Latin Extended.
     */
    private static boolean hasValidLanguageCharacters(String text) {
        // One char in any of the ranges below is enough; the per-script counts are never compared
        // with each other.
        if (text == null) return false;
        int thaiCount = 0;
        int cjkCount = 0;
        int cyrillicCount = 0;
        int latinAccentsCount = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Thai (U+0E01 to U+0E5B)
            if (c >= 0x0E01 && c <= 0x0E5B) {
                thaiCount++;
            }
            // CJK Ideographs & Japanese Scripts (U+4E00 to U+9FFF, U+3040 to U+30FF)
            else if ((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3040 && c <= 0x30FF)) {
                cjkCount++;
            }
            // Cyrillic (U+0400 to U+04FF)
            else if (c >= 0x0400 && c <= 0x04FF) {
                cyrillicCount++;
            }
            // Common Western/Eastern Latin Extended characters (U+0100 to U+024F)
            else if (c >= 0x0100 && c <= 0x024F) {
                // U+0080 to U+00FF is outside every range, so output made only of Latin-1 chars
                // never counts as a recognised script.
                latinAccentsCount++;
            }
        }

        // We consider it a success if we matched any meaningful linguistic script
        return thaiCount > 0 || cjkCount > 0 || cyrillicCount > 0 || latinAccentsCount > 0;
    }

    private static int countLatin1Supplement(String text) {
        if (text == null) return 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x80 && c <= 0xFF) {
                count++;
            }
        }
        return count;
    }

    private static String truncate(String s) {
        if (s == null) return "";
        // Debug previews are capped at 50 chars plus "...".
        return s.length() > 50 ? s.substring(0, 50) + "..." : s;
    }
}
