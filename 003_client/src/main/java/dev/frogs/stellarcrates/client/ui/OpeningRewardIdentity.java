package dev.frogs.stellarcrates.client.ui;

/** Matches rewards by id when one is committed, otherwise by case-insensitive name. */
final class OpeningRewardIdentity {
    private OpeningRewardIdentity() {}

    static boolean matches(String committedId, String committedName, String candidateId, String candidateName) {
        // A non-blank committed id decides alone, so the names are never compared even when they
        // match.
        if (committedId != null && !committedId.isBlank()) {
            return committedId.equals(candidateId);
        }
        return committedName != null && candidateName != null && candidateName.equalsIgnoreCase(committedName);
    }
}
