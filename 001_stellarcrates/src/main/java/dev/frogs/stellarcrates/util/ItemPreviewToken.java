/*
 * Packs an item ID and its stack JSON into one string, PREFIX + item + "|" + json, and splits such
 * strings apart again. A value without the prefix is treated as a plain item ID. Oversize payloads
 * degrade to that plain ID instead of failing, and Budget applies the same fallback once a shared
 * byte allowance runs out.
 */
package dev.frogs.stellarcrates.util;

import java.nio.charset.StandardCharsets;

/**
 * Bounded token that carries an item ID together with its stack JSON.
 */
public final class ItemPreviewToken
{
    public static final String PREFIX = "stellar_crates:item_stack/";
    public static final int MAX_WIRE_CHARS = 16_384;
    public static final int MAX_JSON_BYTES = 16_000;

    private ItemPreviewToken()
    {
    }

    public static boolean isStack(String raw)
    {
        return raw != null && raw.startsWith(PREFIX);
    }

    public static String encode(String item, String json)
    {
        String token = PREFIX + item + "|" + json;
        // The JSON's UTF-8 size and the token's char length are both capped; over either limit
        // only the item ID is returned.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES
                || token.length() > MAX_WIRE_CHARS)
        {
            return item;
        }
        return token;
    }

    public static String fallback(String token)
    {
        if (!isStack(token))
            return token == null ? "" : token;
        // Searches for the separator after the prefix; a stack token without one yields an empty
        // ID.
        int split = token.indexOf('|', PREFIX.length());
        return split < 0 ? "" : token.substring(PREFIX.length(), split);
    }

    public static String json(String token)
    {
        // The limits are checked again on decoding, so an oversized token yields empty JSON.
        if (!isStack(token) || token.length() > MAX_WIRE_CHARS)
            return "";
        int split = token.indexOf('|', PREFIX.length());
        String json = split < 0 ? "" : token.substring(split + 1);
        return json.getBytes(StandardCharsets.UTF_8).length <= MAX_JSON_BYTES ? json : "";
    }

    /**
     * Spends a byte budget on stack tokens. Once the budget is spent,
     * later tokens fall back to their item ID.
     */
    public static final class Budget
    {
        private int remaining;

        public Budget(int bytes)
        {
            // A negative budget counts as zero, which lets no stack token through.
            remaining = Math.max(0, bytes);
        }

        public String accept(String token)
        {
            if (!ItemPreviewToken.isStack(token))
                return token;
            // Cost is the UTF-8 size of the whole token, not just the JSON. A token that does not
            // fit is replaced by its item ID and consumes nothing, so a smaller token later can
            // still fit.
            int bytes = token.getBytes(StandardCharsets.UTF_8).length;
            if (bytes > remaining)
                return ItemPreviewToken.fallback(token);
            remaining -= bytes;
            return token;
        }
    }
}
