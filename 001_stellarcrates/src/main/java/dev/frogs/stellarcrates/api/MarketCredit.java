/*
 * Immutable view of one positive credit balance offered to markets.
 */
package dev.frogs.stellarcrates.api;

public record MarketCredit(String creditId, String displayName, String iconId, long available) {
}
