/*
 * String helpers: splitting on one character, replacing the first occurrence of a substring, and a
 * rough email check. Each works with plain character loops over the input, without regular
 * expressions.
 */
import java.util.Vector;

public class StringUtil
{
    /**
     * Every token closes a part and the last part is always added, so there is one more part than
     * there are tokens. For example, "a;;b" gives "a", "", "b"; "a;" gives "a", ""; and "" gives a
     * single "".
     */
    public static String [] split(String text, char token)
    {
        Vector parts = new Vector();
        StringBuffer p = new StringBuffer();
        char c;
        for (int i = 0; i < text.length(); i++)
        {
            if ((c = text.charAt(i)) == token)
            {
                parts.addElement(p.toString());
                p.setLength(0);
            }
            else
            {
                p.append(c);
            }
        }
        parts.addElement(p.toString());
        parts.trimToSize();
        String [] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (String)parts.elementAt(i);
        }
        return result;
    }

    public static String replace(String inputText, String target,
                                 String replacement)
    {
        return replaceAll(inputText, target, replacement, true);
    }

    private static String replaceAll(String inputText, String target,
                                     String replacement,
                                     boolean once)
    {
        char next;
        boolean matches = false;
        boolean replaced = false;
        StringBuffer result = new StringBuffer();

        // An empty target or an empty replacement returns the input unchanged, so this cannot be
        // used to delete text.
        if ((replacement.length() == 0) || (target.length() == 0))
        {
            return inputText;
        }
        for (int i = 0; i < inputText.length(); i ++)
        {
            if (((next = inputText.charAt(i)) == target.charAt(0)) &&
                (!replaced))
            {
                // A match that would run past the end of the input counts as a mismatch, so "aX"
                // with target "XY" stays "aX".
                for (int m = 0; m < target.length(); m++)
                {
                    if ((i + m >= inputText.length()) ||
                        (inputText.charAt(i + m) != target.charAt(m)))
                    {
                        matches = false;
                        break;
                    }
                    else
                    {
                        matches = true;
                    }
                }
                if (matches)
                {
                    // replace passes once=true, which sets replaced after the first match. Only
                    // the first occurrence changes: replace("aXaX","X","Y") gives "aYaX".
                    replaced = once;
                    matches = false;
                    result.append(replacement);
                    // The loop adds one more, so subtracting 1 resumes the scan right after the
                    // match.
                    i += target.length() - 1;
                }
                else
                {
                    // On a mismatch, only the first character is copied and the scan moves on by
                    // one, so a match starting inside a failed attempt is still found.
                    result.append(next);
                }
            }
            else
            {
                result.append(next);
            }
        }
        return result.toString();
    }

    /**
     * A string passes when it contains '@' and '.' anywhere and none of ',', '#' or '!'. Their
     * order is not checked, so "a.b@c" passes. A null argument throws NullPointerException.
     */
    public static boolean isValidEmail(String email)
    {
        boolean result = true;
        if ((email.indexOf("@") == -1) || (email.indexOf(".") == -1))
        {
            result = false;
        }
        if (email.indexOf(",") >-1)
        {
            result = false;
        }
        if (email.indexOf("#") >-1)
        {
            result = false;
        }
        if (email.indexOf("!") >-1)
        {
            result = false;
        }
        return result;
    }
}
