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
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(valueOfPlaceholder.getOrDefault(matcher.group(), matcher.group())));
        }
        return matcher.appendTail(result).toString();
    }

    private static String mask(String text, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String placeholder = placeholderOfValue.computeIfAbsent(matcher.group(), value -> {
                String newPlaceholder = "[PII_" + (valueOfPlaceholder.size() + 1) + "]";
                valueOfPlaceholder.put(newPlaceholder, value);
                return newPlaceholder;
            });
            matcher.appendReplacement(result, Matcher.quoteReplacement(placeholder));
        }
        return matcher.appendTail(result).toString();
    }
}
