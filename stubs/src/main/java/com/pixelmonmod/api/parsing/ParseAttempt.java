// Stand-in for the host (Pixelmon): written from StellarCrates' call sites, not the real library.
package com.pixelmonmod.api.parsing;

/** Outcome of parsing text: a value, or an error message. */
public final class ParseAttempt<T> {
    private final T value;
    private final String error;

    private ParseAttempt(T value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <T> ParseAttempt<T> success(T value) {
        return new ParseAttempt<>(value, null);
    }

    public static <T> ParseAttempt<T> error(String message) {
        return new ParseAttempt<>(null, message);
    }

    public boolean wasSuccess() {
        return error == null;
    }

    public String getError() {
        return error;
    }

    public T get() {
        return value;
    }
}
