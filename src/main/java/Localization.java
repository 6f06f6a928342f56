/*
 * Loads key/value messages from a properties resource into one static table, choosing the file by
 * locale, and fills in placeholders on lookup. loadBundle tries the locale-suffixed names and then
 * the plain name, and loadProperties parses the stream with readLine, endsWithContinuation and
 * unescape. getText loads a bundle by the device locale if none is loaded yet, then replaces each
 * outermost {n} through formatArg. A failed load or a missing key gives "???".
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Localization {

    /** Hashtable containing the message strings. */
    private static Hashtable messages;
    /** Loads the message bundle for the device locale. */
    private static boolean detectLocale() {
        // The property may be null; loadBundle then skips the suffixed names and tries only the
        // plain file.
        return loadBundle(System.getProperty("microedition.locale"));
    }

    /** Loads a message bundle based on the given locale and the file
     *  /nokia5800/Text.properties. */
    public static boolean loadBundle(String usedLocale) {
        InputStream inputStream = null;
        // The resource paths start with a slash, so they are looked up from the root of the jar.
        Class runtimeClass = Runtime.getRuntime().getClass();
        
        try {
            // Try to get file named e.g. Text_en_US.properties
            if (usedLocale != null && usedLocale.length() > 1) {
                // Splits at the last dot, so first is "/nokia5800/Text" and second is
                // ".properties".
                int index = "/nokia5800/Text.properties".lastIndexOf('.');
                String first = "/nokia5800/Text.properties".substring(0, index);
                String second = "/nokia5800/Text.properties".substring(index);
                // A locale such as en-US becomes en_US, and its first two characters, en, give the
                // shorter fallback name.
                String underscoredLocale = usedLocale.replace('-', '_');

                // Try e.g. /nokia5800/Text_en_US.properties
                inputStream = runtimeClass.getResourceAsStream(
                        first + "_" + underscoredLocale + second);
                if (inputStream == null) {
                    // Try e.g. /nokia5800/Text_en.properties
                    inputStream = runtimeClass.getResourceAsStream(
                            first + "_" + underscoredLocale.substring(0, 2) + second);
                }
            }
            // Fall back to the file without locale suffix
            if (inputStream == null) {
                inputStream = runtimeClass.getResourceAsStream("/nokia5800/Text.properties");
            }
            if (inputStream == null) {
                formatArg("Error when initializing localization support, reason: {0}",
                        new Object[]{"No messages found"});
                return false;
            }
            // A fresh table replaces any earlier one, so a second loadBundle drops the keys of the
            // first; if parsing throws, the keys read so far stay while false is returned.
            messages = new Hashtable();
            loadProperties(inputStream);
        } catch (Exception e) {
            formatArg("Error when initializing localization support, reason: {0}",
                    new Object[]{e.getMessage()});
            return false;
        } finally {
            // Runs on every path, including the early return when no file is found.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return true;
    }


   public static final String getText(String key) {
        // Passes no arguments, so every {n} placeholder in the message comes out as "???".
        return formatMessage(key,null);
    }

    /** Formats a message in the given key using the given parameters.
        Format of message in properties file of form {0} will be argument 0 etc. */
    private static String formatMessage(String key, Object[] args) {
        // The first lookup with no bundle loaded tries the device locale; if that fails, every
        // lookup returns "???" and tries again next time.
        if (messages == null) {
            // Try to load from file
            if (!detectLocale()) {
                return "???";
            }
        }
        StringBuffer result = new StringBuffer();
        String message;
        if ((message = (String) messages.get(key)) == null) {
            return "???";
        }
        String text1;
        int braceStart = -1;
        int braceCount = 0;
        int ofs = 0;
        int i;
        int len = message.length();
        // Only braces at depth 1 start and end a placeholder; text before each one is copied. For
        // "Hi {0}!" the '{' at 3 copies "Hi ", the '}' at 5 appends formatArg("0"), and ofs 6
        // leaves "!" for the end.
        for (i = 0; i < len; i++) {
            if (message.charAt(i) == '{') {
                braceCount++;
                if (braceCount == 1) {
                    braceStart = i;
                    result.append(message.substring(ofs, i));
                    ofs = i;
                }
            }
            if (message.charAt(i) == '}') {
                if (braceCount == 1) {
                    text1 = message.substring(braceStart+1, i);
                    // A nested pair such as {a{b}c} reaches formatArg whole as "a{b}c", which is
                    // not a number and gives "???".
                    result.append(formatArg(text1,args));
                    braceStart = -1;
                    ofs = i+1;
                }
                braceCount--;
            }
        }
        // An unclosed brace turns the rest of the message into one placeholder: "a {0" gives "a "
        // plus formatArg("0").
        if (braceCount > 0) {
            text1 = message.substring(braceStart+1);
            result.append(formatArg(text1,args)); 
        } else {
            result.append(message.substring(ofs));
        }
        return result.toString();
    }

    /** Loads properties from an input stream. */
    private static synchronized void loadProperties(InputStream is) throws IOException {
        int len;
        String s;

        // The reader uses the platform's default character encoding.
        InputStreamReader reader = new InputStreamReader(is);

        while ((s = readLine(reader)) != null) {
            if (s.length() > 0) {
                int idx = 0;
                len = s.length();
                // Skip whitespace chars
                while (idx < len && "\u0020\t\r\n\f".indexOf(s.charAt(idx)) != -1) {
                    idx++;
                }
                // Skip empty lines and comments
                if (idx == len || s.charAt(idx) == '#' || s.charAt(idx) == '!') {
                    continue;
                }
                // Process multiline messages
                while (endsWithContinuation(s)) {
                    String s2, ns;
                    if ((ns = readLine(reader)) == null) {
                        ns = "";
                    }
                    s2 = s.substring(0, len - 1);
                    int idx2 = 0;
                    int len2 = ns.length();
                    // Skip whitespace chars
                    while (idx2 < len2 && "\u0020\t\r\n\f".indexOf(ns.charAt(idx2)) != -1) {
                        idx2++;
                    }
                    ns = ns.substring(idx2, ns.length());
                    s = new String((new StringBuffer(s2)).append(ns).toString());
                    len = s.length();
                }
                // Find start of key
                int start = idx;
                // Locate end of key
                while (idx < len) {
                    char c;
                    if ((c = s.charAt(idx)) == '\\') {
                        idx++;
                    } else if ("\u003D\u003A\u0020\t\r\n\f".indexOf(c) != -1) {
                        break;
                    }
                    idx++;
                }
                // Locate start of value
                int valstart = idx;
                while (valstart < len && "\u0020\t\r\n\f".indexOf(s.charAt(valstart)) != -1) {
                    valstart++;
                }
                if (valstart < len && "\u003D\u003A".indexOf(s.charAt(valstart)) != -1) {
                    valstart++;
                }
                // Skip whitespace chars after = or :
                while (valstart < len && "\u0020\t\r\n\f".indexOf(s.charAt(valstart)) != -1) {
                    valstart++;
                }

                String key = s.substring(start, idx);
                // A line that is only a key stores an empty value.
                String value = idx < len ? s.substring(valstart, len) : "";

                // Parse both key and value for escape sequences
                key = unescape(key);
                value = unescape(value);

                // Stores key and value into table
                messages.put(key, value);

            }
        }
    }

    /** Whether the last line read ended with \r. */
    private static boolean afterCarriageReturn;

    /** Reads a line from an input stream reader. */
    private static String readLine(InputStreamReader reader) throws IOException {
        // afterCarriageReturn is static, so a \r ending one call and the \n starting the next
        // count as one line break.
        StringBuffer buffy = new StringBuffer("");
        int tmp;
        char c;
        while ((tmp = reader.read()) != -1) {
            // \r, \n and the pair \r\n each end a line: the \n right after a \r is passed over.
            if ((c = (char) tmp) == '\n' && afterCarriageReturn) {
                afterCarriageReturn = false;
                continue;
            }
            afterCarriageReturn = c == '\r';
            if (c == '\r' || c == '\n') {
                return buffy.toString();
            } else {
                buffy.append(c);
            }
        }
        // A blank line in the middle returns ""; null comes only at end of stream with nothing
        // read.
        if (buffy.length() > 0) {
            return buffy.toString();
        }
        return null;
    }

    /** Checks if a string ends with an odd number of backslashes, indicating a continuation line. */
    private static boolean endsWithContinuation(String s) {
        // Counts backslashes from the end: "a\\" has two, an escaped backslash, while "a\\\" has
        // three and continues the line.
        int backs = 0;
        int pos = s.length() - 1;
        while (pos >= 0) {
            if (s.charAt(pos--) == '\\') {
                backs++;
            } else {
                break;
            }
        }

        if ((backs % 2) == 1) {
            return true;
        }
        return false;
    }

    /** Unescapes a string. */
    private static String unescape(String in) {
        char aChar;
        int len = in.length();
        StringBuffer out = new StringBuffer(len);
        int i = 0;
        while (i < len) {
            // Any other escaped character is kept as is, so "\=" gives "=" and "\\" gives one
            // backslash.
            if ((aChar = in.charAt(i++)) != '\\') {
                out.append(aChar);
                continue;
            }

            aChar = in.charAt(i++);
            if (aChar != 'u') {
                if (aChar == 't') {
                    aChar = '\t';
                } else if (aChar == 'r') {
                    aChar = '\r';
                } else if (aChar == 'n') {
                    aChar = '\n';
                } else if (aChar == 'f') {
                    aChar = '\f';
                }
                out.append(aChar);
                continue;
            }
            int value = 0;
            for (int i2 = 0; i2 < 4; i2++) {
                aChar = in.charAt(i++);
                switch (aChar) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        value = (value << 4) + aChar - '0';
                        break;
                    case 'a':
                    case 'b':
                    case 'c':
                    case 'd':
                    case 'e':
                    case 'f':
                        value = (value << 4) + 10 + aChar - 'a';
                        break;
                    case 'A':
                    case 'B':
                    case 'C':
                    case 'D':
                    case 'E':
                    case 'F':
                        value = (value << 4) + 10 + aChar - 'A';
                        break;
                    default:
                        // One non-hex digit makes the whole string "???", not just that escape.
                        return "???";

                }
            }
            out.append((char) value);
        }
        return out.toString();
    }

    /** Formats a message using the given parameters. */
    private static String formatArg(String s, Object[] args) {
        try {
            // The placeholder text must be a plain index; a non-number, a missing args array, an
            // index outside it or a null entry each give "???".
            int index = Integer.parseInt(s);
            if (args == null || index < 0 || index >= args.length || args[index] == null) {
                return "???";
            }
            return args[index].toString();
        } catch (NumberFormatException e) {
            return "???";
        }
    }
}
