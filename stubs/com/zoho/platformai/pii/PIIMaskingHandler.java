// Stand-in for the PlatformAI SDK's PII masking service, which can't be had here: it masks e-mail
// addresses and phone numbers with placeholders and puts them back.
package com.zoho.platformai.pii;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PIIMaskingHandler {

    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern PHONE = Pattern.compile("(?<![\\w+])\\+?\\d{1,3}[ -]?\\(?\\d{3}\\)?[ -]?\\d{3}[ -]?\\d{4}(?!\\w)");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\[PII_\\d+]");

    // The same value always gets the same placeholder.
    private static final Map<String, String> placeholderOfValue = new ConcurrentHashMap<>();
    private static final Map<String, String> valueOfPlaceholder = new ConcurrentHashMap<>();

    public static synchronized String maskPII(String text) {
        return mask(mask(text, EMAIL), PHONE);
    }

    public static String unmaskPII(String text) {
        return PLACEHOLDER.matcher(text).replaceAll(match ->
                Matcher.quoteReplacement(valueOfPlaceholder.getOrDefault(match.group(), match.group())));
    }

    private static String mask(String text, Pattern pattern) {
        return pattern.matcher(text).replaceAll(match -> Matcher.quoteReplacement(
                placeholderOfValue.computeIfAbsent(match.group(), value -> {
                    String placeholder = "[PII_" + (valueOfPlaceholder.size() + 1) + "]";
                    valueOfPlaceholder.put(placeholder, value);
                    return placeholder;
                })));
    }
}
