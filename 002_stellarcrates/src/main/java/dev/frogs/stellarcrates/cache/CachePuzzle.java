/*
 * Builds and runs one puzzle attempt for a cache stage, for nine puzzle kinds selected by the
 * rules' kind string. create seeds a SplittableRandom, and the State constructor calls generate,
 * which scrambles a board from a solved layout, picks a hidden answer, or builds a star graph.
 * input parses one colon-separated action, changes the shared board, counters and timers, and then
 * applies cooldown and failure limits. view turns the state into JSON and shows hidden values only
 * while the observation window or a reveal lasts. Every action except retry is refused until the
 * clock passes both ready and cooldown.
 */
package dev.frogs.stellarcrates.cache;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.SplittableRandom;
import java.util.random.RandomGenerator;

import static dev.frogs.stellarcrates.cache.CacheDefinition.require;

/** Puzzle states for cache stages. Observation can be withheld but never rewritten mid-attempt. */
public final class CachePuzzle {
    private CachePuzzle() {}

    /**
     * Result of one input call; notice stays empty when there is nothing to tell the player.
     */
    public record Outcome(boolean solved, String notice) {}

    /**
     * Mutable state for one stage, where the same fields are reused with a meaning that depends on
     * the puzzle kind.
     */
    public static final class State {
        final CacheFeatures.Puzzle rules; final RandomGenerator random;
        /**
         * board holds wheel values, 0/1 runes, tile numbers with 0 as the blank, 4-bit pipe masks
         * (bit 0 up, 1 right, 2 down, 3 left) or memory sigil ids; secret is the sequence or
         * cipher answer, target the required degree per star, order a shuffled symbol order passed
         * to the view.
         */
        int[] board = new int[0], secret = new int[0], target = new int[0], order = new int[0];
        /**
         * candidates are possible star channels stored as [lower, higher] index pairs; each
         * history row is one cipher guess followed by its exact and misplaced counts.
         */
        final List<int[]> candidates = new ArrayList<>(), history = new ArrayList<>(); final List<String> undo = new ArrayList<>();
        /**
         * Bit i of links is set while candidates[i] is drawn; matched marks memory cards already
         * paired.
         */
        final BitSet links = new BitSet(), matched = new BitSet(), goalLinks = new BitSet();
        /**
         * Times are epoch-style milliseconds: ready ends observation, cooldown is the earliest
         * next input, revealUntil ends a mismatch display, and lastBeat is the last correct
         * musical press, with 0 meaning none; first and second are flipped memory cards, with -1
         * meaning none.
         */
        int size, moves, mistakes, resets, progress, first = -1, second = -1, empty; long ready, cooldown, revealUntil, lastBeat; boolean solved, failed;

        /**
         * The board exists from construction, so view and input can be called straight away.
         */
        State(CacheFeatures.Puzzle rules, RandomGenerator random, long now) { this.rules = rules; this.random = random; generate(now); }
        /**
         * Clears all per-attempt counters but not resets, so retries are counted across attempts.
         */
        private void generate(long now) {
            progress = mistakes = moves = 0; second = first = -1; failed = solved = false; lastBeat = 0; links.clear(); matched.clear(); candidates.clear(); history.clear(); undo.clear();
            size = rules.boardSize; board = new int[0]; secret = target = order = new int[0]; ready = cooldown = now;
            switch (rules.kind) {
                case "sequence", "musical" -> {
                    // Answer length grows with difficulty and is capped at 12: length 5 at
                    // difficulty 3 gives 7 symbols.
                    secret = new int[Math.min(12, rules.length + rules.difficulty - 1)];
                    for (int i = 0; i < secret.length; i++) secret[i] = random.nextInt(rules.symbols);
                    order = permutation(rules.symbols, random);
                    // The observation lasts at least long enough to play every note plus 500 ms: 7
                    // notes at 400 ms give 3300 ms, which beats a 3000 ms preview.
                    ready = now + Math.max(rules.previewMillis, secret.length * rules.noteMillis + 500);
                }
                case "memory" -> {
                    // At least 3 pairs, capped so every card fits the grid: size 4, length 6,
                    // difficulty 2 gives min(8, 7) = 7 pairs, or 14 cards; i / 2 puts each pair id
                    // on two cards.
                    int pairs = Math.min(size * size / 2, Math.max(3, rules.length + rules.difficulty - 1));
                    board = new int[pairs * 2]; for (int i = 0; i < board.length; i++) board[i] = i / 2; shuffle(board, random);
                    ready = now + rules.previewMillis;
                }
                case "rotating_lock" -> {
                    board = new int[Math.min(12, Math.max(3, rules.length))];
                    // Scrambling applies only forward turns from all zeros, so the start is always
                    // reachable by turning back.
                    for (int i = 0; i < rules.scrambleMoves; i++) { int wheel = random.nextInt(board.length); turn(wheel, 1); undo.add("turn:" + wheel + ":-1"); }
                    // A scramble that cancels out would leave the lock already open, so one extra
                    // turn prevents that.
                    if (allZero(board)) { turn(0, 1); undo.add("turn:0:-1"); }
                }
                case "rune_grid" -> {
                    board = new int[size * size];
                    // Each press toggles a plus shape and pressing again undoes it, so the
                    // scrambled grid stays solvable.
                    for (int i = 0; i < rules.scrambleMoves; i++) { int cell = random.nextInt(board.length); cross(cell); undo.add("press:" + cell); }
                    if (allZero(board)) { cross(0); undo.add("press:0"); }
                }
                case "sliding_tiles" -> {
                    // The solved layout is 1..n-1 with the blank (0) in the last cell, and the
                    // grid is capped at 4x4.
                    size = Math.min(4, size); board = new int[size * size]; for (int i = 0; i < board.length; i++) board[i] = (i + 1) % board.length; empty = board.length - 1; int previous = -1;
                    // The blank takes a random walk and never steps straight back to the cell it
                    // just left; a corner still keeps one choice. Legal slides from the solved
                    // layout keep the puzzle solvable.
                    for (int i = 0; i < rules.scrambleMoves; i++) { ArrayList<Integer> adjacent = neighbours(empty, size); adjacent.remove(Integer.valueOf(previous)); int cell = adjacent.get(random.nextInt(adjacent.size())); int old = empty; slide(cell); undo.add("slide:" + old); previous = old; }
                    // If the walk happens to return to the solved layout, one more slide moves it
                    // away.
                    if (slidingSolved()) { int old = empty; slide(neighbours(empty, size).getFirst()); undo.add("slide:" + old); }
                }
                case "pipe_network" -> {
                    // carve opens a maze spanning every cell, bit 8 opens cell 0 to the left as
                    // the source and bit 2 opens the last cell to the right as the sink, and
                    // random quarter-turns then scramble it.
                    board = new int[size * size]; boolean[] visited = new boolean[board.length]; carve(0, visited); board[0] |= 8; board[board.length - 1] |= 2;
                    for (int i = 0; i < rules.scrambleMoves; i++) { int cell = random.nextInt(board.length); board[cell] = rotate(board[cell], 1); undo.add("rotate:" + cell + ":-1"); }
                    if (flow().complete) { board[0] = rotate(board[0], 1); undo.add("rotate:0:-1"); }
                }
                case "constellation" -> stars();
                case "cipher" -> {
                    // The code has 3 to 6 slots; below difficulty 4, values come from a
                    // permutation, so they only repeat when symbols is smaller than the slot
                    // count.
                    secret = new int[Math.min(6, Math.max(3, rules.length))]; int[] values = permutation(Math.max(rules.symbols, secret.length), random);
                    for (int i = 0; i < secret.length; i++) secret[i] = rules.difficulty >= 4 ? random.nextInt(rules.symbols) : values[i] % rules.symbols;
                }
                default -> throw new IllegalArgumentException("Unknown puzzle kind");
            }
        }
        /**
         * Depth-first carving sets matching opening bits on both cells (d and (d+2)%4) and reseeds
         * java.util.Random from the generator, so the maze depends only on the seed; recursion
         * depth can reach size*size.
         */
        private void carve(int cell, boolean[] seen) { seen[cell] = true; ArrayList<Integer> next = neighbours(cell, size); Collections.shuffle(next, new Random(random.nextLong())); for (int to : next) if (!seen[to]) { int direction = direction(cell, to, size); board[cell] |= 1 << direction; board[to] |= 1 << (direction + 2) % 4; carve(to, seen); } }
        private void stars() {
            // Star count is clamped to 5..12; each star in shuffled order attaches to an earlier
            // one, so the first n-1 candidates form a spanning tree whose degrees become target.
            int n = Math.min(12, Math.max(5, rules.symbols + rules.difficulty)); board = new int[n]; target = new int[n]; goalLinks.clear(); int[] positions = permutation(n, random);
            for (int i = 1; i < n; i++) { int a = positions[i], b = positions[random.nextInt(i)]; candidates.add(new int[]{Math.min(a, b), Math.max(a, b)}); target[a]++; target[b]++; goalLinks.set(candidates.size() - 1); }
            // Decoy channels are added from unused pairs: n = 6 has 15 pairs and 5 tree edges, so
            // up to min(10, 6 + difficulty) decoys.
            for (int i = 0, extras = Math.min(n * (n - 1) / 2 - candidates.size(), n + rules.difficulty); i < extras; i++) {
                List<int[]> free = new ArrayList<>(); for (int a = 0; a < n; a++) for (int b = a + 1; b < n; b++) { int aa = a, bb = b; if (candidates.stream().noneMatch(e -> e[0] == aa && e[1] == bb)) free.add(new int[]{a, b}); }
                if (free.isEmpty()) break; candidates.add(free.get(random.nextInt(free.size())));
            }
        }

        public Outcome input(String action, long now) {
            require(action != null && action.length() <= 180, "Invalid puzzle action");
            // Only a failed attempt with retries left can start over, and it gets a fresh board
            // from the same generator.
            if (action.equals("retry")) { require(failed && resets < rules.maxResets, "No retries remain"); resets++; generate(now); return new Outcome(false, "New attempt. The previous board has been discarded."); }
            require(!failed && !solved, "This attempt is closed"); require(now >= ready && now >= cooldown, "Wait for the observation or cooldown");
            String[] args = action.split(":", -1); boolean correct = true; String notice = "";
            switch (rules.kind) {
                case "sequence", "musical" -> {
                    // With reverseRecall, progress 0 expects the last secret symbol.
                    int value = one(args, "press", rules.symbols); int expected = secret[rules.reverseRecall ? secret.length - 1 - progress : progress]; correct = value == expected;
                    // Each press after the first must come noteMillis after the previous one,
                    // within tolerance: with 400 ms notes and 100 ms tolerance, a press 550 ms
                    // later fails because 150 > 100.
                    if (rules.kind.equals("musical") && lastBeat > 0 && Math.abs(now - lastBeat - rules.noteMillis) > rules.timingToleranceMillis) { correct = false; notice = "The rhythm slipped. Observe the melody again."; }
                    // A mistake pushes ready forward, which reopens the demonstration in view and
                    // blocks input until it ends; progress is kept unless resetOnMistake.
                    if (correct) { progress++; lastBeat = now; solved = progress == secret.length; } else { mistakes++; if (rules.resetOnMistake) progress = 0; lastBeat = 0; ready = now + Math.max(rules.previewMillis, secret.length * rules.noteMillis + 500); notice = notice.isEmpty() ? "The seal rejected that rune. Observe again." : notice; }
                }
                // The next flip clears a shown mismatch, and a mismatch sets cooldown to
                // revealUntil so both cards stay visible before another flip.
                case "memory" -> { int cell = one(args, "flip", board.length); if (second >= 0) { second = -1; first = -1; } require(!matched.get(cell) && cell != first, "Choose a covered card"); if (first < 0) first = cell; else { second = cell; if (board[first] == board[second]) { matched.set(first); matched.set(second); progress += 2; second = first = -1; } else { mistakes++; revealUntil = now + rules.revealHoldMillis; cooldown = revealUntil; notice = "Different sigils. Remember their positions."; } } solved = matched.cardinality() == board.length; }
                case "rotating_lock" -> { int[] turn = parseTurn(args, "turn", board.length); turn(turn[0], turn[1]); solved = allZero(board); progress = (int) Arrays.stream(board).filter(v -> v == 0).count(); }
                case "rune_grid" -> { cross(one(args, "press", board.length)); solved = allZero(board); progress = board.length - (int) Arrays.stream(board).filter(v -> v != 0).count(); }
                // Progress counts tiles in their home cell, leaving out the blank's home.
                case "sliding_tiles" -> { int cell = one(args, "slide", board.length); require(neighbours(empty, size).contains(cell), "Only a tile beside the empty space can move"); slide(cell); solved = slidingSolved(); progress = 0; for (int i = 0; i < board.length - 1; i++) if (board[i] == i + 1) progress++; }
                case "pipe_network" -> { int[] turn = parseTurn(args, "rotate", board.length); board[turn[0]] = rotate(board[turn[0]], turn[1]); Flow f = flow(); solved = f.complete; progress = f.powered.cardinality(); }
                case "constellation" -> {
                    // The player toggles a channel on or off, and a solution may be any set of
                    // channels whose degrees match target and that connects all stars, not only
                    // the generated tree.
                    require(args.length == 3 && args[0].equals("link"), "Select two stars"); int a = Integer.parseInt(args[1]), b = Integer.parseInt(args[2]); int edge = -1;
                    for (int i = 0; i < candidates.size(); i++) { int[] e = candidates.get(i); if (e[0] == Math.min(a,b) && e[1] == Math.max(a,b)) { edge = i; break; } }
                    require(edge >= 0, "These stars have no possible channel"); links.flip(edge); int[] degrees = degrees(); progress = 0; for (int i = 0; i < target.length; i++) if (degrees[i] == target[i]) progress++; solved = Arrays.equals(degrees, target) && connected();
                }
                case "cipher" -> {
                    // Two extra slots hold the feedback appended after scoring.
                    require(args.length == 2 && args[0].equals("guess"), "Submit a cipher hypothesis"); String[] tokens = args[1].split(",", -1); require(tokens.length == secret.length, "Fill every cipher slot"); int[] guess = new int[secret.length + 2];
                    for (int i = 0; i < secret.length; i++) { guess[i] = Integer.parseInt(tokens[i]); require(guess[i] >= 0 && guess[i] < rules.symbols, "Invalid cipher rune"); }
                    // Misplaced equals the shared symbol count minus exact: secret 1,2,2 against
                    // guess 2,2,0 gives exact 1, shared min(2,2) = 2, so misplaced 1.
                    int exact = 0, total = 0; int[] a = new int[rules.symbols], b = new int[rules.symbols]; for (int i = 0; i < secret.length; i++) { if (guess[i] == secret[i]) exact++; a[guess[i]]++; b[secret[i]]++; } for (int i = 0; i < a.length; i++) total += Math.min(a[i], b[i]); guess[secret.length] = exact; guess[secret.length + 1] = total - exact; history.add(guess); progress = exact; solved = exact == secret.length; if (!solved) { mistakes++; notice = "Read the exact-position and misplaced-rune feedback."; }
                }
                default -> {}
            }
            // correct is only cleared by sequence and musical, so other kinds always get
            // minimumInputMillis; max keeps a longer memory reveal in force.
            moves++; cooldown = Math.max(cooldown, now + (!correct ? rules.wrongCooldownSeconds * 1000L : rules.minimumInputMillis));
            // Solving on the last allowed move still counts, because failure is only checked while
            // unsolved.
            if (!solved && (moves >= rules.maxMoves || mistakes >= rules.maxMistakes || rules.kind.equals("cipher") && history.size() >= rules.maxAttempts)) { failed = true; notice = resets < rules.maxResets ? "Attempt exhausted. You may spend a retry for a new board." : "No retries remain for this stage. Another explorer may attempt it."; }
            return new Outcome(solved, notice);
        }

        /**
         * Hidden answers and covered cards appear only in the windows checked below, so the client
         * cannot read them early.
         */
        public JsonObject view(long now) {
            JsonObject v = new JsonObject(); v.addProperty("kind", rules.kind); v.addProperty("size", size); v.addProperty("symbols", rules.symbols); v.addProperty("progress", progress); v.addProperty("moves", moves); v.addProperty("maxMoves", rules.maxMoves); v.addProperty("mistakes", mistakes); v.addProperty("maxMistakes", rules.maxMistakes); v.addProperty("attempts", history.size()); v.addProperty("maxAttempts", rules.maxAttempts); v.addProperty("retriesLeft", Math.max(0, rules.maxResets - resets)); v.addProperty("failed", failed); v.addProperty("canRetry", failed && resets < rules.maxResets); v.addProperty("readyIn", Math.max(0, ready - now)); v.addProperty("cooldown", Math.max(0, cooldown - now)); v.addProperty("reverse", rules.reverseRecall); v.addProperty("difficulty", rules.difficulty); v.addProperty("attempt", resets + ":" + mistakes); v.add("labels", array(rules.symbolLabels)); v.addProperty("sound", rules.sound); v.addProperty("volume", rules.soundVolume); v.addProperty("pitchStep", rules.soundPitchStep); v.addProperty("beatMillis", rules.noteMillis); v.addProperty("visualCues", rules.musicalVisualCues); v.add("order", ints(order));
            // previewAge rebuilds the window start by subtracting the observation length from
            // ready.
            if (rules.kind.equals("sequence") || rules.kind.equals("musical")) { v.addProperty("length", secret.length); if (now < ready && !failed) { v.add("demonstration", ints(secret)); v.addProperty("previewAge", Math.max(0, now - (ready - Math.max(rules.previewMillis, secret.length * rules.noteMillis + 500)))); } }
            else if (rules.kind.equals("memory")) { int[] visible = new int[board.length]; Arrays.fill(visible, -1); for (int i = 0; i < board.length; i++) if (now < ready || matched.get(i) || i == first && (second < 0 || now < revealUntil) || i == second && now < revealUntil) visible[i] = board[i]; v.add("cells", ints(visible)); v.add("matched", bits(matched)); v.addProperty("revealIn", Math.max(0, revealUntil - now)); v.addProperty("first", first); v.addProperty("second", second); }
            else if (rules.kind.equals("cipher")) { v.addProperty("length", secret.length); JsonArray rows = new JsonArray(); history.forEach(g -> rows.add(ints(g))); v.add("history", rows); }
            else if (rules.kind.equals("constellation")) { v.add("targets", ints(target)); v.add("degrees", ints(degrees())); JsonArray edges = new JsonArray(); for (int[] edge : candidates) edges.add(ints(edge)); v.add("edges", edges); v.add("links", bits(links)); v.addProperty("connected", connected()); }
            else { v.add("cells", ints(board)); if (rules.kind.equals("pipe_network")) { Flow f = flow(); v.add("powered", bits(f.powered)); v.addProperty("leaks", f.leaks); } }
            return v;
        }

        /**
         * Difficulty 2 and up also turns the next wheel the same way, and difficulty 4 and up
         * turns the previous wheel the opposite way; floorMod keeps values in 0..symbols-1 after
         * negative steps.
         */
        private void turn(int wheel, int delta) { board[wheel] = Math.floorMod(board[wheel] + delta, rules.symbols); if (rules.difficulty >= 2) board[(wheel + 1) % board.length] = Math.floorMod(board[(wheel + 1) % board.length] + delta, rules.symbols); if (rules.difficulty >= 4) board[(wheel + board.length - 1) % board.length] = Math.floorMod(board[(wheel + board.length - 1) % board.length] - delta, rules.symbols); }
        private void cross(int cell) { board[cell] ^= 1; for (int n : neighbours(cell, size)) board[n] ^= 1; }
        /**
         * The tile at cell moves into the blank, and cell becomes the blank.
         */
        private void slide(int cell) { board[empty] = board[cell]; board[cell] = 0; empty = cell; }
        private boolean slidingSolved() { for (int i = 0; i < board.length; i++) if (board[i] != (i + 1) % board.length) return false; return true; }
        private int[] degrees() { int[] d = new int[target.length]; for (int i = links.nextSetBit(0); i >= 0; i = links.nextSetBit(i + 1)) { int[] e = candidates.get(i); d[e[0]]++; d[e[1]]++; } return d; }
        /**
         * Grows the set reached from star 0 over drawn links, with one pass per star so that
         * chains listed in any order are still covered; no stars counts as not connected.
         */
        private boolean connected() { if (target.length == 0) return false; BitSet seen = new BitSet(); seen.set(0); for (int pass = 0; pass < target.length; pass++) for (int i = links.nextSetBit(0); i >= 0; i = links.nextSetBit(i + 1)) { int[] e = candidates.get(i); if (seen.get(e[0]) || seen.get(e[1])) { seen.set(e[0]); seen.set(e[1]); } } return seen.cardinality() == target.length; }
        record Flow(BitSet powered, int leaks, boolean complete) {}
        /**
         * Breadth-first flow from cell 0 runs only when it opens left. Each opening from a powered
         * cell that leaves the board is counted as a leak, except the source's left and the sink's
         * right, and so is each opening that meets a neighbour without the matching side. Complete
         * means every cell is powered, there are no leaks and the sink opens right.
         */
        private Flow flow() { BitSet seen = new BitSet(); int leaks = 0; if ((board[0] & 8) != 0) { seen.set(0); ArrayDeque<Integer> q = new ArrayDeque<>(); q.add(0); while (!q.isEmpty()) { int cell = q.remove(); for (int d = 0; d < 4; d++) if ((board[cell] & 1 << d) != 0) { int to = next(cell, d, size); if (to < 0) { if (cell != 0 || d != 3) { if (cell != board.length - 1 || d != 1) leaks++; } } else if ((board[to] & 1 << (d + 2) % 4) == 0) leaks++; else if (!seen.get(to)) { seen.set(to); q.add(to); } } } } return new Flow(seen, leaks, seen.cardinality() == board.length && leaks == 0 && (board[board.length - 1] & 2) != 0); }
    }

    /**
     * The same seed and rules give the same layout, while now only shifts the timers.
     */
    public static State create(CacheFeatures.Puzzle rules, long now, long seed) { return new State(rules, new SplittableRandom(seed), now); }
    /**
     * Parses "verb:n" with n in [0, max); a non-numeric n throws NumberFormatException.
     */
    private static int one(String[] args, String verb, int max) { require(args.length == 2 && args[0].equals(verb), "Invalid puzzle input"); int n = Integer.parseInt(args[1]); require(n >= 0 && n < max, "Puzzle input outside the board"); return n; }
    private static int[] parseTurn(String[] args, String verb, int max) { require(args.length == 3 && args[0].equals(verb), "Invalid turn"); int n = Integer.parseInt(args[1]), d = Integer.parseInt(args[2]); require(n >= 0 && n < max && (d == 1 || d == -1), "Only a single clockwise/counter-clockwise step is allowed"); return new int[]{n, d}; }
    /**
     * Rotates the 4-bit mask by one direction: with delta 1, up+right (0b0011) becomes right+down
     * (0b0110).
     */
    private static int rotate(int mask, int delta) { return delta == 1 ? ((mask << 1) & 15) | (mask >> 3) : (mask >> 1) | ((mask & 1) << 3); }
    /**
     * Row-major neighbour lookup, returning -1 past an edge.
     */
    private static int next(int cell, int direction, int n) { int x = cell % n, y = cell / n; return switch (direction) { case 0 -> y > 0 ? cell - n : -1; case 1 -> x < n - 1 ? cell + 1 : -1; case 2 -> y < n - 1 ? cell + n : -1; default -> x > 0 ? cell - 1 : -1; }; }
    /**
     * Assumes b is orthogonally adjacent to a, so any other offset falls through to left (3).
     */
    private static int direction(int a, int b, int n) { return b == a - n ? 0 : b == a + 1 ? 1 : b == a + n ? 2 : 3; }
    private static ArrayList<Integer> neighbours(int cell, int n) { ArrayList<Integer> out = new ArrayList<>(); for (int d = 0; d < 4; d++) { int to = next(cell, d, n); if (to >= 0) out.add(to); } return out; }
    private static boolean allZero(int[] values) { return Arrays.stream(values).allMatch(v -> v == 0); }
    private static int[] permutation(int n, RandomGenerator random) { int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = i; shuffle(a, random); return a; }
    /**
     * A Fisher-Yates shuffle driven by the seeded generator.
     */
    private static void shuffle(int[] a, RandomGenerator random) { for (int i = a.length - 1; i > 0; i--) { int j = random.nextInt(i + 1), v = a[i]; a[i] = a[j]; a[j] = v; } }
    private static JsonArray ints(int[] a) { JsonArray j = new JsonArray(); for (int v : a) j.add(v); return j; }
    /**
     * Lists the indices of the set bits in ascending order.
     */
    private static JsonArray bits(BitSet b) { return ints(b.stream().toArray()); }
    private static JsonArray array(List<String> a) { JsonArray j = new JsonArray(); a.forEach(j::add); return j; }
}
