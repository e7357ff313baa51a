package dev.frogs.stellarcrates.security;

import dev.frogs.stellarcrates.model.CrateModels;

import java.net.URI;
import java.util.Locale;

/** Checks configured commands and webhook endpoints against security.yml. */
public final class SecurityPolicy {
    private SecurityPolicy() {
    }

    /**
     * Returns the command without its leading '/'. It must start with an entry of
     * allowed-command-prefixes at a word boundary: prefix "give" allows "give Steve diamond" but
     * not "giveall". An empty prefix list allows no command at all.
     */
    public static String validateCommand(CrateModels.SecurityConfig security, String command) {
        String clean = command == null ? "" : command.trim();
        if (clean.startsWith("/")) {
            clean = clean.substring(1).trim();
        }
        if (clean.isBlank()) {
            throw new IllegalArgumentException("Command is empty");
        }
        String lower = clean.toLowerCase(Locale.ROOT);
        for (String raw : security.allowedCommandPrefixes()) {
            String prefix = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            prefix = prefix.startsWith("/") ? prefix.substring(1) : prefix;
            if (!prefix.isBlank() && (lower.equals(prefix) || lower.startsWith(prefix + " "))) {
                return clean;
            }
        }
        throw new IllegalArgumentException("Command '" + lower.split(" ", 2)[0]
                + "' is not allowed by security.yml allowed-command-prefixes");
    }

    /**
     * Accepts a URL whose host is listed in webhook-host-allowlist, compared without case. Messages
     * name the host only, never the full URL, because webhook paths often carry tokens.
     */
    public static URI validateWebhook(CrateModels.SecurityConfig security, String url) {
        URI uri = URI.create(url == null ? "" : url.trim());
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (host.isBlank()) {
            throw new IllegalArgumentException("Webhook URL needs a host");
        }
        if (security.webhookHostAllowlist().stream().noneMatch(allowed -> allowed != null && allowed.trim().equalsIgnoreCase(host))) {
            throw new IllegalArgumentException("Webhook host " + host + " is not in security.yml webhook-host-allowlist");
        }
        return uri;
    }
}
