package com.teltevik.common;

import java.util.Locale;

public final class HostnameNormalizer {
    public static String normalize(String hostname) {
        // a bare IPv6 literal has no port to strip
        String host = hostname == null ? "" : hostname.split("\0", 2)[0].trim().toLowerCase(Locale.ROOT);
        host = host.startsWith("[") ? host.replaceFirst("^\\[(.*)].*", "$1") : host.replaceFirst("^([^:]*):\\d*$", "$1");
        return host.replaceFirst("\\.+$", "");
    }
}
