/*
 * Drives CachePuzzle states through input strings such as press:, flip:, link:, guess: and retry,
 * each given with a millisecond timestamp. The tests check the solved flag, notice texts and
 * views, and expect IllegalArgumentException for refused inputs. Boards come from
 * CachePuzzle.create with fixed seeds, so each case repeats. The scrambled kinds are solved by
 * replaying their undo list backwards. The others play the right answer from the state's secret,
 * board, goalLinks or candidates.
 */
package dev.frogs.stellarcrates.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Puzzle boards are solvable and server-checked. Times are milliseconds; inputs a second apart unless timing matters. */
class CachePuzzleTest {
    /**
     * Default puzzle rules with only the kind set; each test overrides the fields it needs.
     */
    private static CacheFeatures.Puzzle rules(String kind) {
        CacheFeatures.Puzzle rules = new CacheFeatures.Puzzle();
        rules.kind = kind;
        return rules;
    }

    @ParameterizedTest
    @ValueSource(strings = {"rotating_lock", "rune_grid", "sliding_tiles", "pipe_network"})
    void everyScrambledBoardStartsUnsolvedAndIsSolvedByUndoingItsScramble(String kind) {
        // Sixty seeds cycle difficulty 1–5 and board size 3–6, or 3–4 for sliding_tiles.
        for (int seed = 0; seed < 60; seed++) {
            CacheFeatures.Puzzle rules = rules(kind);
            rules.difficulty = 1 + seed % 5;
            rules.boardSize = 3 + seed % (kind.equals("sliding_tiles") ? 2 : 4);
            CachePuzzle.State state = CachePuzzle.create(rules, 0, seed);
            boolean solved = false;
            // Replays undo from last to first, one second apart from 1000 ms, and stops as soon as
            // an input reports solved.
            for (int move = state.undo.size() - 1, now = 1000; move >= 0 && !solved; move--, now += 1000) {
                solved = state.input(state.undo.get(move), now).solved();
            }
            assertTrue(solved, kind + " seed " + seed);
        }
    }

    @Test
    void aSequenceIsShownOnlyWhileObservedAndRecalledInOrder() {
        CacheFeatures.Puzzle rules = rules("sequence");
        rules.length = 4;
        rules.difficulty = 1;
        rules.reverseRecall = true;
        CachePuzzle.State state = CachePuzzle.create(rules, 0, 3);
        // At time 0 the view holds the demonstration and readyIn, the time from which recall is
        // accepted.
        JsonArray shown = state.view(0).getAsJsonArray("demonstration");
        long ready = state.view(0).get("readyIn").getAsLong();
        // A press 1 ms before readyIn is refused.
        assertThrows(IllegalArgumentException.class, () -> state.input("press:" + shown.get(3), ready - 1));
        // From readyIn on, the demonstration is hidden.
        assertFalse(state.view(ready).has("demonstration"));
        // A wrong rune resets the recall and shows the sequence again.
        int wrong = (shown.get(3).getAsInt() + 1) % rules.symbols;
        assertEquals("The seal rejected that rune. Observe again.", state.input("press:" + wrong, ready).notice());
        assertEquals(shown, state.view(ready).getAsJsonArray("demonstration"));
        // Reverse recall presses index 3 down to 0, one second apart from ready + 4000, and only
        // the final press solves.
        for (int i = 3; i >= 0; i--) {
            assertEquals(i == 0, state.input("press:" + shown.get(i), ready + 4000 + 1000L * (3 - i)).solved());
        }
    }

    @Test
    void aMelodyMustKeepTheBeat() {
        CacheFeatures.Puzzle rules = rules("musical");
        rules.length = 2;
        rules.difficulty = 1;
        CachePuzzle.State state = CachePuzzle.create(rules, 0, 5);
        long ready = state.view(0).get("readyIn").getAsLong();
        // The first note is played right at ready.
        state.input("press:" + state.secret[0], ready);
        // The second note comes 1000 ms later, off the beat, so the melody restarts.
        assertEquals("The rhythm slipped. Observe the melody again.", state.input("press:" + state.secret[1], ready + 1000).notice());
        // After wrongCooldownSeconds the notes are replayed. A gap of noteMillis plus
        // timingToleranceMillis still counts as on time.
        long again = ready + 1000 + rules.wrongCooldownSeconds * 1000L;
        state.input("press:" + state.secret[0], again);
        assertTrue(state.input("press:" + state.secret[1], again + rules.noteMillis + rules.timingToleranceMillis).solved());
    }

    @Test
    void memoryShowsAWrongPairUntilItsRevealEndsThenMatchedPairsSolve() {
        CachePuzzle.State state = CachePuzzle.create(rules("memory"), 0, 9);
        int[] cards = state.board.clone();
        // Finds the first card unlike card 0, so the two flips mismatch.
        int other = 1;
        while (cards[other] == cards[0]) other++;
        state.input("flip:0", 3000);
        assertEquals("Different sigils. Remember their positions.", state.input("flip:" + other, 4000).notice());
        // 100 ms after the mismatch the other card is still shown, and card 0 cannot be flipped
        // during the reveal.
        assertEquals(cards[other], state.view(4100).getAsJsonArray("cells").get(other).getAsInt());
        assertThrows(IllegalArgumentException.class, () -> state.input("flip:0", 4100));
        boolean solved = false;
        // Flips the cards of each value from 0 to length/2 − 1 in board order, one second apart
        // from 6000. This assumes the card values run over that range.
        for (int value = 0, now = 5000; value < cards.length / 2; value++) {
            for (int card = 0; card < cards.length; card++) {
                if (cards[card] == value) solved = state.input("flip:" + card, now += 1000).solved();
            }
        }
        assertTrue(solved);
    }

    @Test
    void constellationLinksMatchingTheHiddenTreeSolveIt() {
        CachePuzzle.State state = CachePuzzle.create(rules("constellation"), 0, 11);
        boolean solved = false;
        long now = 0;
        // Walks the set bits of goalLinks. Each bit indexes candidates for its pair of stars,
        // linked in reverse order, and solved must not arrive before the last one.
        for (int edge = state.goalLinks.nextSetBit(0); edge >= 0; edge = state.goalLinks.nextSetBit(edge + 1)) {
            assertFalse(solved);
            int[] stars = state.candidates.get(edge);
            solved = state.input("link:" + stars[1] + ":" + stars[0], now += 1000).solved();
        }
        assertTrue(solved);
    }

    @Test
    void aCipherScoresExactAndMisplacedRunesAndRetriesAreLimited() {
        CacheFeatures.Puzzle rules = rules("cipher");
        rules.length = 3;
        rules.difficulty = 1;
        rules.maxAttempts = 2;
        rules.maxResets = 1;
        CachePuzzle.State state = CachePuzzle.create(rules, 0, 13);
        int[] s = state.secret;
        // The guess s1,s2,s0 has every rune right but none in place.
        state.input("guess:" + s[1] + "," + s[2] + "," + s[0], 1000);
        // A history row is the guessed runes, then 0 exact and 3 misplaced.
        assertEquals(List.of(s[1], s[2], s[0], 0, 3), state.view(1000).getAsJsonArray("history").get(0).getAsJsonArray()
                .asList().stream().map(v -> v.getAsInt()).toList());
        // Retry is refused while attempts remain.
        assertThrows(IllegalArgumentException.class, () -> state.input("retry", 2000));
        // This guess uses the last of the two attempts.
        assertEquals("Attempt exhausted. You may spend a retry for a new board.", state.input("guess:" + s[0] + "," + s[0] + "," + s[0], 2000).notice());
        // Further guesses are refused until a retry.
        assertThrows(IllegalArgumentException.class, () -> state.input("guess:" + s[0] + "," + s[1] + "," + s[2], 3000));
        // The one allowed retry deals a new secret, which the next guess solves.
        state.input("retry", 3000);
        int[] next = state.secret;
        assertTrue(state.input("guess:" + next[0] + "," + next[1] + "," + next[2], 4000).solved());
    }
}
