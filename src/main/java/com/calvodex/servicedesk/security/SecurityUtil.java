/*
 * Masks text by keeping a leading part visible and replacing the rest with one star per character.
 */
package com.calvodex.servicedesk.security;

public class SecurityUtil
{
    public enum MASKING_TYPE
    {
        PREFIX
    }

    private static final SecurityUtil INSTANCE = new SecurityUtil();

    public static SecurityUtil getInstance()
    {
        return INSTANCE;
    }

    public String getMaskedContent(String content, MASKING_TYPE type, int visibleChars)
    {
        if (content == null)
        {
            return null;
        }
        // The type argument is not used. The visible count is clamped to 0..length, so "secret"
        // with 2 gives "se****", and a negative count hides everything.
        int visible = Math.max(0, Math.min(visibleChars, content.length()));
        return content.substring(0, visible) + "*".repeat(content.length() - visible);
    }
}
