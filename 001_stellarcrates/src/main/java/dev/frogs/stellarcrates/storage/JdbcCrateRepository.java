/*
 * Stores crate openings, virtual credit balances, reward drafts, deliveries, claims, stock, pity,
 * upgrade XP, vouchers and marketplace escrow in SQLite, MySQL/MariaDB or PostgreSQL through a
 * Hikari connection pool. create builds the pool, and initialize must run before any other call
 * because it creates the tables and indexes and checks the schema version. Each multi-step change
 * runs inside transaction, which gives a lambda one connection with autocommit off, commits or
 * rolls back, and passes credit-income receipts gathered by appendLedger to creditObserver only
 * after the commit. Repeated calls are detected through unique keys: ledger idempotency keys,
 * insert-then-check helpers, and conditional UPDATEs that must touch exactly one row. An opening
 * moves RESERVED to ROLLED to DELIVERING to COMPLETED, or from RESERVED or CREATED to CANCELLED,
 * and a per-player lease row stops a second opening from starting while one is active.
 */
package dev.frogs.stellarcrates.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dev.frogs.stellarcrates.api.MarketEscrow;
import dev.frogs.stellarcrates.model.CrateModels;
import dev.frogs.stellarcrates.model.CrateModels.Balance;
import dev.frogs.stellarcrates.model.CrateModels.ClaimRecord;
import dev.frogs.stellarcrates.model.CrateModels.ClaimState;
import dev.frogs.stellarcrates.model.CrateModels.DraftRecord;
import dev.frogs.stellarcrates.model.CrateModels.HistoryRecord;
import dev.frogs.stellarcrates.model.CrateModels.OpeningReceipt;
import dev.frogs.stellarcrates.model.CrateModels.OpeningRecord;
import dev.frogs.stellarcrates.model.CrateModels.OpeningState;
import dev.frogs.stellarcrates.model.CrateModels.PlayerView;
import dev.frogs.stellarcrates.model.CrateModels.ReceiptState;
import dev.frogs.stellarcrates.model.CrateModels.RewardType;
import dev.frogs.stellarcrates.model.CrateModels.RollPlan;
import dev.frogs.stellarcrates.model.CrateModels.ServerAllReservation;
import dev.frogs.stellarcrates.model.CrateModels.StorageConfig;
import dev.frogs.stellarcrates.model.CrateModels.UpgradeMode;
import dev.frogs.stellarcrates.model.CrateModels.UpgradeProgress;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The CrateRepository implementation over JDBC; instances come only from create. All state shared
 * between calls lives in the database, apart from the pool, the dialect name, two counters, the
 * thread-local receipt list and the observer.
 */
public final class JdbcCrateRepository implements CrateRepository {
    /**
     * storageCheck reports this value, and ensureVersion compares and writes it.
     */
    private static final int SCHEMA_VERSION = 9;
    /**
     * Lease length in milliseconds: 5 * 60 * 1000 = 300000, so a lease taken at time t expires at
     * t + 300000. acquireOpeningLease sets this expiry and refreshOpeningLease pushes it forward
     * on each delivery step; an expired row is deleted before the next acquire for that player.
     */
    private static final long OPENING_LEASE_MILLIS = 5L * 60L * 1000L;
    /**
     * Serializes RollPlan lists, single plans and stock maps into TEXT columns and parses them
     * back in readDraft. HTML escaping is off, so characters such as < and = are written as
     * themselves. markBattleRolled compares stored result text with a fresh toJson output
     * character for character, so the stored and compared text must both come from this one
     * instance.
     */
    private static final Gson STORAGE_JSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The pool handing out every connection this class uses; close() shuts it down.
     */
    private final HikariDataSource dataSource;
    /**
     * Normalised storage type: "sqlite", "mysql", "mariadb" or "postgresql" ("postgres" is
     * rewritten before it gets here). initialize, storageCheck and backup branch on it.
     */
    private final String dialect;
    /**
     * Counts calls that reach the database: each transaction, each execute and each direct read
     * adds one. diagnostics reports it.
     */
    private final AtomicLong operations = new AtomicLong();
    /**
     * Counts calls that ended in an exception, next to operations in diagnostics.
     */
    private final AtomicLong failures = new AtomicLong();
    /**
     * Holds the receipt list of the transaction running on the current thread. appendLedger adds
     * to it only while a list is set, so ledger writes outside transaction produce no receipts.
     */
    private final ThreadLocal<List<CreditGrantReceipt>> creditReceipts =
            new ThreadLocal<List<CreditGrantReceipt>>();
    /**
     * Receiver of committed credit-income receipts; starts as a no-op. It is volatile so a
     * replacement set from one thread is seen by transaction on another.
     */
    private volatile Consumer<CreditGrantReceipt> creditObserver = receipt -> {
    };

    /**
     * Replaces the receipt observer. Passing null installs a no-op, so transaction can call the
     * observer without a null check.
     */
    public void creditObserver(final Consumer<CreditGrantReceipt> observer) {
        this.creditObserver = observer == null
                ? receipt -> {
                }
                : observer;
    }

    /**
     * Chooses driver class, JDBC URL and pool size for the configured type, optionally copies the
     * SQLite file first, then opens the pool. Throws IllegalArgumentException for an unknown type
     * or a server database with a blank URL. The returned repository still needs initialize before
     * use.
     */
    public static JdbcCrateRepository create(final Path root, final StorageConfig config) throws Exception {
        String type = config.type();
        String url = config.jdbcUrl();
        int poolSize = config.poolSize();
        final String driver;
        if ("sqlite".equals(type)) {
            // The SQLite file always lives at root/data/stellar_crates.db; the data directory is
            // created if absent.
            final Path directory = root.resolve("data");
            Files.createDirectories(directory);
            final Path database = directory.resolve("stellar_crates.db");
            // The copy is only made when the option is on and a database file already exists, so a
            // first start makes no backup. The name carries a UTC yyyyMMdd-HHmmss stamp, e.g.
            // stellar_crates-20240101-120000.db style, under root/backups.
            if (config.backupBeforeMigration() && Files.exists(database)) {
                final Path backup = root.resolve("backups").resolve("stellar_crates-" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC).format(Instant.now()) + ".db");
                Files.createDirectories(backup.getParent());
                // COPY_ATTRIBUTES keeps the file's timestamps. The copy is taken before the pool
                // exists, so this repository holds no connection to the file yet.
                Files.copy(database, backup, StandardCopyOption.COPY_ATTRIBUTES);
            }
            // A blank configured URL becomes jdbc:sqlite: plus the absolute file path; a non-blank
            // URL is used as given and may point elsewhere.
            url = url.isBlank() ? "jdbc:sqlite:" + database.toAbsolutePath() : url;
            driver = "org.sqlite.JDBC";
            // SQLite always gets one pooled connection, whatever poolSize says, so every
            // transaction here runs one after another on that connection.
            poolSize = 1;
        } else if ("mysql".equals(type) || "mariadb".equals(type)) {
            // MySQL and MariaDB have no default location, so a blank URL stops startup here.
            if (url.isBlank()) {
                throw new IllegalArgumentException("storage.yml jdbc-url is required for MySQL/MariaDB");
            }
            driver = "com.mysql.cj.jdbc.Driver";
        } else if ("postgresql".equals(type) || "postgres".equals(type)) {
            // PostgreSQL also needs an explicit URL.
            if (url.isBlank()) {
                throw new IllegalArgumentException("storage.yml jdbc-url is required for PostgreSQL");
            }
            // Rewrites "postgres" so later dialect checks only need to match one spelling.
            type = "postgresql";
            driver = "org.postgresql.Driver";
        } else {
            // Any other type, including an empty one, is rejected before a driver is loaded.
            throw new IllegalArgumentException("Unsupported storage type: " + type);
        }
        // Loads the chosen driver class; if its jar is not on the classpath this throws
        // ClassNotFoundException and create fails.
        Class.forName(driver);
        final HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl(url);
        // Blank credentials are not passed to Hikari, leaving whatever the URL or driver supplies.
        if (!config.username().isBlank()) {
            hikari.setUsername(config.username());
        }
        if (!config.password().isBlank()) {
            hikari.setPassword(config.password());
        }
        hikari.setMaximumPoolSize(poolSize);
        // Keeps at most one idle connection: poolSize 10 gives 1, and a poolSize of 0 gives 0.
        hikari.setMinimumIdle(Math.min(1, poolSize));
        // The wait for a pooled connection is at least 2500 ms: a busy timeout of 1000 gives 2500,
        // one of 8000 gives 8000.
        hikari.setConnectionTimeout(Math.max(2500L, config.busyTimeoutMillis()));
        hikari.setValidationTimeout(2000L);
        hikari.setPoolName("StellarCrates-" + type);
        if ("sqlite".equals(type)) {
            hikari.addDataSourceProperty("busy_timeout", Integer.toString(config.busyTimeoutMillis()));
            hikari.addDataSourceProperty("journal_mode", "WAL");
            hikari.addDataSourceProperty("foreign_keys", "true");
        }
        // PostgreSQL aborts the whole transaction on a failed statement; the insert-then-check
        // steps (ensureAccount, beginReceipt ...) need it to stay usable, as it does elsewhere.
        if ("postgresql".equals(type)) {
            hikari.addDataSourceProperty("autosave", "always");
        }
        // The normalised type becomes the dialect used by later checks.
        return new JdbcCrateRepository(new HikariDataSource(hikari), type);
    }

    /**
     * Private: construction goes through create so the pool and dialect are always set up
     * together.
     */
    private JdbcCrateRepository(final HikariDataSource dataSource, final String dialect) {
        this.dataSource = dataSource;
        this.dialect = dialect;
    }

    /**
     * Creates every table with CREATE TABLE IF NOT EXISTS, adds two columns that older tables may
     * lack, checks the schema version and creates indexes. It runs on a plain autocommit
     * connection, so each statement takes effect on its own, and calling it again on an existing
     * database leaves the data as is.
     */
    @Override
    public void initialize() throws Exception {
        try (final Connection connection = this.dataSource.getConnection(); final Statement statement = connection.createStatement()) {
            if ("sqlite".equals(this.dialect)) {
                statement.execute("PRAGMA journal_mode=WAL");
                statement.execute("PRAGMA foreign_keys=ON");
                // NORMAL syncing together with WAL trades a little durability on power loss for
                // fewer disk flushes.
                statement.execute("PRAGMA synchronous=NORMAL");
            }
            // Holds one row per recorded version; ensureVersion reads the largest.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_schema_version (\n    version INTEGER NOT NULL,\n    installed_at BIGINT NOT NULL\n)\n");
            // One row per scope, player and credit type. available is spendable, reserved is held
            // by unfinished openings, and the lifetime columns only grow. reserveOpening moves
            // credits from available to reserved, completeOpening removes them from reserved into
            // lifetime_spent, and cancelReservedOpening moves them back to available.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_credit_accounts (\n    scope VARCHAR(96) NOT NULL,\n    player_uuid VARCHAR(36) NOT NULL,\n    credit_id VARCHAR(160) NOT NULL,\n    available BIGINT NOT NULL,\n    reserved BIGINT NOT NULL,\n    lifetime_granted BIGINT NOT NULL,\n    lifetime_spent BIGINT NOT NULL,\n    version BIGINT NOT NULL,\n    updated_at BIGINT NOT NULL,\n    PRIMARY KEY (scope, player_uuid, credit_id)\n)\n");
            // Every balance change writes a row here. UNIQUE (scope, idempotency_key) is what
            // hasLedger and ledgerResult rely on to spot a repeated request, and a second insert
            // with the same key fails and rolls back its transaction.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_credit_ledger (\n    entry_id VARCHAR(36) PRIMARY KEY,\n    scope VARCHAR(96) NOT NULL,\n    idempotency_key VARCHAR(220) NOT NULL,\n    player_uuid VARCHAR(36) NOT NULL,\n    credit_id VARCHAR(160) NOT NULL,\n    entry_type VARCHAR(32) NOT NULL,\n    delta_available BIGINT NOT NULL,\n    delta_reserved BIGINT NOT NULL,\n    actor VARCHAR(160) NOT NULL,\n    reason VARCHAR(500) NOT NULL,\n    opening_id VARCHAR(36) NOT NULL,\n    created_at BIGINT NOT NULL,\n    UNIQUE (scope, idempotency_key)\n)\n");
            // One row per opening. The unique idempotency key lets reserveOpening return the
            // stored row on a retry; state holds an OpeningState name.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_openings (\n    opening_id VARCHAR(36) PRIMARY KEY,\n    scope VARCHAR(96) NOT NULL,\n    idempotency_key VARCHAR(220) NOT NULL,\n    player_uuid VARCHAR(36) NOT NULL,\n    crate_id VARCHAR(160) NOT NULL,\n    crate_revision VARCHAR(96) NOT NULL,\n    credit_id VARCHAR(160) NOT NULL,\n    quantity INTEGER NOT NULL,\n    cost BIGINT NOT NULL,\n    state VARCHAR(24) NOT NULL,\n    seed BIGINT NOT NULL,\n    result_json TEXT NOT NULL,\n    result_summary VARCHAR(1000) NOT NULL,\n    rarity VARCHAR(64) NOT NULL,\n    failure VARCHAR(1000) NOT NULL,\n    created_at BIGINT NOT NULL,\n    updated_at BIGINT NOT NULL,\n    UNIQUE (scope, idempotency_key)\n)\n");
            // How much each credit account paid toward one opening, keyed by opening and credit;
            // completeOpening and cancelReservedOpening read it back to settle or refund each
            // account.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_opening_charges (\n    opening_id VARCHAR(36) NOT NULL,\n    scope VARCHAR(96) NOT NULL,\n    player_uuid VARCHAR(36) NOT NULL,\n    credit_id VARCHAR(160) NOT NULL,\n    amount BIGINT NOT NULL,\n    PRIMARY KEY (opening_id, credit_id)\n)\n");
            // One receipt per reward component of an opening; the primary key is what lets
            // beginReceipt tell a first delivery attempt from a repeat.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_delivery_receipts (\n    opening_id VARCHAR(36) NOT NULL,\n    component_key VARCHAR(180) NOT NULL,\n    scope VARCHAR(96) NOT NULL,\n    reward_type VARCHAR(32) NOT NULL,\n    state VARCHAR(24) NOT NULL,\n    payload_json TEXT NOT NULL,\n    destination VARCHAR(160) NOT NULL,\n    provider_reference VARCHAR(220) NOT NULL,\n    error VARCHAR(1000) NOT NULL,\n    attempts INTEGER NOT NULL,\n    updated_at BIGINT NOT NULL,\n    PRIMARY KEY (opening_id, component_key)\n)\n");
            // Marks a delivered component as announced; its primary key allows one announcement
            // per component.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_reward_announcements (\n    scope VARCHAR(96) NOT NULL,\n    opening_id VARCHAR(36) NOT NULL,\n    component_key VARCHAR(180) NOT NULL,\n    player_uuid VARCHAR(36) NOT NULL,\n    reward_id VARCHAR(160) NOT NULL,\n    claimed_at BIGINT NOT NULL,\n    PRIMARY KEY (scope, opening_id, component_key)\n)\n");
            // A reward held for later pickup; the unique (scope, opening_id, component_key) lets
            // createClaim return the existing claim instead of making a second.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_claims (\n    claim_id VARCHAR(36) PRIMARY KEY,\n    scope VARCHAR(96) NOT NULL,\n    player_uuid VARCHAR(36) NOT NULL,\n    opening_id VARCHAR(36) NOT NULL,\n    component_key VARCHAR(180) NOT NULL,\n    title VARCHAR(240) NOT NULL,\n    reward_type VARCHAR(32) NOT NULL,\n    payload_json TEXT NOT NULL,\n    state VARCHAR(24) NOT NULL,\n    attempts INTEGER NOT NULL,\n    created_at BIGINT NOT NULL,\n    expires_at BIGINT NOT NULL,\n    support_code VARCHAR(32) NOT NULL,\n    last_error VARCHAR(1000) NOT NULL,\n    updated_at BIGINT NOT NULL,\n    UNIQUE (scope, opening_id, component_key)\n)\n");
            // Per-player pity counters per group, written by upsertPity and setPity.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_pity (\n    scope VARCHAR(96) NOT NULL,\n    player_uuid VARCHAR(36) NOT NULL,\n    pity_group VARCHAR(160) NOT NULL,\n    counter INTEGER NOT NULL,\n    updated_at BIGINT NOT NULL,\n    PRIMARY KEY (scope, player_uuid, pity_group)\n)\n");
            // Crate upgrade XP per crate and subject, where the subject is a player id or a shared
            // server marker from upgradeSubject.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_crate_upgrade_progress (\n    scope VARCHAR(96) NOT NULL,\n    crate_id VARCHAR(160) NOT NULL,\n    subject_uuid VARCHAR(64) NOT NULL,\n    mode VARCHAR(16) NOT NULL,\n    xp BIGINT NOT NULL,\n    level INTEGER NOT NULL,\n    next_level_xp BIGINT NOT NULL,\n    version BIGINT NOT NULL,\n    updated_at BIGINT NOT NULL,\n    PRIMARY KEY (scope, crate_id, subject_uuid)\n)\n");
            // Records each XP source once per crate and subject; addUpgradeXp uses the primary key
            // to ignore a repeated source id.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_crate_upgrade_ledger (\n    scope VARCHAR(96) NOT NULL,\n    crate_id VARCHAR(160) NOT NULL,\n    subject_uuid VARCHAR(64) NOT NULL,\n    source_id VARCHAR(160) NOT NULL,\n    amount BIGINT NOT NULL,\n    created_at BIGINT NOT NULL,\n    PRIMARY KEY (scope, crate_id, subject_uuid, source_id)\n)\n");
            // Remaining global stock per reward, seeded by ensureStock and decreased when rolls
            // consume it.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_stock (\n    scope VARCHAR(96) NOT NULL,\n    reward_id VARCHAR(160) NOT NULL,\n    remaining BIGINT NOT NULL,\n    version BIGINT NOT NULL,\n    updated_at BIGINT NOT NULL,\n    PRIMARY KEY (scope, reward_id)\n)\n");
            // One row per redeemed voucher; the primary key lets redeemVoucher pay each voucher
            // only once per scope.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_vouchers (\n    scope VARCHAR(96) NOT NULL,\n    voucher_id VARCHAR(160) NOT NULL,\n    player_uuid VARCHAR(36) NOT NULL,\n    credit_id VARCHAR(160) NOT NULL,\n    amount BIGINT NOT NULL,\n    payload_hash VARCHAR(160) NOT NULL,\n    redeemed_at BIGINT NOT NULL,\n    PRIMARY KEY (scope, voucher_id)\n)\n");
            // Append-only record of administrative and state-changing actions with before and
            // after values.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_audit (\n    audit_id VARCHAR(36) PRIMARY KEY,\n    scope VARCHAR(96) NOT NULL,\n    actor VARCHAR(160) NOT NULL,\n    action VARCHAR(120) NOT NULL,\n    target VARCHAR(220) NOT NULL,\n    reason VARCHAR(500) NOT NULL,\n    before_value TEXT NOT NULL,\n    after_value TEXT NOT NULL,\n    correlation_id VARCHAR(120) NOT NULL,\n    created_at BIGINT NOT NULL\n)\n");
            // At most one active opening lease per player per scope, by primary key.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_player_opening_leases (\n    scope VARCHAR(96) NOT NULL,\n    player_uuid VARCHAR(36) NOT NULL,\n    opening_id VARCHAR(36) NOT NULL,\n    expires_at BIGINT NOT NULL,\n    updated_at BIGINT NOT NULL,\n    PRIMARY KEY (scope, player_uuid)\n)\n");
            // Revoked voucher ids; redeemVoucher refuses any id listed here.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_voucher_revocations (\n    scope VARCHAR(96) NOT NULL,\n    voucher_id VARCHAR(160) NOT NULL,\n    actor VARCHAR(160) NOT NULL,\n    reason VARCHAR(500) NOT NULL,\n    revoked_at BIGINT NOT NULL,\n    PRIMARY KEY (scope, voucher_id)\n)\n");
            // Escrowed credits for one marketplace listing and the purchase state machine around
            // them; payout_id defaults to '' so claimMarketPayout can require it to be empty.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_market_escrow (\n    scope VARCHAR(96) NOT NULL,\n    marketplace VARCHAR(96) NOT NULL,\n    listing_id VARCHAR(96) NOT NULL,\n    seller_uuid VARCHAR(36) NOT NULL,\n    seller_name VARCHAR(64) NOT NULL,\n    credit_id VARCHAR(160) NOT NULL,\n    amount BIGINT NOT NULL,\n    state VARCHAR(32) NOT NULL,\n    buyer_uuid VARCHAR(36) NOT NULL,\n    purchase_id VARCHAR(160) NOT NULL,\n    created_at BIGINT NOT NULL,\n    expires_at BIGINT NOT NULL,\n    updated_at BIGINT NOT NULL,\n    payout_id VARCHAR(120) NOT NULL DEFAULT '',\n    PRIMARY KEY (scope, marketplace, listing_id)\n)\n");
            // A pending choice between server-rolled candidate plans for one opening; chosen_index
            // stays negative until a choice is committed.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_reward_drafts (\n    scope VARCHAR(96) NOT NULL,\n    opening_id VARCHAR(36) NOT NULL,\n    player_uuid VARCHAR(36) NOT NULL,\n    crate_id VARCHAR(160) NOT NULL,\n    candidates_json TEXT NOT NULL,\n    initial_stock_json TEXT NOT NULL,\n    expires_at BIGINT NOT NULL,\n    chosen_index INTEGER NOT NULL,\n    rerolls_used INTEGER NOT NULL DEFAULT 0,\n    created_at BIGINT NOT NULL,\n    updated_at BIGINT NOT NULL,\n    PRIMARY KEY (scope, opening_id)\n)\n");
            // A stored hash and signature for one opening, written once by saveOpeningReceipt.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sc_opening_proofs (\n    scope VARCHAR(96) NOT NULL,\n    opening_id VARCHAR(36) NOT NULL,\n    canonical_hash VARCHAR(64) NOT NULL,\n    signature VARCHAR(128) NOT NULL,\n    algorithm VARCHAR(48) NOT NULL,\n    created_at BIGINT NOT NULL,\n    PRIMARY KEY (scope, opening_id)\n)\n");
            // Adds payout_id to escrow tables created before the column existed. When the column
            // is already there the statement fails and the error is ignored, so this runs
            // harmlessly on every start.
            try {
                statement.executeUpdate("ALTER TABLE sc_market_escrow ADD COLUMN payout_id VARCHAR(120) NOT NULL DEFAULT ''");
            } catch (SQLException ignored) {
            }
            // Same pattern for rerolls_used on older draft tables.
            try {
                statement.executeUpdate("ALTER TABLE sc_reward_drafts ADD COLUMN rerolls_used INTEGER NOT NULL DEFAULT 0");
            } catch (SQLException ignored) {
            }
            // Runs after the tables exist, so the version table can be read, and before the
            // indexes.
            this.ensureVersion(connection);
            // Index creation comes last and never stops startup.
            this.createIndexes(statement);
        }
    }

    /**
     * Refuses to start on a schema newer than SCHEMA_VERSION. A lower version only gets a
     * SCHEMA_VERSION row inserted; no data is rewritten here.
     */
    private void ensureVersion(final Connection connection) throws SQLException {
        // MAX over an empty table still yields one row holding NULL, and getInt returns 0 for
        // NULL, so a fresh database reads as version 0 and gets a row inserted.
        int current = 0;
        try (final Statement statement = connection.createStatement(); final ResultSet result = statement.executeQuery("SELECT MAX(version) FROM sc_schema_version")) {
            if (result.next()) {
                current = result.getInt(1);
            }
        }
        if (current > SCHEMA_VERSION) {
            throw new SQLException("Database schema " + current + " is newer than this mod");
        }
        if (current < SCHEMA_VERSION) {
            try (final PreparedStatement statement = connection.prepareStatement("INSERT INTO sc_schema_version(version, installed_at) VALUES (?, ?)")) {
                statement.setInt(1, SCHEMA_VERSION);
                statement.setLong(2, System.currentTimeMillis());
                statement.executeUpdate();
            }
        }
    }

    /**
     * Each CREATE INDEX has no IF NOT EXISTS clause, so on later starts they fail because the
     * index exists; every failure is ignored and the loop goes on, so one failing index never
     * blocks the others.
     */
    private void createIndexes(final Statement statement) {
        for (final String sql : List.of("CREATE INDEX sc_openings_player_time ON sc_openings(scope, player_uuid, created_at)", "CREATE INDEX sc_openings_state_time ON sc_openings(scope, state, updated_at)", "CREATE INDEX sc_opening_charges_player ON sc_opening_charges(scope, player_uuid, credit_id)", "CREATE INDEX sc_claims_player_state ON sc_claims(scope, player_uuid, state, created_at)", "CREATE INDEX sc_ledger_player_credit ON sc_credit_ledger(scope, player_uuid, credit_id, created_at)", "CREATE INDEX sc_upgrade_progress_subject ON sc_crate_upgrade_progress(scope, subject_uuid, crate_id)", "CREATE INDEX sc_market_escrow_seller ON sc_market_escrow(scope, marketplace, seller_uuid, state)", "CREATE INDEX sc_market_escrow_state ON sc_market_escrow(scope, marketplace, state, expires_at)")) {
            try {
                statement.executeUpdate(sql);
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Holds credits for an opening by moving them from available to reserved across one or more
     * accounts, inserts the RESERVED opening with its per-account charges and ledger rows, and
     * takes the player's lease. All of it commits together or not at all.
     */
    @Override
    public OpeningRecord reserveOpening(final String scope, final UUID openingId, final UUID playerId, final String crateId, final String crateRevision, final List<String> creditIds, final int quantity, final long cost, final String idempotencyKey, final String actor, final String reason) throws Exception {
        return this.<OpeningRecord>transaction(connection -> {
            // A retry with the same idempotency key returns the stored opening as it is now, even
            // if the other arguments differ, and moves no credits.
            final Optional<OpeningRecord> existing = this.opening(connection, scope, idempotencyKey);
            if (existing.isPresent()) {
                return existing.get();
            } else {
                // Drops null and blank ids, trims, and removes duplicates while keeping order;
                // that order is the order in which accounts are drained.
                final List<String> accounts = creditIds == null
                        ? List.of()
                        : creditIds.stream().filter(value -> value != null && !value.isBlank()).map(String::trim).distinct().toList();
                if (accounts.isEmpty()) {
                    throw new IllegalArgumentException("At least one credit account is required");
                } else if (cost < 0L) {
                    throw new IllegalArgumentException("Opening cost cannot be negative");
                } else {
                    // The lease is taken before any credit moves, so a player with another active
                    // opening gets ConcurrentOpeningException and the transaction rolls back
                    // untouched.
                    this.acquireOpeningLease(connection, scope, playerId, openingId);
                    final Map<String, Long> charges = new LinkedHashMap<String, Long>();
                    // Greedy split in list order: cost 10 over accounts A with 6 and B with 7
                    // charges A 6 and B 4; if A already had 10, B is never read.
                    long remaining = cost;
                    for (final String account : accounts) {
                        this.ensureAccount(connection, scope, playerId, account);
                        // ensureAccount first creates a zero row if needed, so available reads a
                        // real row and later updates have one to change.
                        final long charge = Math.min(this.available(connection, scope, playerId, account), remaining);
                        // Accounts with nothing available get no charge entry and no ledger row.
                        if (charge > 0L) {
                            charges.put(account, charge);
                            remaining -= charge;
                        }
                        // A cost of 0 ends the loop after the first account with no charges at
                        // all, so the opening is stored with an empty charge list.
                        if (remaining == 0L) {
                            break;
                        }
                    }
                    if (remaining > 0L) {
                        // The message lists every candidate account joined with " + " and the full
                        // cost.
                        throw new InsufficientCreditsException(String.join(" + ", accounts), cost);
                    } else {
                        for (final Map.Entry<String, Long> charge : charges.entrySet()) {
                            // available>=? re-checks the balance at update time, so a concurrent
                            // spend since the read above makes this touch 0 rows and abort the
                            // whole reservation.
                            try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_credit_accounts SET available=available-?, reserved=reserved+?, version=version+1, updated_at=?\nWHERE scope=? AND player_uuid=? AND credit_id=? AND available>=?\n")) {
                                update.setLong(1, charge.getValue());
                                update.setLong(2, charge.getValue());
                                update.setLong(3, System.currentTimeMillis());
                                update.setString(4, scope);
                                update.setString(5, playerId.toString());
                                update.setString(6, charge.getKey());
                                update.setLong(7, charge.getValue());
                                if (update.executeUpdate() != 1) {
                                    throw new InsufficientCreditsException(charge.getKey(), charge.getValue());
                                }
                            }
                        }
                        // One timestamp serves as created_at, updated_at and the returned record's
                        // times.
                        final long now = System.currentTimeMillis();
                        // The opening row records the first listed account even when it got no
                        // charge; openingCharges only falls back to it when no charge rows exist.
                        final String primaryCreditId = accounts.getFirst();
                        // Inserted as RESERVED with seed 0 and empty result, summary, rarity and
                        // failure; markRolled or commitDraftChoice fill these in later.
                        try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_openings(opening_id,scope,idempotency_key,player_uuid,crate_id,crate_revision,credit_id,quantity,cost,\nstate,seed,result_json,result_summary,rarity,failure,created_at,updated_at)\nVALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n")) {
                            int index = 1;
                            insert.setString(index++, openingId.toString());
                            insert.setString(index++, scope);
                            insert.setString(index++, idempotencyKey);
                            insert.setString(index++, playerId.toString());
                            insert.setString(index++, crateId);
                            insert.setString(index++, crateRevision);
                            insert.setString(index++, primaryCreditId);
                            insert.setInt(index++, quantity);
                            insert.setLong(index++, cost);
                            insert.setString(index++, OpeningState.RESERVED.name());
                            insert.setLong(index++, 0L);
                            insert.setString(index++, "");
                            insert.setString(index++, "");
                            insert.setString(index++, "");
                            insert.setString(index++, "");
                            insert.setLong(index++, now);
                            insert.setLong(index, now);
                            insert.executeUpdate();
                        }
                        // The index makes each charge's ledger key unique within the opening: key
                        // K gives K:reserve:0, K:reserve:1, and so on.
                        int chargeIndex = 0;
                        for (final Map.Entry<String, Long> charge : charges.entrySet()) {
                            try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_opening_charges(opening_id,scope,player_uuid,credit_id,amount)\nVALUES(?,?,?,?,?)\n")) {
                                insert.setString(1, openingId.toString());
                                insert.setString(2, scope);
                                insert.setString(3, playerId.toString());
                                insert.setString(4, charge.getKey());
                                insert.setLong(5, charge.getValue());
                                insert.executeUpdate();
                            }
                            // Ledger deltas mirror the account update: available falls by the
                            // charge and reserved rises by the same amount.
                            this.appendLedger(connection, scope, playerId, charge.getKey(), "RESERVE", -charge.getValue(), charge.getValue(), actor, reason, openingId.toString(), idempotencyKey + ":reserve:" + chargeIndex++);
                        }
                        // The returned record matches the inserted row rather than being read
                        // back.
                        return new OpeningRecord(openingId, playerId, crateId, crateRevision, primaryCreditId, quantity, cost, OpeningState.RESERVED, 0L, "", now, now, "");
                    }
                }
            }
        });
    }

    /**
     * Creates one free RESERVED opening per recipient, paid for by one credit from the sponsor.
     * Opening ids are derived from the group and player, so a retry can rebuild the same list.
     * Returns the records and true when created now, or the stored ones and false on a retry.
     */
    @Override
    public ServerAllReservation reserveServerAllOpenings(final String scope, final UUID groupId, final UUID sponsorId, final List<UUID> recipients, final String crateId, final String crateRevision, final String creditId, final String idempotencyKey, final String actor, final String reason) throws Exception {
        return this.<ServerAllReservation>transaction(connection -> {
            // Null and repeated recipients are removed before any check or insert.
            final List<UUID> players = recipients == null ? List.of() : recipients.stream().filter(Objects::nonNull).distinct().toList();
            if (players.isEmpty()) {
                throw new IllegalArgumentException("A server-wide opening needs at least one recipient");
            } else if (!players.contains(sponsorId)) {
                throw new IllegalArgumentException("The activating player is not online");
            } else {
                // The sponsor's spend ledger row doubles as the marker that this group was already
                // reserved.
                final String spendKey = idempotencyKey + ":spend";
                final List<OpeningRecord> existing = new ArrayList<OpeningRecord>();
                // On a retry every recipient's opening must exist under its derived id; a missing
                // one throws rather than returning a partial list.
                if (this.hasLedger(connection, scope, spendKey)) {
                    for (final UUID playerId : players) {
                        final UUID openingId = serverAllOpeningId(groupId, playerId);
                        existing.add(this.openingById(connection, scope, openingId).orElseThrow(() -> new SQLException("Incomplete server-wide opening transaction " + groupId)));
                    }
                    // false tells the caller these openings were made by an earlier call.
                    return new ServerAllReservation(existing, false);
                } else {
                    final List<OpeningRecord> committed = new ArrayList<OpeningRecord>();

                    // Leases are taken for every recipient before the credit is spent, so one busy
                    // recipient aborts the whole group with nothing charged.
                    for (final UUID playerId : players) {
                        this.acquireOpeningLease(connection, scope, playerId, serverAllOpeningId(groupId, playerId));
                    }
                    this.ensureAccount(connection, scope, sponsorId, creditId);
                    // The sponsor's credit goes straight from available to lifetime_spent, with no
                    // reserved stage, and available>=1 makes an empty account fail with
                    // InsufficientCreditsException.
                    try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_credit_accounts SET available=available-1,lifetime_spent=lifetime_spent+1,\nversion=version+1,updated_at=? WHERE scope=? AND player_uuid=? AND credit_id=? AND available>=1\n")) {
                        update.setLong(1, System.currentTimeMillis());
                        update.setString(2, scope);
                        update.setString(3, sponsorId.toString());
                        update.setString(4, creditId);
                        if (update.executeUpdate() != 1) {
                            throw new InsufficientCreditsException(creditId, 1L);
                        }
                    }
                    this.appendLedger(connection, scope, sponsorId, creditId, "SERVER_ALL_SPEND", -1L, 0L, actor, reason, groupId.toString(), spendKey);
                    final long now = System.currentTimeMillis();
                    for (final UUID playerId : players) {
                        final UUID openingId = serverAllOpeningId(groupId, playerId);
                        // Each recipient row gets its own idempotency key, because sc_openings
                        // requires keys to be unique per scope.
                        final String recipientKey = idempotencyKey + ":recipient:" + playerId;
                        try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_openings(opening_id,scope,idempotency_key,player_uuid,crate_id,crate_revision,\ncredit_id,quantity,cost,state,seed,result_json,result_summary,rarity,failure,created_at,updated_at)\nVALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n")) {
                            int index = 1;
                            insert.setString(index++, openingId.toString());
                            insert.setString(index++, scope);
                            insert.setString(index++, recipientKey);
                            insert.setString(index++, playerId.toString());
                            insert.setString(index++, crateId);
                            insert.setString(index++, crateRevision);
                            insert.setString(index++, creditId);
                            // Quantity 1 and cost 0: no charge rows exist, so completing or
                            // cancelling these openings moves no credits.
                            insert.setInt(index++, 1);
                            insert.setLong(index++, 0L);
                            insert.setString(index++, OpeningState.RESERVED.name());
                            insert.setLong(index++, 0L);
                            insert.setString(index++, "");
                            insert.setString(index++, "");
                            insert.setString(index++, "");
                            // The failure column carries the "server-all:" group tag here, not an
                            // error text.
                            insert.setString(index++, "server-all:" + groupId);
                            insert.setLong(index++, now);
                            insert.setLong(index, now);
                            insert.executeUpdate();
                        }
                        // Records are built from the inserted values, in recipient order.
                        committed.add(new OpeningRecord(openingId, playerId, crateId, crateRevision, creditId, 1, 0L, OpeningState.RESERVED, 0L, "", now, now, "server-all:" + groupId));
                    }
                    // The audit row stores the credit id and the number of recipients, keyed by
                    // group id.
                    this.audit(connection, scope, actor, "SERVER_ALL_OPEN", crateId, reason, "credit=" + creditId, "recipients=" + players.size(), groupId.toString());
                    return new ServerAllReservation(committed, true);
                }
            }
        });
    }

    /**
     * Builds a name-based (MD5, version 3) UUID from the group and player, so the same pair always
     * yields the same opening id for the retry path and lease rows.
     */
    private static UUID serverAllOpeningId(final UUID groupId, final UUID playerId) {
        return UUID.nameUUIDFromBytes(("stellarcrates:server-all:" + groupId + ":" + playerId).getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Public entry point: runs the connection-level markRolled inside one transaction, so stock,
     * opening state and pity change together or not at all.
     */
    @Override
    public void markRolled(
            final String scope,
            final UUID openingId,
            final long seed,
            final String resultJson,
            final String resultSummary,
            final String rarity,
            final Map<String, Integer> pity,
            final Map<String, Long> initialStock,
            final Map<String, Long> consumeStock) throws Exception {
        this.transaction(connection -> {
            this.markRolled(
                    connection, scope, openingId, seed, resultJson, resultSummary, rarity,
                    pity, initialStock, consumeStock
            );
            return null;
        });
    }

    /**
     * Rolls two RESERVED openings of two different players together as one battle, applying stock
     * once, and tags both openings with the first opening's id. A retry with identical plans after
     * success returns without changes.
     */
    @Override
    public void markBattleRolled(
            final String scope,
            final RollPlan first,
            final RollPlan second,
            final Map<String, Integer> firstPity,
            final Map<String, Integer> secondPity,
            final Map<String, Long> initialStock,
            final Map<String, Long> consumeStock) throws Exception {
        this.transaction(connection -> {
            // Both openings must exist; a missing one throws NoSuchElementException and rolls
            // back.
            final OpeningRecord firstOpening = this.openingById(connection, scope, first.openingId()).orElseThrow();
            final OpeningRecord secondOpening = this.openingById(connection, scope, second.openingId()).orElseThrow();
            // Rejects the same opening twice, the same player on both sides, and plans whose
            // player or crate differ from the stored openings.
            if (firstOpening.id().equals(secondOpening.id())
                    || firstOpening.playerId().equals(secondOpening.playerId())
                    || !firstOpening.playerId().equals(first.playerId())
                    || !secondOpening.playerId().equals(second.playerId())
                    || !firstOpening.crateId().equals(first.crateId())
                    || !secondOpening.crateId().equals(second.crateId())) {
                throw new SQLException("Battle plan identity mismatch");
            }
            // Collects component keys across both plans to catch duplicates between them.
            final Set<String> components = new HashSet<String>();
            for (final RollPlan plan : List.of(first, second)) {
                // Each plan may hold at most 4096 rewards.
                if (plan.rewards().size() > 4096) {
                    throw new SQLException("Battle plan exceeds component limit");
                }
                for (final CrateModels.RolledReward reward : plan.rewards()) {
                    // Every key must start with its own opening id and a colon (for an opening id
                    // X, "X:0" passes) and must not repeat in either plan.
                    if (!reward.componentKey().startsWith(plan.openingId() + ":")
                            || !components.add(reward.componentKey())) {
                        throw new SQLException("Battle component identity mismatch");
                    }
                }
            }
            // If either opening is past RESERVED, the call counts as a retry only when both stored
            // results equal freshly serialized plans; any other combination throws.
            if (firstOpening.state() != OpeningState.RESERVED || secondOpening.state() != OpeningState.RESERVED) {
                if (firstOpening.resultJson().equals(STORAGE_JSON.toJson(first))
                        && secondOpening.resultJson().equals(STORAGE_JSON.toJson(second))) {
                    return null;
                }
                throw new SQLException("Both battle reservations must be unrolled");
            }
            // Stock maps go only to the first roll; the second gets empty maps, so limited stock
            // is consumed once for the whole battle.
            this.markRolled(connection, scope, firstOpening.id(), first.seed(), STORAGE_JSON.toJson(first),
                    "Crate battle", "battle", firstPity, initialStock, consumeStock);
            this.markRolled(connection, scope, secondOpening.id(), second.seed(), STORAGE_JSON.toJson(second),
                    "Crate battle", "battle", secondPity, Map.of(), Map.of());
            // Both rows get failure set to "battle:" plus the first opening's id, linking the pair
            // after both rolls.
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE sc_openings SET failure=? WHERE scope=? AND opening_id IN (?,?)")) {
                update.setString(1, "battle:" + firstOpening.id());
                update.setString(2, scope);
                update.setString(3, firstOpening.id().toString());
                update.setString(4, secondOpening.id().toString());
                update.executeUpdate();
            }
            return null;
        });
    }

    /**
     * Moves one opening from RESERVED to ROLLED on the caller's connection: takes limited stock,
     * stores the roll result and writes pity. An opening already ROLLED, DELIVERING or COMPLETED
     * returns with nothing changed, so stock and pity are never applied twice; any other state
     * throws.
     */
    private void markRolled(
            final Connection connection,
            final String scope,
            final UUID openingId,
            final long seed,
            final String resultJson,
            final String resultSummary,
            final String rarity,
            final Map<String, Integer> pity,
            final Map<String, Long> initialStock,
            final Map<String, Long> consumeStock) throws Exception {
        final OpeningRecord current = this.openingById(connection, scope, openingId).orElseThrow();
        if (current.state() == OpeningState.ROLLED
                || current.state() == OpeningState.DELIVERING
                || current.state() == OpeningState.COMPLETED) {
            return;
        }
        if (current.state() != OpeningState.RESERVED) {
            throw new SQLException("Cannot roll opening in state " + current.state() + ": " + openingId);
        }
        // Only rewards with a known initial stock (0 or more) and a positive usage are limited; a
        // reward missing from initialStock reads as -1 and is not counted.
        for (final Map.Entry<String, Long> usage : consumeStock.entrySet()) {
            final long initial = initialStock.getOrDefault(usage.getKey(), -1L);
            if (initial >= 0L && usage.getValue() > 0L) {
                // The row is seeded with the initial amount when absent, then decreased only if
                // enough remains: with 2 left and 3 requested the update touches 0 rows and
                // StockExhaustedException rolls back the whole roll.
                this.ensureStock(connection, scope, usage.getKey(), initial);
                try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_stock SET remaining=remaining-?,version=version+1,updated_at=?\nWHERE scope=? AND reward_id=? AND remaining>=?\n")) {
                    update.setLong(1, usage.getValue());
                    update.setLong(2, System.currentTimeMillis());
                    update.setString(3, scope);
                    update.setString(4, usage.getKey());
                    update.setLong(5, usage.getValue());
                    if (update.executeUpdate() != 1) {
                        throw new StockExhaustedException(usage.getKey());
                    }
                }
            }
        }
        // state=RESERVED in the WHERE clause means a concurrent roll between the read above and
        // this update leaves 0 rows and throws.
        try (final PreparedStatement update = connection.prepareStatement(
                "UPDATE sc_openings SET state=?,seed=?,result_json=?,result_summary=?,rarity=?,updated_at=?"
                        + "\nWHERE scope=? AND opening_id=? AND state=?\n")) {
            update.setString(1, OpeningState.ROLLED.name());
            update.setLong(2, seed);
            update.setString(3, resultJson);
            update.setString(4, resultSummary);
            update.setString(5, rarity);
            update.setLong(6, System.currentTimeMillis());
            update.setString(7, scope);
            update.setString(8, openingId.toString());
            update.setString(9, OpeningState.RESERVED.name());
            if (update.executeUpdate() != 1) {
                throw new SQLException("Opening changed while rolling: " + openingId);
            }
        }
        // A null pity map is skipped, blank group names are ignored, and upsertPity stores
        // negative values as 0.
        if (pity != null) {
            for (final Map.Entry<String, Integer> value : pity.entrySet()) {
                if (value.getKey() != null && !value.getKey().isBlank()) {
                    this.upsertPity(connection, scope, current.playerId(), value.getKey(), value.getValue());
                }
            }
        }
    }

    /**
     * Stores 2 to 5 server-rolled candidate plans for a RESERVED opening, marks the opening's
     * failure column as "draft", and returns the new draft with no choice made and zero rerolls. A
     * repeat after the opening has moved on returns the stored draft instead.
     */
    @Override
    public DraftRecord createDraft(
            final String scope,
            final UUID openingId,
            final UUID playerId,
            final String crateId,
            final List<RollPlan> candidates,
            final Map<String, Long> initialStock,
            final long expiresAt) throws Exception {
        return this.transaction(connection -> {
            final OpeningRecord opening = this.openingById(connection, scope, openingId).orElseThrow();
            // The caller's player and crate must match the stored opening.
            if (!opening.playerId().equals(playerId) || !opening.crateId().equals(crateId)) {
                throw new SQLException("Draft identity does not match its opening");
            }
            // A non-RESERVED opening is only acceptable when a draft already exists for it, which
            // is then returned unchanged.
            if (opening.state() != OpeningState.RESERVED) {
                final Optional<DraftRecord> replay = this.draft(connection, scope, openingId);
                if (replay.isPresent()) {
                    return replay.get();
                }
                throw new SQLException("Cannot create draft in state " + opening.state());
            }
            // Fewer than 2 or more than 5 candidates are refused before anything is written.
            if (candidates == null || candidates.size() < 2 || candidates.size() > 5) {
                throw new SQLException("A reward draft needs 2-5 candidates");
            }
            final long now = System.currentTimeMillis();
            // chosen_index -1 means no pick yet; a null initialStock is stored as an empty JSON
            // object.
            try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_reward_drafts(scope,opening_id,player_uuid,crate_id,candidates_json,\ninitial_stock_json,expires_at,chosen_index,rerolls_used,created_at,updated_at)\nVALUES(?,?,?,?,?,?,?,?,?,?,?)\n")) {
                insert.setString(1, scope);
                insert.setString(2, openingId.toString());
                insert.setString(3, playerId.toString());
                insert.setString(4, crateId);
                insert.setString(5, STORAGE_JSON.toJson(candidates));
                insert.setString(6, STORAGE_JSON.toJson(initialStock == null ? Map.of() : initialStock));
                insert.setLong(7, expiresAt);
                insert.setInt(8, -1);
                insert.setInt(9, 0);
                insert.setLong(10, now);
                insert.setLong(11, now);
                insert.executeUpdate();
            } catch (final SQLException exception) {
                final Optional<DraftRecord> replay = this.draft(connection, scope, openingId);
                if (replay.isPresent()) {
                    return replay.get();
                }
                throw exception;
            }
            // failure='draft' flags the opening as waiting on a choice; commitDraftChoice clears
            // it when it rolls the opening.
            try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_openings SET failure='draft',updated_at=?\nWHERE scope=? AND opening_id=? AND state=?\n")) {
                update.setLong(1, now);
                update.setString(2, scope);
                update.setString(3, openingId.toString());
                update.setString(4, OpeningState.RESERVED.name());
                if (update.executeUpdate() != 1) {
                    throw new SQLException("Opening changed while creating draft");
                }
            }
            // The returned record uses the arguments as given, so a null initialStock stays null
            // here although {} was stored.
            return new DraftRecord(openingId, playerId, crateId, candidates, initialStock, expiresAt, -1, 0);
        });
    }

    /**
     * Replaces a pending draft's candidates, optionally charging the player, as long as the
     * caller's reroll count matches the stored one. A call whose reroll already happened returns
     * the stored draft, so a retry is not charged twice.
     */
    @Override
    public DraftRecord rerollDraft(
            final String scope,
            final UUID openingId,
            final UUID playerId,
            final List<RollPlan> candidates,
            final Map<String, Long> initialStock,
            final int expectedRerolls,
            final int maxRerolls,
            final String paymentCredit,
            final long paymentCost,
            final long newExpiresAt,
            final String actor) throws Exception {
        return this.transaction(connection -> {
            final OpeningRecord opening = this.openingById(connection, scope, openingId).orElseThrow();
            final DraftRecord current = this.draft(connection, scope, openingId).orElseThrow();
            // Both the opening and the draft must belong to the caller.
            if (!opening.playerId().equals(playerId) || !current.playerId().equals(playerId)) {
                throw new SQLException("Draft reroll player identity mismatch");
            }
            // The opening must still be RESERVED and the draft still pending.
            if (opening.state() != OpeningState.RESERVED || !current.pending()) {
                throw new SQLException("Only a pending reserved draft can be rerolled");
            }
            if (candidates == null || candidates.size() < 2 || candidates.size() > 5) {
                throw new SQLException("A reward draft reroll needs 2-5 candidates");
            }
            // The allowed reroll count is clamped into 0 to 5: a maxRerolls of 9 gives 5, and -1
            // gives 0.
            final int safeMax = Math.max(0, Math.min(5, maxRerolls));
            final int expected = Math.max(0, expectedRerolls);
            // Optimistic check: the caller sends the count it saw. If the stored count is exactly
            // one more, this call already succeeded and the current draft is returned; any other
            // difference throws.
            if (current.rerollsUsed() != expected) {
                if (current.rerollsUsed() == expected + 1) {
                    return current;
                }
                throw new SQLException("Draft reroll state changed; refresh before trying again");
            }
            // With the clamped maximum reached, no more rerolls are allowed.
            if (current.rerollsUsed() >= safeMax) {
                throw new SQLException("No reward-draft rerolls remain");
            }
            // A negative price becomes free, and a null credit id becomes empty.
            final long cost = Math.max(0L, paymentCost);
            final String creditId = paymentCredit == null ? "" : paymentCredit.trim();
            final int nextReroll = current.rerollsUsed() + 1;
            // The key names the reroll number, e.g. opening X's first reroll gives
            // "X:draft-reroll:1", so each paid reroll writes its own ledger row.
            final String idempotency = openingId + ":draft-reroll:" + nextReroll;
            if (cost > 0L) {
                if (creditId.isBlank()) {
                    throw new SQLException("Paid draft reroll has no credit account");
                }
                this.ensureAccount(connection, scope, playerId, creditId);
                // A paid reroll spends straight from available into lifetime_spent; too little
                // balance touches 0 rows and throws InsufficientCreditsException.
                try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_credit_accounts SET available=available-?,lifetime_spent=lifetime_spent+?,\nversion=version+1,updated_at=? WHERE scope=? AND player_uuid=? AND credit_id=? AND available>=?\n")) {
                    update.setLong(1, cost);
                    update.setLong(2, cost);
                    update.setLong(3, System.currentTimeMillis());
                    update.setString(4, scope);
                    update.setString(5, playerId.toString());
                    update.setString(6, creditId);
                    update.setLong(7, cost);
                    if (update.executeUpdate() != 1) {
                        throw new InsufficientCreditsException(creditId, cost);
                    }
                }
                this.appendLedger(connection, scope, playerId, creditId, "DRAFT_REROLL", -cost, 0L, actor, "Rerolled reward draft " + opening.crateId(), openingId.toString(), idempotency);
            }
            final long now = System.currentTimeMillis();
            // Guarded by chosen_index<0 and the expected reroll count, so a concurrent choice or
            // reroll leaves 0 rows and throws.
            try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_reward_drafts SET candidates_json=?,initial_stock_json=?,expires_at=?,\nrerolls_used=?,updated_at=? WHERE scope=? AND opening_id=? AND chosen_index<0 AND rerolls_used=?\n")) {
                update.setString(1, STORAGE_JSON.toJson(candidates));
                update.setString(2, STORAGE_JSON.toJson(initialStock == null ? Map.of() : initialStock));
                update.setLong(3, newExpiresAt);
                update.setInt(4, nextReroll);
                update.setLong(5, now);
                update.setString(6, scope);
                update.setString(7, openingId.toString());
                update.setInt(8, expected);
                if (update.executeUpdate() != 1) {
                    throw new SQLException("Draft changed while rerolling");
                }
            }
            // The audit records the reroll count before and after.
            this.audit(connection, scope, actor, "DRAFT_REROLL", opening.crateId(), "Server-authoritative candidate reroll", Integer.toString(expected), Integer.toString(nextReroll), openingId.toString());
            // The returned record carries the new candidates, expiry and count with no choice
            // made.
            return new DraftRecord(openingId, playerId, current.crateId(), candidates, initialStock, newExpiresAt, -1, nextReroll);
        });
    }

    /**
     * Reads one opening's draft on its own connection, outside any transaction.
     */
    @Override
    public Optional<DraftRecord> draft(final String scope, final UUID openingId) throws Exception {
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection()) {
            return this.draft(connection, scope, openingId);
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Returns the player's most recent draft with no choice made, whatever its expiry; older
     * pending drafts are not returned.
     */
    @Override
    public Optional<DraftRecord> pendingDraft(final String scope, final UUID playerId) throws Exception {
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection(); final PreparedStatement query = connection.prepareStatement("SELECT opening_id,player_uuid,crate_id,candidates_json,initial_stock_json,expires_at,chosen_index,rerolls_used\nFROM sc_reward_drafts WHERE scope=? AND player_uuid=? AND chosen_index<0\nORDER BY created_at DESC\n")) {
            query.setString(1, scope);
            query.setString(2, playerId.toString());
            // Only the first row after sorting by created_at descending is needed.
            query.setMaxRows(1);
            try (final ResultSet result = query.executeQuery()) {
                return result.next() ? Optional.of(readDraft(result)) : Optional.empty();
            }
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Applies the player's pick from a pending draft: checks the submitted result equals the
     * stored candidate, consumes stock from the draft's stored initial amounts, rolls the opening,
     * records the chosen index and writes pity, all in one transaction.
     */
    @Override
    public void commitDraftChoice(
            final String scope,
            final UUID openingId,
            final UUID playerId,
            final int chosenIndex,
            final long seed,
            final String resultJson,
            final String resultSummary,
            final String rarity,
            final Map<String, Integer> pity,
            final Map<String, Long> consumeStock) throws Exception {
        this.transaction(connection -> {
            final OpeningRecord opening = this.openingById(connection, scope, openingId).orElseThrow();
            final DraftRecord draft = this.draft(connection, scope, openingId).orElseThrow();
            // Both the opening and the draft must belong to the caller.
            if (!opening.playerId().equals(playerId) || !draft.playerId().equals(playerId)) {
                throw new SQLException("Draft player identity mismatch");
            }
            // A draft that already has a choice only accepts the same index again, and only once
            // the opening has been rolled or beyond; that case returns with no changes.
            if (draft.chosenIndex() >= 0) {
                if (draft.chosenIndex() == chosenIndex
                        && (opening.state() == OpeningState.ROLLED
                        || opening.state() == OpeningState.DELIVERING
                        || opening.state() == OpeningState.COMPLETED)) {
                    return null;
                }
                throw new SQLException("Reward draft was already selected");
            }
            // A draft without a choice requires its opening to still be RESERVED.
            if (opening.state() != OpeningState.RESERVED) {
                throw new SQLException("Draft opening is not reserved");
            }
            // The index must point at one of the stored candidates: with 3 candidates, 0 to 2 are
            // valid.
            if (chosenIndex < 0 || chosenIndex >= draft.candidates().size()) {
                throw new SQLException("Invalid draft choice");
            }
            // Both texts are parsed into JSON trees and compared, so whitespace or formatting
            // differences in the caller's copy do not matter, but any changed value does.
            final String expectedSubmission = STORAGE_JSON.toJson(draft.candidates().get(chosenIndex));
            if (!JsonParser.parseString(expectedSubmission).equals(JsonParser.parseString(resultJson))) {
                throw new SQLException("Draft result does not match the server-generated candidate");
            }
            // Initial stock comes from the draft row saved at creation or reroll, not from the
            // caller.
            for (final Map.Entry<String, Long> usage : consumeStock.entrySet()) {
                final long initial = draft.initialStock().getOrDefault(usage.getKey(), -1L);
                if (initial >= 0L && usage.getValue() > 0L) {
                    this.ensureStock(connection, scope, usage.getKey(), initial);
                    try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_stock SET remaining=remaining-?,version=version+1,updated_at=?\nWHERE scope=? AND reward_id=? AND remaining>=?\n")) {
                        update.setLong(1, usage.getValue());
                        update.setLong(2, System.currentTimeMillis());
                        update.setString(3, scope);
                        update.setString(4, usage.getKey());
                        update.setLong(5, usage.getValue());
                        if (update.executeUpdate() != 1) {
                            throw new StockExhaustedException(usage.getKey());
                        }
                    }
                }
            }
            final long now = System.currentTimeMillis();
            // Sets the opening to ROLLED and clears the "draft" marker; state=RESERVED makes a
            // concurrent change fail this step.
            try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_openings SET state=?,seed=?,result_json=?,result_summary=?,rarity=?,failure='',updated_at=?\nWHERE scope=? AND opening_id=? AND state=?\n")) {
                update.setString(1, OpeningState.ROLLED.name());
                update.setLong(2, seed);
                update.setString(3, resultJson);
                update.setString(4, resultSummary);
                update.setString(5, rarity);
                update.setLong(6, now);
                update.setString(7, scope);
                update.setString(8, openingId.toString());
                update.setString(9, OpeningState.RESERVED.name());
                if (update.executeUpdate() != 1) {
                    throw new SQLException("Opening changed while committing draft");
                }
            }
            // chosen_index<0 ensures only one choice is ever recorded.
            try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_reward_drafts SET chosen_index=?,updated_at=?\nWHERE scope=? AND opening_id=? AND chosen_index<0\n")) {
                update.setInt(1, chosenIndex);
                update.setLong(2, now);
                update.setString(3, scope);
                update.setString(4, openingId.toString());
                if (update.executeUpdate() != 1) {
                    throw new SQLException("Draft changed while committing choice");
                }
            }
            if (pity != null) {
                for (final Map.Entry<String, Integer> value : pity.entrySet()) {
                    if (value.getKey() != null && !value.getKey().isBlank()) {
                        this.upsertPity(connection, scope, opening.playerId(), value.getKey(), value.getValue());
                    }
                }
            }
            return null;
        });
    }
    /**
     * Stores an opening's proof once; if one already exists it is returned and the argument is
     * discarded.
     */
    @Override
    public OpeningReceipt saveOpeningReceipt(final String scope, final OpeningReceipt receipt) throws Exception {
        return this.<OpeningReceipt>transaction(connection -> {
            final Optional<OpeningReceipt> existing = this.openingReceipt(connection, scope, receipt.openingId());
            if (existing.isPresent()) {
                return existing.get();
            } else {
                try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_opening_proofs(scope,opening_id,canonical_hash,signature,algorithm,created_at)\nVALUES(?,?,?,?,?,?)\n")) {
                    insert.setString(1, scope);
                    insert.setString(2, receipt.openingId().toString());
                    insert.setString(3, receipt.canonicalHash());
                    insert.setString(4, receipt.signature());
                    insert.setString(5, receipt.algorithm());
                    insert.setLong(6, receipt.createdAt());
                    insert.executeUpdate();
                }
                return receipt;
            }
        });
    }

    /**
     * Reads a stored proof on its own connection.
     */
    @Override
    public Optional<OpeningReceipt> openingReceipt(final String scope, final UUID openingId) throws Exception {
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection()) {
            return this.openingReceipt(connection, scope, openingId);
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Opens a delivery receipt for one reward component and returns true if this call created it,
     * or false if a receipt already existed, so only one caller should hand the reward out. A
     * ROLLED opening becomes DELIVERING on the first receipt; RESERVED or CANCELLED ones throw.
     */
    @Override
    public boolean beginReceipt(
            final String scope,
            final UUID openingId,
            final String componentKey,
            final RewardType rewardType,
            final String payloadJson) throws Exception {
        return this.<Boolean>transaction(connection -> {
            final OpeningRecord opening = this.openingById(connection, scope, openingId).orElseThrow();
            if (opening.state() == OpeningState.ROLLED) {
                this.updateOpeningState(connection, scope, openingId, OpeningState.DELIVERING, "");
            } else if (opening.state() != OpeningState.DELIVERING && opening.state() != OpeningState.COMPLETED) {
                throw new SQLException("Cannot deliver opening in state " + opening.state() + ": " + openingId);
            }
            // Each delivery step extends the player's lease by another five minutes, but only if
            // the lease is for this opening.
            this.refreshOpeningLease(connection, scope, opening.playerId(), openingId);
            try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_delivery_receipts(opening_id,component_key,scope,reward_type,state,payload_json,\ndestination,provider_reference,error,attempts,updated_at) VALUES(?,?,?,?,?,?,?,?,?,?,?)\n")) {
                insert.setString(1, openingId.toString());
                insert.setString(2, componentKey);
                insert.setString(3, scope);
                insert.setString(4, rewardType.name());
                insert.setString(5, ReceiptState.DELIVERING.name());
                insert.setString(6, payloadJson);
                insert.setString(7, "");
                insert.setString(8, "");
                insert.setString(9, "");
                // A new receipt starts in DELIVERING with one attempt and empty destination,
                // reference and error.
                insert.setInt(10, 1);
                insert.setLong(11, System.currentTimeMillis());
                insert.executeUpdate();
                return true;
            } catch (final SQLException exception) {
                try (final PreparedStatement query = connection.prepareStatement("SELECT state FROM sc_delivery_receipts WHERE opening_id=? AND component_key=?\n")) {
                    query.setString(1, openingId.toString());
                    query.setString(2, componentKey);
                    try (final ResultSet result = query.executeQuery()) {
                        if (!result.next()) {
                            throw exception;
                        }
                        return false;
                    }
                }
            }
        });
    }

    /**
     * Updates one receipt's outcome in a single autocommit statement outside a transaction; if no
     * receipt matches, nothing changes and no error is raised. Null texts are stored as empty
     * strings.
     */
    @Override
    public void finishReceipt(final String scope, final UUID openingId, final String componentKey, final ReceiptState state, final String destination, final String providerReference, final String error) throws Exception {
        this.execute("UPDATE sc_delivery_receipts SET state=?,destination=?,provider_reference=?,error=?,updated_at=?\nWHERE scope=? AND opening_id=? AND component_key=?\n", statement -> {
            statement.setString(1, state.name());
            statement.setString(2, safe(destination));
            statement.setString(3, safe(providerReference));
            statement.setString(4, safe(error));
            statement.setLong(5, System.currentTimeMillis());
            statement.setString(6, scope);
            statement.setString(7, openingId.toString());
            statement.setString(8, componentKey);
        });
    }

    /**
     * Records that a delivered reward component was announced and returns true only for the first
     * call; later calls return false. Components without a DELIVERED or CLAIMED receipt also
     * return false, and a player who does not own the opening causes an exception.
     */
    @Override
    public boolean claimRewardAnnouncement(final String scope, final UUID openingId, final String componentKey, final UUID playerId, final String rewardId) throws Exception {
        return this.<Boolean>transaction(connection -> {
            // Joins receipt and opening so both the receipt state and the owning player come from
            // one query.
            try (final PreparedStatement receipt = connection.prepareStatement("SELECT receipt.state, opening.player_uuid\nFROM sc_delivery_receipts receipt\nINNER JOIN sc_openings opening ON opening.opening_id=receipt.opening_id AND opening.scope=receipt.scope\nWHERE receipt.scope=? AND receipt.opening_id=? AND receipt.component_key=?\n")) {
                receipt.setString(1, scope);
                receipt.setString(2, openingId.toString());
                receipt.setString(3, componentKey);
                try (final ResultSet result = receipt.executeQuery()) {
                    if (!result.next()) {
                        return false;
                    }
                    final String state = result.getString(1);
                    if (!ReceiptState.DELIVERED.name().equals(state) && !ReceiptState.CLAIMED.name().equals(state)) {
                        return false;
                    }
                    // The player id is compared as text against the stored opening owner.
                    if (!playerId.toString().equals(result.getString(2))) {
                        throw new SQLException("Announcement player does not own opening " + openingId);
                    }
                }
            }
            try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_reward_announcements(scope,opening_id,component_key,player_uuid,reward_id,claimed_at)\nVALUES(?,?,?,?,?,?)\n")) {
                insert.setString(1, scope);
                insert.setString(2, openingId.toString());
                insert.setString(3, componentKey);
                insert.setString(4, playerId.toString());
                insert.setString(5, safe(rewardId));
                insert.setLong(6, System.currentTimeMillis());
                insert.executeUpdate();
                return true;
            } catch (final SQLException exception) {
                try (final PreparedStatement query = connection.prepareStatement("SELECT 1 FROM sc_reward_announcements\nWHERE scope=? AND opening_id=? AND component_key=?\n")) {
                    query.setString(1, scope);
                    query.setString(2, openingId.toString());
                    query.setString(3, componentKey);
                    try (final ResultSet result = query.executeQuery()) {
                        if (!result.next()) {
                            throw exception;
                        }
                        return false;
                    }
                }
            }
        });
    }

    /**
     * Creates a PENDING claim for one reward component, or returns the existing claim for that
     * component unchanged.
     */
    @Override
    public ClaimRecord createClaim(final String scope, final UUID playerId, final UUID openingId, final String componentKey, final String title, final RewardType type, final String payloadJson, final String error, final long expiresAt) throws Exception {
        return this.<ClaimRecord>transaction(connection -> {
            final Optional<ClaimRecord> existing = this.claimByComponent(connection, scope, openingId, componentKey);
            if (existing.isPresent()) {
                return existing.get();
            } else {
                final UUID id = UUID.randomUUID();
                final long now = System.currentTimeMillis();
                // The support code is the first 8 characters of the new claim id, uppercased: an
                // id starting "3f2a9c1e-" gives "3F2A9C1E".
                final String support = id.toString().substring(0, 8).toUpperCase(Locale.ROOT);
                try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_claims(claim_id,scope,player_uuid,opening_id,component_key,title,reward_type,payload_json,\nstate,attempts,created_at,expires_at,support_code,last_error,updated_at)\nVALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)\n")) {
                    int index = 1;
                    insert.setString(index++, id.toString());
                    insert.setString(index++, scope);
                    insert.setString(index++, playerId.toString());
                    insert.setString(index++, openingId.toString());
                    insert.setString(index++, componentKey);
                    insert.setString(index++, title);
                    insert.setString(index++, type.name());
                    insert.setString(index++, payloadJson);
                    insert.setString(index++, ClaimState.PENDING.name());
                    insert.setInt(index++, 0);
                    insert.setLong(index++, now);
                    insert.setLong(index++, expiresAt);
                    insert.setString(index++, support);
                    insert.setString(index++, safe(error));
                    insert.setLong(index, now);
                    insert.executeUpdate();
                }
                // The returned record matches the inserted values, with a null error shown as
                // empty.
                return new ClaimRecord(id, playerId, openingId, componentKey, title, type, payloadJson, ClaimState.PENDING, 0, now, expiresAt, support, safe(error));
            }
        });
    }

    /**
     * Turns each held charge into spent credits, writes a SPEND ledger row per account, marks the
     * opening COMPLETED and releases the player's lease. Completing an already COMPLETED opening
     * is a no-op; only ROLLED or DELIVERING openings may complete. The credit id argument is not
     * used.
     */
    @Override
    public void completeOpening(final String scope, final UUID openingId, final String ignoredCreditId, final String actor) throws Exception {
        this.transaction(connection -> {
            final OpeningRecord opening = this.openingById(connection, scope, openingId).orElseThrow();
            if (opening.state() == OpeningState.COMPLETED) {
                return null;
            } else {
                if (opening.state() != OpeningState.ROLLED && opening.state() != OpeningState.DELIVERING) {
                    throw new SQLException("Cannot complete opening in state " + opening.state() + ": " + openingId);
                } else {
                    // Charges come from the stored per-account rows, or the whole cost on the
                    // primary account when none exist.
                    final Map<String, Long> charges = this.openingCharges(connection, scope, opening);
                    int index = 0;
                    for (final Map.Entry<String, Long> charge : charges.entrySet()) {
                        // reserved>=? ensures the account still holds at least this charge;
                        // otherwise the whole completion rolls back.
                        try (final PreparedStatement account = connection.prepareStatement("UPDATE sc_credit_accounts SET reserved=reserved-?,lifetime_spent=lifetime_spent+?,version=version+1,updated_at=?\nWHERE scope=? AND player_uuid=? AND credit_id=? AND reserved>=?\n")) {
                            account.setLong(1, charge.getValue());
                            account.setLong(2, charge.getValue());
                            account.setLong(3, System.currentTimeMillis());
                            account.setString(4, scope);
                            account.setString(5, opening.playerId().toString());
                            account.setString(6, charge.getKey());
                            account.setLong(7, charge.getValue());
                            if (account.executeUpdate() != 1) {
                                throw new SQLException("Reserved credit mismatch for " + openingId + "/" + charge.getKey());
                            }
                        }
                        // Ledger delta moves only reserved, by minus the charge; keys run
                        // openingId:spend:0, :spend:1 and so on.
                        this.appendLedger(connection, scope, opening.playerId(), charge.getKey(), "SPEND", 0L, -charge.getValue(), actor, "Opening completed", openingId.toString(), openingId + ":spend:" + index++);
                    }
                    // updateOpeningState is unconditional; the state check at the top is what
                    // guards it.
                    this.updateOpeningState(connection, scope, openingId, OpeningState.COMPLETED, "");
                    // The lease is removed only if it belongs to this opening.
                    this.releaseOpeningLease(connection, scope, opening.playerId(), openingId);
                    return null;
                }
            }
        });
    }

    /**
     * Refunds each held charge back to available, writes RELEASE ledger rows, marks the opening
     * CANCELLED with the reason and releases the lease. Cancelling twice is a no-op; only RESERVED
     * or CREATED openings may be cancelled. The credit id argument is not used.
     */
    @Override
    public void cancelReservedOpening(final String scope, final UUID openingId, final String ignoredCreditId, final String actor, final String reason) throws Exception {
        this.transaction(connection -> {
            final OpeningRecord opening = this.openingById(connection, scope, openingId).orElseThrow();
            if (opening.state() == OpeningState.CANCELLED) {
                return null;
            } else {
                if (opening.state() != OpeningState.RESERVED && opening.state() != OpeningState.CREATED) {
                    throw new SQLException("A rolled opening cannot be cancelled: " + openingId);
                } else {
                    final Map<String, Long> charges = this.openingCharges(connection, scope, opening);
                    int index = 0;
                    for (final Map.Entry<String, Long> charge : charges.entrySet()) {
                        // Moves the charge from reserved back into available; a shortfall in
                        // reserved aborts the cancellation.
                        try (final PreparedStatement account = connection.prepareStatement("UPDATE sc_credit_accounts SET available=available+?,reserved=reserved-?,version=version+1,updated_at=?\nWHERE scope=? AND player_uuid=? AND credit_id=? AND reserved>=?\n")) {
                            account.setLong(1, charge.getValue());
                            account.setLong(2, charge.getValue());
                            account.setLong(3, System.currentTimeMillis());
                            account.setString(4, scope);
                            account.setString(5, opening.playerId().toString());
                            account.setString(6, charge.getKey());
                            account.setLong(7, charge.getValue());
                            if (account.executeUpdate() != 1) {
                                throw new SQLException("Reserved credit mismatch for " + openingId + "/" + charge.getKey());
                            }
                        }
                        // Ledger deltas: available +charge, reserved -charge; keys
                        // openingId:release:0 and up.
                        this.appendLedger(connection, scope, opening.playerId(), charge.getKey(), "RELEASE", charge.getValue(), -charge.getValue(), actor, reason, openingId.toString(), openingId + ":release:" + index++);
                    }
                    // The cancellation reason is stored in the opening's failure column.
                    this.updateOpeningState(connection, scope, openingId, OpeningState.CANCELLED, reason);
                    this.releaseOpeningLease(connection, scope, opening.playerId(), openingId);
                    return null;
                }
            }
        });
    }

    /**
     * Adds a signed amount to a player's available credits, writes a ledger row under the caller's
     * key, and returns the new available balance. A repeated key returns the current balance of
     * the account recorded under that key without changing anything.
     */
    @Override
    public long adjustBalance(final String scope, final UUID playerId, final String creditId, final long delta, final String entryType, final String actor, final String reason, final String idempotencyKey) throws Exception {
        return this.<Long>transaction(connection -> {
            final Long existing = this.ledgerResult(connection, scope, idempotencyKey);
            if (existing != null) {
                return existing;
            } else {
                this.ensureAccount(connection, scope, playerId, creditId);
                // available+?>=0 refuses a debit below zero: with 5 available and delta -7 no row
                // changes and InsufficientCreditsException reports 7 required. Only positive
                // deltas raise lifetime_granted.
                try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_credit_accounts SET available=available+?,lifetime_granted=lifetime_granted+?,\nversion=version+1,updated_at=? WHERE scope=? AND player_uuid=? AND credit_id=? AND available+?>=0\n")) {
                    update.setLong(1, delta);
                    update.setLong(2, Math.max(0L, delta));
                    update.setLong(3, System.currentTimeMillis());
                    update.setString(4, scope);
                    update.setString(5, playerId.toString());
                    update.setString(6, creditId);
                    update.setLong(7, delta);
                    if (update.executeUpdate() != 1) {
                        throw new InsufficientCreditsException(creditId, -delta);
                    }
                }
                this.appendLedger(connection, scope, playerId, creditId, entryType, delta, 0L, actor, reason, "", idempotencyKey);
                // The balance is read back inside the same transaction, so it includes this
                // change.
                return this.available(connection, scope, playerId, creditId);
            }
        });
    }

    /**
     * Sets available to a fixed amount and writes the difference to the ledger as a SET entry.
     * Negative amounts become 0. Example: 12 available and amount 5 gives target 5, a ledger delta
     * of -7, and lifetime_granted unchanged; amount 20 would add 8 to lifetime_granted.
     */
    @Override
    public long setBalance(final String scope, final UUID playerId, final String creditId, final long amount, final String actor, final String reason, final String idempotencyKey) throws Exception {
        return this.<Long>transaction(connection -> {
            // A repeated key returns the current balance of the recorded account and sets nothing.
            final Long existing = this.ledgerResult(connection, scope, idempotencyKey);
            if (existing != null) {
                return existing;
            } else {
                this.ensureAccount(connection, scope, playerId, creditId);
                final long before = this.available(connection, scope, playerId, creditId);
                final long target = Math.max(0L, amount);
                final long delta = target - before;

                // No balance condition here: the target is already clamped at 0.
                try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_credit_accounts SET available=?,lifetime_granted=lifetime_granted+?,\nversion=version+1,updated_at=? WHERE scope=? AND player_uuid=? AND credit_id=?\n")) {
                    update.setLong(1, target);
                    update.setLong(2, Math.max(0L, delta));
                    update.setLong(3, System.currentTimeMillis());
                    update.setString(4, scope);
                    update.setString(5, playerId.toString());
                    update.setString(6, creditId);
                    update.executeUpdate();
                }
                this.appendLedger(connection, scope, playerId, creditId, "SET", delta, 0L, actor, reason, "", idempotencyKey);
                return target;
            }
        });
    }

    /**
     * Moves a positive amount from one player to another in one credit type and returns the
     * recipient's new available balance. Same-player and non-positive transfers are rejected
     * before a connection is taken.
     */
    @Override
    public long transferBalance(
            final String scope,
            final UUID fromPlayer,
            final UUID toPlayer,
            final String creditId,
            final long amount,
            final String actor,
            final String reason,
            final String idempotencyKey) throws Exception {
        if (fromPlayer.equals(toPlayer)) {
            throw new IllegalArgumentException("Transfer recipient must be different");
        }
        if (amount <= 0L) {
            throw new IllegalArgumentException("Transfer amount must be positive");
        }
        return this.<Long>transaction(connection -> {
            // The debit key marks a finished transfer; a retry returns the recipient's current
            // balance without moving credits.
            if (this.hasLedger(connection, scope, idempotencyKey + ":debit")) {
                return this.available(connection, scope, toPlayer, creditId);
            }
            // Both accounts are created first so the credit step always finds a row.
            this.ensureAccount(connection, scope, fromPlayer, creditId);
            this.ensureAccount(connection, scope, toPlayer, creditId);
            // The debit only succeeds if the sender has at least the amount at that moment.
            try (final PreparedStatement debit = connection.prepareStatement("UPDATE sc_credit_accounts SET available=available-?,version=version+1,updated_at=?\nWHERE scope=? AND player_uuid=? AND credit_id=? AND available>=?\n")) {
                debit.setLong(1, amount);
                debit.setLong(2, System.currentTimeMillis());
                debit.setString(3, scope);
                debit.setString(4, fromPlayer.toString());
                debit.setString(5, creditId);
                debit.setLong(6, amount);
                if (debit.executeUpdate() != 1) {
                    throw new InsufficientCreditsException(creditId, amount);
                }
            }
            try (final PreparedStatement credit = connection.prepareStatement("UPDATE sc_credit_accounts SET available=available+?,version=version+1,updated_at=?\nWHERE scope=? AND player_uuid=? AND credit_id=?\n")) {
                credit.setLong(1, amount);
                credit.setLong(2, System.currentTimeMillis());
                credit.setString(3, scope);
                credit.setString(4, toPlayer.toString());
                credit.setString(5, creditId);
                if (credit.executeUpdate() != 1) {
                    throw new SQLException("Transfer destination disappeared");
                }
            }
            // Two ledger rows under K:debit and K:credit keep each account's ledger sum equal to
            // its balance.
            this.appendLedger(connection, scope, fromPlayer, creditId, "TRANSFER_OUT", -amount, 0L, actor, reason, "", idempotencyKey + ":debit");
            this.appendLedger(connection, scope, toPlayer, creditId, "TRANSFER_IN", amount, 0L, actor, reason, "", idempotencyKey + ":credit");
            this.audit(connection, scope, actor, "credit.transfer", fromPlayer + " -> " + toPlayer, reason, Long.toString(amount), creditId, idempotencyKey);
            return this.available(connection, scope, toPlayer, creditId);
        });
    }

    /**
     * Takes credits out of the seller's available balance into an ACTIVE escrow row for one
     * listing and returns the stored escrow. A repeat with identical seller, credit, amount and
     * expiry returns the stored row; reusing the listing with different data throws
     * IllegalStateException.
     */
    @Override
    public MarketEscrow createMarketEscrow(
            final String scope,
            final String marketplace,
            final String listingId,
            final UUID sellerId,
            final String sellerName,
            final String creditId,
            final long amount,
            final long expiresAt,
            final String actor) throws Exception {
        // Argument checks run before any connection is taken.
        validateMarketInput(marketplace, listingId, creditId, amount);
        if (sellerId == null) {
            throw new IllegalArgumentException("Market seller is required");
        }
        // Seller names must be 1 to 64 characters and not blank, matching the column width.
        if (sellerName == null || sellerName.isBlank() || sellerName.length() > 64) {
            throw new IllegalArgumentException("Market seller name is invalid");
        }
        return this.transaction(connection -> {
            // The repeat check runs before the expiry check, so replaying an existing listing
            // works even after it has expired.
            final Optional<MarketEscrow> existing = this.marketEscrow(connection, scope, marketplace, listingId);
            if (existing.isPresent()) {
                final MarketEscrow current = existing.get();
                if (!current.sellerId().equals(sellerId)
                        || !current.creditId().equals(creditId)
                        || current.amount() != amount
                        || current.expiresAt() != expiresAt) {
                    throw new IllegalStateException("Market listing identity was reused with different escrow data");
                }
                return current;
            }
            // A new listing whose expiry is not in the future is refused.
            if (expiresAt <= System.currentTimeMillis()) {
                throw new IllegalArgumentException("Market listing is already expired");
            }
            this.ensureAccount(connection, scope, sellerId, creditId);
            final long now = System.currentTimeMillis();
            // The escrowed amount leaves available outright, not via reserved, and needs enough
            // balance at update time.
            try (final PreparedStatement debit = connection.prepareStatement("UPDATE sc_credit_accounts SET available=available-?,version=version+1,updated_at=?\nWHERE scope=? AND player_uuid=? AND credit_id=? AND available>=?\n")) {
                debit.setLong(1, amount);
                debit.setLong(2, now);
                debit.setString(3, scope);
                debit.setString(4, sellerId.toString());
                debit.setString(5, creditId);
                debit.setLong(6, amount);
                if (debit.executeUpdate() != 1) {
                    throw new InsufficientCreditsException(creditId, amount);
                }
            }
            // New escrows start ACTIVE with empty buyer and purchase ids.
            try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_market_escrow(scope,marketplace,listing_id,seller_uuid,seller_name,credit_id,\namount,state,buyer_uuid,purchase_id,created_at,expires_at,updated_at)\nVALUES(?,?,?,?,?,?,?,'ACTIVE','','',?,?,?)\n")) {
                insert.setString(1, scope);
                insert.setString(2, marketplace);
                insert.setString(3, listingId);
                insert.setString(4, sellerId.toString());
                insert.setString(5, safe(sellerName));
                insert.setString(6, creditId);
                insert.setLong(7, amount);
                insert.setLong(8, now);
                insert.setLong(9, expiresAt);
                insert.setLong(10, now);
                insert.executeUpdate();
            }
            // The ledger key market:<marketplace>:<listing>:escrow allows one escrow entry per
            // listing.
            this.appendLedger(connection, scope, sellerId, creditId, "MARKET_ESCROW_OUT", -amount, 0L, actor, "Escrowed for " + marketplace + "/" + listingId, "", "market:" + marketplace + ":" + listingId + ":escrow");
            this.audit(connection, scope, actor, "market.escrow.create", marketplace + "/" + listingId, "Asset moved into escrow", "available", creditId + " x" + amount, listingId);
            // The row is read back so the result reflects exactly what was stored.
            return this.marketEscrow(connection, scope, marketplace, listingId).orElseThrow();
        });
    }

    /**
     * Locks an ACTIVE listing to one buyer and purchase id by moving it to PURCHASE_PENDING.
     */
    @Override
    public MarketEscrow beginMarketPurchase(
            final String scope,
            final String marketplace,
            final String listingId,
            final UUID buyerId,
            final String purchaseId,
            final String actor) throws Exception {
        validatePurchaseInput(marketplace, listingId, buyerId, purchaseId);
        return this.transaction(connection -> {
            final MarketEscrow current = this.marketEscrow(connection, scope, marketplace, listingId)
                    .orElseThrow(() -> new IllegalArgumentException("Market escrow does not exist"));
            // An ACTIVE listing past its expiry cannot be bought; listings in other states skip
            // this check.
            if (current.expiresAt() <= System.currentTimeMillis() && current.state() == MarketEscrow.State.ACTIVE) {
                throw new IllegalStateException("Market escrow is expired");
            }
            // The same buyer and purchase id get the current row back in any state except
            // CANCELLED, e.g. after payment or sale, so a retry does not fail.
            if (samePurchase(current, buyerId, purchaseId) && current.state() != MarketEscrow.State.CANCELLED) {
                return current;
            }
            // Any other buyer finds a non-ACTIVE listing unavailable.
            if (current.state() != MarketEscrow.State.ACTIVE) {
                throw new IllegalStateException("Market escrow is not available");
            }
            final long now = System.currentTimeMillis();
            // state='ACTIVE' in the WHERE clause means only one concurrent buyer can take the
            // lock.
            try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_market_escrow SET state='PURCHASE_PENDING',buyer_uuid=?,purchase_id=?,updated_at=?\nWHERE scope=? AND marketplace=? AND listing_id=? AND state='ACTIVE'\n")) {
                update.setString(1, buyerId.toString());
                update.setString(2, purchaseId);
                update.setLong(3, now);
                update.setString(4, scope);
                update.setString(5, marketplace);
                update.setString(6, listingId);
                if (update.executeUpdate() != 1) {
                    throw new IllegalStateException("Market escrow purchase race was lost");
                }
            }
            this.audit(connection, scope, actor, "market.purchase.begin", marketplace + "/" + listingId, "Exclusive buyer lock", "ACTIVE", "PURCHASE_PENDING", purchaseId);
            return this.marketEscrow(connection, scope, marketplace, listingId).orElseThrow();
        });
    }

    /**
     * Moves the buyer's purchase from PURCHASE_PENDING to PAYMENT_RECORDED through
     * transitionPurchase.
     */
    @Override
    public MarketEscrow recordMarketPayment(
            final String scope,
            final String marketplace,
            final String listingId,
            final UUID buyerId,
            final String purchaseId,
            final String actor) throws Exception {
        validatePurchaseInput(marketplace, listingId, buyerId, purchaseId);
        return this.transitionPurchase(scope, marketplace, listingId, buyerId, purchaseId,
                MarketEscrow.State.PURCHASE_PENDING, MarketEscrow.State.PAYMENT_RECORDED,
                actor, "market.purchase.payment-recorded");
    }

    /**
     * Marks a paid purchase SOLD and credits the escrowed amount to the buyer, writing one ledger
     * row and one audit row. A repeat by the same buyer and purchase after SOLD returns the stored
     * row.
     */
    @Override
    public MarketEscrow settleMarketPurchase(
            final String scope,
            final String marketplace,
            final String listingId,
            final UUID buyerId,
            final String purchaseId,
            final String actor) throws Exception {
        validatePurchaseInput(marketplace, listingId, buyerId, purchaseId);
        return this.transaction(connection -> {
            final MarketEscrow current = this.marketEscrow(connection, scope, marketplace, listingId)
                    .orElseThrow(() -> new IllegalArgumentException("Market escrow does not exist"));
            if (samePurchase(current, buyerId, purchaseId) && current.state() == MarketEscrow.State.SOLD) {
                return current;
            }
            // Only the buyer and purchase id holding the lock, in PAYMENT_RECORDED, may settle.
            if (!samePurchase(current, buyerId, purchaseId) || current.state() != MarketEscrow.State.PAYMENT_RECORDED) {
                throw new IllegalStateException("Market payment is not recorded for this buyer operation");
            }
            final long now = System.currentTimeMillis();
            // The state, buyer and purchase id guards make a concurrent settlement touch 0 rows
            // and roll back.
            try (final PreparedStatement update = connection.prepareStatement(
                    "UPDATE sc_market_escrow SET state='SOLD',updated_at=?\n"
                            + "WHERE scope=? AND marketplace=? AND listing_id=? AND state='PAYMENT_RECORDED'\n"
                            + "AND buyer_uuid=? AND purchase_id=?\n")) {
                update.setLong(1, now);
                update.setString(2, scope);
                update.setString(3, marketplace);
                update.setString(4, listingId);
                update.setString(5, buyerId.toString());
                update.setString(6, purchaseId);
                if (update.executeUpdate() != 1) {
                    throw new IllegalStateException("Market settlement race was lost");
                }
            }
            // The buyer's account for the escrowed credit type is created if needed before it is
            // credited.
            this.ensureAccount(connection, scope, buyerId, current.creditId());
            try (final PreparedStatement credit = connection.prepareStatement("UPDATE sc_credit_accounts SET available=available+?,version=version+1,updated_at=?\nWHERE scope=? AND player_uuid=? AND credit_id=?\n")) {
                credit.setLong(1, current.amount());
                credit.setLong(2, now);
                credit.setString(3, scope);
                credit.setString(4, buyerId.toString());
                credit.setString(5, current.creditId());
                if (credit.executeUpdate() != 1) {
                    throw new SQLException("Market buyer account disappeared");
                }
            }
            // The ledger key market:<marketplace>:<listing>:settle lets a listing pay out to a
            // buyer once.
            this.appendLedger(connection, scope, buyerId, current.creditId(), "MARKET_ESCROW_IN", current.amount(), 0L,
                    actor, "Purchased from " + marketplace + "/" + listingId, "",
                    "market:" + marketplace + ":" + listingId + ":settle");
            this.audit(connection, scope, actor, "market.purchase.settle", marketplace + "/" + listingId,
                    "Escrow delivered once", current.sellerId().toString(), buyerId.toString(), purchaseId);
            return this.marketEscrow(connection, scope, marketplace, listingId).orElseThrow();
        });
    }

    /**
     * Drops a buyer's unpaid lock, returning the listing to ACTIVE with buyer and purchase ids
     * cleared.
     */
    @Override
    public MarketEscrow releaseMarketPurchase(
            final String scope,
            final String marketplace,
            final String listingId,
            final UUID buyerId,
            final String purchaseId,
            final String actor,
            final String reason) throws Exception {
        validatePurchaseInput(marketplace, listingId, buyerId, purchaseId);
        return this.transaction(connection -> {
            final MarketEscrow current = this.marketEscrow(connection, scope, marketplace, listingId)
                    .orElseThrow(() -> new IllegalArgumentException("Market escrow does not exist"));
            // A listing already ACTIVE is returned as is, without checking who asked.
            if (current.state() == MarketEscrow.State.ACTIVE) {
                return current;
            }
            // Only the lock holder's PURCHASE_PENDING lock can be released; once payment is
            // recorded, or the listing is sold or cancelled, this throws.
            if (!samePurchase(current, buyerId, purchaseId) || current.state() != MarketEscrow.State.PURCHASE_PENDING) {
                throw new IllegalStateException("Paid or terminal market purchase cannot be released");
            }
            try (final PreparedStatement update = connection.prepareStatement(
                    "UPDATE sc_market_escrow SET state='ACTIVE',buyer_uuid='',purchase_id='',updated_at=?\n"
                            + "WHERE scope=? AND marketplace=? AND listing_id=? AND state='PURCHASE_PENDING'\n"
                            + "AND buyer_uuid=? AND purchase_id=?\n")) {
                update.setLong(1, System.currentTimeMillis());
                update.setString(2, scope);
                update.setString(3, marketplace);
                update.setString(4, listingId);
                update.setString(5, buyerId.toString());
                update.setString(6, purchaseId);
                if (update.executeUpdate() != 1) {
                    throw new IllegalStateException("Market purchase release race was lost");
                }
            }
            this.audit(connection, scope, actor, "market.purchase.release", marketplace + "/" + listingId,
                    reason, "PURCHASE_PENDING", "ACTIVE", purchaseId);
            return this.marketEscrow(connection, scope, marketplace, listingId).orElseThrow();
        });
    }

    /**
     * Lets the seller withdraw an ACTIVE listing: marks it CANCELLED and returns the escrowed
     * credits to the seller's available balance with a ledger and audit row. Cancelling again
     * returns the stored row.
     */
    @Override
    public MarketEscrow cancelMarketEscrow(
            final String scope,
            final String marketplace,
            final String listingId,
            final UUID sellerId,
            final String actor,
            final String reason) throws Exception {
        if (sellerId == null) {
            throw new IllegalArgumentException("Market seller is required");
        }
        validateMarketKey(marketplace, "marketplace");
        validateMarketKey(listingId, "listing");
        return this.transaction(connection -> {
            final MarketEscrow current = this.marketEscrow(connection, scope, marketplace, listingId)
                    .orElseThrow(() -> new IllegalArgumentException("Market escrow does not exist"));
            // Only the recorded seller may cancel.
            if (!current.sellerId().equals(sellerId)) {
                throw new IllegalArgumentException("Market seller does not own this escrow");
            }
            if (current.state() == MarketEscrow.State.CANCELLED) {
                return current;
            }
            // A listing with any purchase in progress or finished cannot be cancelled.
            if (current.state() != MarketEscrow.State.ACTIVE) {
                throw new IllegalStateException("Market escrow has an active or completed purchase");
            }
            final long now = System.currentTimeMillis();
            try (final PreparedStatement update = connection.prepareStatement(
                    "UPDATE sc_market_escrow SET state='CANCELLED',updated_at=?\n"
                            + "WHERE scope=? AND marketplace=? AND listing_id=? AND state='ACTIVE'\n")) {
                update.setLong(1, now);
                update.setString(2, scope);
                update.setString(3, marketplace);
                update.setString(4, listingId);
                if (update.executeUpdate() != 1) {
                    throw new IllegalStateException("Market cancellation race was lost");
                }
            }
            // The seller's account is created if needed before the refund.
            this.ensureAccount(connection, scope, sellerId, current.creditId());
            try (final PreparedStatement credit = connection.prepareStatement("UPDATE sc_credit_accounts SET available=available+?,version=version+1,updated_at=?\nWHERE scope=? AND player_uuid=? AND credit_id=?\n")) {
                credit.setLong(1, current.amount());
                credit.setLong(2, now);
                credit.setString(3, scope);
                credit.setString(4, sellerId.toString());
                credit.setString(5, current.creditId());
                if (credit.executeUpdate() != 1) {
                    throw new SQLException("Market seller account disappeared");
                }
            }
            // The ledger key market:<marketplace>:<listing>:cancel allows one refund per listing.
            this.appendLedger(connection, scope, sellerId, current.creditId(), "MARKET_ESCROW_RETURN", current.amount(), 0L,
                    actor, reason, "", "market:" + marketplace + ":" + listingId + ":cancel");
            this.audit(connection, scope, actor, "market.escrow.cancel", marketplace + "/" + listingId, reason,
                    "ACTIVE", "CANCELLED", listingId);
            return this.marketEscrow(connection, scope, marketplace, listingId).orElseThrow();
        });
    }

    /**
     * Validates the keys, then reads the escrow on its own connection.
     */
    @Override
    public Optional<MarketEscrow> marketEscrow(
            final String scope,
            final String marketplace,
            final String listingId) throws Exception {
        validateMarketKey(marketplace, "marketplace");
        validateMarketKey(listingId, "listing");
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection()) {
            return this.marketEscrow(connection, scope, marketplace, listingId);
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Marks a SOLD listing's seller payout as claimed under a payout id, once. The same payout id
     * gets the stored row back; a different one, or a listing not yet sold, throws. No credits
     * move here.
     */
    @Override
    public MarketEscrow claimMarketPayout(
            final String scope,
            final String marketplace,
            final String listingId,
            final String payoutId,
            final String actor) throws Exception {
        validateMarketKey(marketplace, "marketplace");
        validateMarketKey(listingId, "listing");
        // Payout ids are 1 to 120 characters from letters, digits and _ . : / -.
        if (payoutId == null || !payoutId.matches("[A-Za-z0-9_.:/-]{1,120}")) {
            throw new IllegalArgumentException("Invalid market payout ID");
        }
        return this.transaction(connection -> {
            final MarketEscrow current = this.marketEscrow(connection, scope, marketplace, listingId)
                    .orElseThrow(() -> new IllegalArgumentException("Market escrow does not exist"));
            if (current.state() == MarketEscrow.State.PAYOUT_CLAIMED && payoutId.equals(current.payoutId())) {
                return current;
            }
            if (current.state() != MarketEscrow.State.SOLD) {
                throw new IllegalStateException("Market seller payout was already claimed or sale is incomplete");
            }
            // Requiring payout_id='' as well as SOLD means only one payout id can ever be
            // recorded.
            try (final PreparedStatement update = connection.prepareStatement(
                    "UPDATE sc_market_escrow SET state='PAYOUT_CLAIMED',payout_id=?,updated_at=?\n"
                            + "WHERE scope=? AND marketplace=? AND listing_id=? AND state='SOLD' AND payout_id=''\n")) {
                update.setString(1, payoutId);
                update.setLong(2, System.currentTimeMillis());
                update.setString(3, scope);
                update.setString(4, marketplace);
                update.setString(5, listingId);
                if (update.executeUpdate() != 1) {
                    throw new IllegalStateException("Market payout claim race was lost");
                }
            }
            this.audit(connection, scope, actor, "market.payout.claim", marketplace + "/" + listingId,
                    "Exclusive seller payout owner", "SOLD", "PAYOUT_CLAIMED", payoutId);
            return this.marketEscrow(connection, scope, marketplace, listingId).orElseThrow();
        });
    }

    /**
     * Overwrites one pity counter and audits the old and new values; negative values are stored as
     * 0, and the audit shows the stored value.
     */
    @Override
    public void setPity(final String scope, final UUID playerId, final String pityGroup, final int value, final String actor, final String reason) throws Exception {
        this.transaction(connection -> {
            // An absent counter reads as 0 for the audit.
            final int before = this.pity(connection, scope, playerId, pityGroup);
            this.upsertPity(connection, scope, playerId, pityGroup, value);
            this.audit(connection, scope, actor, "pity.set", playerId + "/" + pityGroup, reason, Integer.toString(before), Integer.toString(Math.max(0, value)), UUID.randomUUID().toString());
            return null;
        });
    }

    /**
     * Reads upgrade progress on its own connection; no row yields UpgradeProgress.empty for the
     * requested mode.
     */
    @Override
    public UpgradeProgress loadUpgradeProgress(
            final String scope,
            final String crateId,
            final UUID playerId,
            final UpgradeMode mode) throws Exception {
        // SERVER mode reads the shared subject; other modes read the player's own row.
        final String subject = upgradeSubject(playerId, mode);
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection();
             final PreparedStatement query = connection.prepareStatement(
                     "SELECT xp,level,next_level_xp,mode FROM sc_crate_upgrade_progress\n"
                             + "WHERE scope=? AND crate_id=? AND subject_uuid=?\n")) {
            query.setString(1, scope);
            query.setString(2, crateId);
            query.setString(3, subject);
            try (final ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    return UpgradeProgress.empty(crateId, mode);
                }
                return new UpgradeProgress(
                        crateId,
                        UpgradeMode.parse(result.getString(4)),
                        result.getLong(1),
                        result.getInt(2),
                        result.getLong(3));
            }
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Adds XP from one source to a crate's progress once, stores the caller's level and next-level
     * target, and returns the stored progress. A repeated source id, or an amount of 0 or less,
     * returns the current progress unchanged.
     */
    @Override
    public UpgradeProgress addUpgradeXp(
            final String scope,
            final String crateId,
            final UUID playerId,
            final UpgradeMode mode,
            final long xpAwarded,
            final int newLevel,
            final long nextLevelXp,
            final String sourceId,
            final String actor,
            final String reason) throws Exception {
        final String subject = upgradeSubject(playerId, mode);
        // Negative awards count as 0.
        final long amount = Math.max(0L, xpAwarded);
        // A missing source id gets a random one, so such calls are never treated as repeats.
        final String safeSource = sourceId == null || sourceId.isBlank() ? UUID.randomUUID().toString() : sourceId;
        return this.transaction(connection -> {
            boolean inserted = false;
            // A duplicate source id rolls back only to this savepoint so the transaction stays usable.
            final Savepoint ledgerSavepoint = connection.setSavepoint();
            try (final PreparedStatement ledger = connection.prepareStatement(
                    "INSERT INTO sc_crate_upgrade_ledger(scope,crate_id,subject_uuid,source_id,amount,created_at)\n"
                            + "VALUES(?,?,?,?,?,?)\n")) {
                ledger.setString(1, scope);
                ledger.setString(2, crateId);
                ledger.setString(3, subject);
                ledger.setString(4, safeSource);
                ledger.setLong(5, amount);
                ledger.setLong(6, System.currentTimeMillis());
                ledger.executeUpdate();
                inserted = true;
            } catch (final SQLException failure) {
                // After rolling back to the savepoint, the failure is treated as a repeat only if
                // a ledger row for this source now exists; other errors are rethrown.
                connection.rollback(ledgerSavepoint);
                if (!this.upgradeLedgerExists(connection, scope, crateId, subject, safeSource)) {
                    throw failure;
                }
            } finally {
                // The savepoint is released in every case; an error while releasing is ignored.
                try {
                    connection.releaseSavepoint(ledgerSavepoint);
                } catch (final SQLException ignored) {
                }
            }
            // Read after the ledger step, so a repeat returns what is stored now.
            final UpgradeProgress before = this.upgradeProgress(connection, scope, crateId, subject, mode);
            // Note that a zero award still leaves a ledger row, so the same source id with a later
            // positive amount is treated as a repeat.
            if (!inserted || amount <= 0L) {
                return before;
            }
            long nextXp;
            try {
                // Adding past the long range saturates: Long.MAX_VALUE - 1 plus 5 stores
                // Long.MAX_VALUE.
                nextXp = Math.addExact(before.xp(), amount);
            } catch (final ArithmeticException overflow) {
                nextXp = Long.MAX_VALUE;
            }
            // Level and next-level XP are computed by the caller; they are stored clamped to at
            // least 1 and at least 0.
            this.upsertUpgradeProgress(
                    connection,
                    scope,
                    crateId,
                    subject,
                    mode,
                    nextXp,
                    Math.max(1, newLevel),
                    Math.max(0L, nextLevelXp));
            this.audit(connection, scope, actor, "crate.upgrade.xp", crateId + "/" + subject,
                    reason, Long.toString(before.xp()), Long.toString(nextXp), safeSource);
            // Read back so the result shows the stored, clamped values.
            return this.upgradeProgress(connection, scope, crateId, subject, mode);
        });
    }

    /**
     * Sets a reward's remaining stock to a fixed value, negative becoming 0, audits old and new
     * values and returns the new value.
     */
    @Override
    public long setStock(final String scope, final String rewardId, final long value, final String actor, final String reason) throws Exception {
        return this.<Long>transaction(connection -> {
            final long target = Math.max(0L, value);
            // An absent stock row reads as -1 in the audit.
            final long before = this.stock(connection, scope, rewardId);
            // ensureStock creates a missing row with the target value; the update then sets it for
            // a row that already existed.
            this.ensureStock(connection, scope, rewardId, target);
            try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_stock SET remaining=?,version=version+1,updated_at=?\nWHERE scope=? AND reward_id=?\n")) {
                update.setLong(1, target);
                update.setLong(2, System.currentTimeMillis());
                update.setString(3, scope);
                update.setString(4, rewardId);
                update.executeUpdate();
            }
            this.audit(connection, scope, actor, "stock.set", rewardId, reason, Long.toString(before), Long.toString(target), UUID.randomUUID().toString());
            return target;
        });
    }

    /**
     * Builds one player's screen data on a single connection without a transaction: balances by
     * credit id, pity counters, open claims and opening history.
     */
    @Override
    public PlayerView loadView(final String scope, final UUID playerId, final int historyLimit, final int claimLimit) throws Exception {
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection()) {
            final Map<String, Balance> balances = new LinkedHashMap<String, Balance>();
            // Balances are listed alphabetically by credit id.
            try (final PreparedStatement query = connection.prepareStatement("SELECT credit_id,available,reserved,lifetime_granted,lifetime_spent FROM sc_credit_accounts\nWHERE scope=? AND player_uuid=? ORDER BY credit_id\n")) {
                query.setString(1, scope);
                query.setString(2, playerId.toString());
                try (final ResultSet result = query.executeQuery()) {
                    while (result.next()) {
                        balances.put(result.getString(1), new Balance(result.getString(1), result.getLong(2), result.getLong(3), result.getLong(4), result.getLong(5)));
                    }
                }
            }
            final Map<String, Integer> pity = new LinkedHashMap<String, Integer>();
            try (final PreparedStatement query = connection.prepareStatement("SELECT pity_group,counter FROM sc_pity WHERE scope=? AND player_uuid=?\n")) {
                query.setString(1, scope);
                query.setString(2, playerId.toString());
                try (final ResultSet result = query.executeQuery()) {
                    while (result.next()) {
                        pity.put(result.getString(1), result.getInt(2));
                    }
                }
            }
            final List<ClaimRecord> claims = new ArrayList<ClaimRecord>();
            // Only PENDING and ADMIN_HOLD claims, oldest first. A claimLimit of 0 means no row
            // limit under JDBC, and a negative one makes setMaxRows throw.
            try (final PreparedStatement query = connection.prepareStatement("SELECT claim_id,opening_id,component_key,title,reward_type,payload_json,state,attempts,created_at,\nexpires_at,support_code,last_error FROM sc_claims WHERE scope=? AND player_uuid=? AND state IN ('PENDING','ADMIN_HOLD')\nORDER BY created_at ASC\n")) {
                query.setString(1, scope);
                query.setString(2, playerId.toString());
                query.setMaxRows(claimLimit);
                try (final ResultSet result = query.executeQuery()) {
                    while (result.next()) {
                        claims.add(readClaim(result, playerId));
                    }
                }
            }
            final List<HistoryRecord> history = new ArrayList<HistoryRecord>();
            // History is newest first, cut to historyLimit rows the same way.
            try (final PreparedStatement query = connection.prepareStatement("SELECT opening_id,crate_id,result_summary,rarity,state,quantity,created_at FROM sc_openings\nWHERE scope=? AND player_uuid=? ORDER BY created_at DESC\n")) {
                query.setString(1, scope);
                query.setString(2, playerId.toString());
                query.setMaxRows(historyLimit);
                try (final ResultSet result = query.executeQuery()) {
                    while (result.next()) {
                        final UUID openingId = UUID.fromString(result.getString(1));
                        final String value = result.getString(2);
                        // The crate id fills two fields of the record, and the short code is the
                        // first 8 characters of the opening id, uppercased.
                        history.add(new HistoryRecord(openingId, value, value, result.getString(3), result.getString(4), OpeningState.valueOf(result.getString(5)), result.getInt(6), result.getLong(7), openingId.toString().substring(0, 8).toUpperCase(Locale.ROOT)));
                    }
                }
            }
            return new PlayerView(balances, pity, claims, history, Map.of());
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Returns the current remaining stock for each configured reward, seeding missing rows with
     * their initial amount. A negative initial amount marks a reward as unlimited and is returned
     * as -1 without touching the database.
     */
    @Override
    public Map<String, Long> loadStock(final String scope, final Map<String, Long> initialStock) throws Exception {
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection()) {
            final Map<String, Long> result = new LinkedHashMap<String, Long>();
            for (final Map.Entry<String, Long> entry : initialStock.entrySet()) {
                if (entry.getValue() < 0L) {
                    result.put(entry.getKey(), -1L);
                    continue;
                }
                // Runs in autocommit, so each seeded row is committed at once.
                this.ensureStock(connection, scope, entry.getKey(), entry.getValue());
                try (final PreparedStatement query = connection.prepareStatement("SELECT remaining FROM sc_stock WHERE scope=? AND reward_id=?")) {
                    query.setString(1, scope);
                    query.setString(2, entry.getKey());
                    try (final ResultSet value = query.executeQuery()) {
                        // A row still absent after seeding reads as 0.
                        result.put(entry.getKey(), value.next() ? value.getLong(1) : 0L);
                    }
                }
            }
            // The copy is immutable and does not keep the insertion order of the input.
            return Map.copyOf(result);
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Reads one opening by id on its own connection.
     */
    @Override
    public Optional<OpeningRecord> opening(final String scope, final UUID openingId) throws Exception {
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection()) {
            return this.openingById(connection, scope, openingId);
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Lists openings still RESERVED, ROLLED or DELIVERING whose last update is older than the
     * given time, oldest first. At least one row is returned when any match, since a limit below 1
     * becomes 1.
     */
    @Override
    public List<OpeningRecord> recoverableOpenings(final String scope, final long olderThan, final int limit) throws Exception {
        this.operations.incrementAndGet();
        final List<OpeningRecord> result = new ArrayList<OpeningRecord>();
        try (final Connection connection = this.dataSource.getConnection(); final PreparedStatement query = connection.prepareStatement("SELECT opening_id,player_uuid,crate_id,crate_revision,credit_id,quantity,cost,state,seed,result_json,created_at,updated_at,failure\nFROM sc_openings WHERE scope=? AND state IN ('RESERVED','ROLLED','DELIVERING') AND updated_at<?\nORDER BY updated_at ASC\n")) {
            query.setString(1, scope);
            query.setLong(2, olderThan);
            query.setMaxRows(Math.max(1, limit));
            try (final ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    result.add(readOpening(rows));
                }
            }
            return result;
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }
    /**
     * Given candidate component keys, returns those that are item rewards this player has finally
     * received: either a delivered receipt on a completed opening, or a claimed receipt with a
     * claimed claim row.
     */
    @Override
    public List<String> committedItemOrigins(
            final String scope, final UUID playerId, final List<String> origins) throws Exception {
        // Nulls and blanks are dropped, values trimmed and deduplicated, and at most the first 128
        // are checked.
        final List<String> candidates = origins == null ? List.of() : origins.stream()
                .filter(Objects::nonNull).map(String::trim).filter(value -> !value.isEmpty()).distinct()
                .limit(128L).toList();
        if (candidates.isEmpty()) {
            return List.of();
        }
        this.operations.incrementAndGet();
        // One placeholder per candidate: three candidates give "?,?,?".
        final String placeholders = String.join(",", Collections.nCopies(candidates.size(), "?"));
        // LEFT JOIN keeps receipts that have no claim row, so they can still match through the
        // delivered-and-completed branch.
        final String sql = "SELECT DISTINCT r.component_key\n"
                + "FROM sc_delivery_receipts r\n"
                + "JOIN sc_openings o ON o.scope=r.scope AND o.opening_id=r.opening_id\n"
                + "LEFT JOIN sc_claims c ON c.scope=r.scope AND c.opening_id=r.opening_id\n"
                + "    AND c.component_key=r.component_key\n"
                + "WHERE r.scope=? AND o.player_uuid=? AND r.reward_type='ITEM'\n"
                + "  AND ((r.state='DELIVERED' AND o.state='COMPLETED')\n"
                + "    OR (r.state='CLAIMED' AND c.state='CLAIMED'))\n"
                + "  AND r.component_key IN (" + placeholders + ")";
        try (final Connection connection = this.dataSource.getConnection();
             final PreparedStatement query = connection.prepareStatement(sql)) {
            int index = 1;
            query.setString(index++, scope);
            query.setString(index++, playerId.toString());
            for (final String candidate : candidates) {
                query.setString(index++, candidate);
            }
            final List<String> committed = new ArrayList<String>();
            try (final ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    committed.add(rows.getString(1));
                }
            }
            // An immutable list; component keys not found are simply absent.
            return List.copyOf(committed);
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }
    /**
     * The player id is part of the WHERE clause, so a claim owned by someone else comes back
     * empty.
     */
    @Override
    public Optional<ClaimRecord> claim(final String scope, final UUID playerId, final UUID claimId) throws Exception {
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection(); final PreparedStatement query = connection.prepareStatement("SELECT claim_id,opening_id,component_key,title,reward_type,payload_json,state,attempts,created_at,\nexpires_at,support_code,last_error FROM sc_claims WHERE scope=? AND player_uuid=? AND claim_id=?\n")) {
            query.setString(1, scope);
            query.setString(2, playerId.toString());
            query.setString(3, claimId.toString());
            try (final ResultSet result = query.executeQuery()) {
                return result.next() ? Optional.of(readClaim(result, playerId)) : Optional.empty();
            }
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Overwrites a claim's state, attempt count and error in one autocommit statement; the state
     * is stored as given, and an unknown claim id changes nothing without error.
     */
    @Override
    public void updateClaim(final String scope, final UUID claimId, final String state, final int attempts, final String error) throws Exception {
        this.execute("UPDATE sc_claims SET state=?,attempts=?,last_error=?,updated_at=? WHERE scope=? AND claim_id=?\n", statement -> {
            statement.setString(1, state);
            statement.setInt(2, attempts);
            statement.setString(3, safe(error));
            statement.setLong(4, System.currentTimeMillis());
            statement.setString(5, scope);
            statement.setString(6, claimId.toString());
        });
    }

    /**
     * Pays a voucher's credits to the player once per voucher id and scope, returning true on
     * payment and false when it was already redeemed. A revoked voucher throws
     * IllegalArgumentException before anything is written.
     */
    @Override
    public boolean redeemVoucher(
            final String scope,
            final String voucherId,
            final UUID playerId,
            final String creditId,
            final long amount,
            final String payloadHash,
            final String actor) throws Exception {
        return this.<Boolean>transaction(connection -> {
            try (final PreparedStatement revoked = connection.prepareStatement("SELECT 1 FROM sc_voucher_revocations WHERE scope=? AND voucher_id=?\n")) {
                revoked.setString(1, scope);
                revoked.setString(2, voucherId);
                try (final ResultSet result = revoked.executeQuery()) {
                    if (result.next()) {
                        throw new IllegalArgumentException("Voucher has been invalidated");
                    }
                }
            }
            try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_vouchers(scope,voucher_id,player_uuid,credit_id,amount,payload_hash,redeemed_at)\nVALUES(?,?,?,?,?,?,?)\n")) {
                insert.setString(1, scope);
                insert.setString(2, voucherId);
                insert.setString(3, playerId.toString());
                insert.setString(4, creditId);
                insert.setLong(5, amount);
                insert.setString(6, payloadHash);
                insert.setLong(7, System.currentTimeMillis());
                insert.executeUpdate();
            } catch (final SQLException exception) {
                // A second redemption fails the (scope, voucher_id) primary key and returns false
                // before any credit is added. Any other insert error is rethrown.
                try (final PreparedStatement query = connection.prepareStatement("SELECT 1 FROM sc_vouchers WHERE scope=? AND voucher_id=?\n")) {
                    query.setString(1, scope);
                    query.setString(2, voucherId);
                    try (final ResultSet result = query.executeQuery()) {
                        if (!result.next()) {
                            throw exception;
                        }
                    }
                }
                return false;
            }
            // The credit happens after the redemption row is written, in the same transaction, so
            // a later failure removes both.
            this.ensureAccount(connection, scope, playerId, creditId);
            // The amount is added to both available and lifetime_granted.
            try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_credit_accounts SET available=available+?,lifetime_granted=lifetime_granted+?,\nversion=version+1,updated_at=? WHERE scope=? AND player_uuid=? AND credit_id=?\n")) {
                update.setLong(1, amount);
                update.setLong(2, amount);
                update.setLong(3, System.currentTimeMillis());
                update.setString(4, scope);
                update.setString(5, playerId.toString());
                update.setString(6, creditId);
                update.executeUpdate();
            }
            // The ledger key voucher:<id> allows one ledger row per voucher.
            this.appendLedger(connection, scope, playerId, creditId, "VOUCHER", amount, 0L, actor, "Signed voucher redemption", "", "voucher:" + voucherId);
            return true;
        });
    }

    /**
     * Records a voucher revocation once; repeating it is accepted, and an audit row is written on
     * every call. A voucher redeemed earlier is not reversed here.
     */
    @Override
    public void invalidateVoucher(
            final String scope, final String voucherId, final String actor, final String reason) throws Exception {
        this.transaction(connection -> {
            try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_voucher_revocations(scope,voucher_id,actor,reason,revoked_at)\nVALUES(?,?,?,?,?)\n")) {
                insert.setString(1, scope);
                insert.setString(2, voucherId);
                insert.setString(3, safe(actor));
                insert.setString(4, safe(reason));
                insert.setLong(5, System.currentTimeMillis());
                insert.executeUpdate();
            } catch (final SQLException exception) {
                try (final PreparedStatement query = connection.prepareStatement("SELECT 1 FROM sc_voucher_revocations WHERE scope=? AND voucher_id=?\n")) {
                    query.setString(1, scope);
                    query.setString(2, voucherId);
                    try (final ResultSet result = query.executeQuery()) {
                        if (!result.next()) {
                            throw exception;
                        }
                    }
                }
            }
            this.audit(connection, scope, actor, "voucher.invalidate", voucherId, reason, "", "revoked", UUID.randomUUID().toString());
            return null;
        });
    }

    /**
     * Moves a claim to another player and audits the previous and new owner; an unknown claim id
     * throws IllegalArgumentException.
     */
    @Override
    public void reassignClaim(final String scope, final UUID claimId, final UUID newOwner, final String actor, final String reason) throws Exception {
        this.transaction(connection -> {
            final String before;
            try (final PreparedStatement query = connection.prepareStatement("SELECT player_uuid FROM sc_claims WHERE scope=? AND claim_id=?\n")) {
                query.setString(1, scope);
                query.setString(2, claimId.toString());
                try (final ResultSet result = query.executeQuery()) {
                    if (!result.next()) {
                        throw new IllegalArgumentException("Claim not found");
                    }
                    before = result.getString(1);
                }
            }
            try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_claims SET player_uuid=?,updated_at=? WHERE scope=? AND claim_id=?\n")) {
                update.setString(1, newOwner.toString());
                update.setLong(2, System.currentTimeMillis());
                update.setString(3, scope);
                update.setString(4, claimId.toString());
                update.executeUpdate();
            }
            this.audit(connection, scope, actor, "claim.reassign", claimId.toString(), reason, before, newOwner.toString(), UUID.randomUUID().toString());
            return null;
        });
    }

    /**
     * Compares each account's available and reserved columns with the sum of its ledger deltas and
     * reports the mismatches. With repair set, it appends a correcting ledger row for each
     * mismatch; the account columns themselves are never changed.
     */
    @Override
    public Map<String, Object> reconcileBalances(final String scope, final boolean repair, final String actor) throws Exception {
        return this.<Map<String, Object>>transaction(connection -> {
            int checked = 0;
            int mismatches = 0;
            final List<String> samples = new ArrayList<String>();
            // LEFT JOIN with COALESCE makes an account with no ledger rows sum to 0, so any
            // balance it holds counts as a gap.
            try (final PreparedStatement query = connection.prepareStatement("SELECT a.player_uuid,a.credit_id,a.available,a.reserved,\nCOALESCE(SUM(l.delta_available),0),COALESCE(SUM(l.delta_reserved),0)\nFROM sc_credit_accounts a\nLEFT JOIN sc_credit_ledger l ON l.scope=a.scope AND l.player_uuid=a.player_uuid\nAND l.credit_id=a.credit_id\nWHERE a.scope=?\nGROUP BY a.player_uuid,a.credit_id,a.available,a.reserved\n")) {
                query.setString(1, scope);
                try (final ResultSet result = query.executeQuery()) {
                    while (result.next()) {
                        ++checked;
                        final UUID player = UUID.fromString(result.getString(1));
                        final String credit = result.getString(2);
                        final long available = result.getLong(3);
                        final long reserved = result.getLong(4);
                        final long ledgerAvailable = result.getLong(5);
                        final long ledgerReserved = result.getLong(6);
                        // Gap = stored minus ledger sum: 10 available against a ledger sum of 7
                        // gives availableGap 3, and the repair row adds +3 so the sums agree.
                        final long availableGap = available - ledgerAvailable;
                        final long reservedGap = reserved - ledgerReserved;
                        if (availableGap == 0L && reservedGap == 0L) {
                            continue;
                        }
                        ++mismatches;
                        // At most 20 mismatches are described in the report; the count covers all
                        // of them.
                        if (samples.size() < 20) {
                            samples.add(player + "/" + credit + " availableGap=" + availableGap + " reservedGap=" + reservedGap);
                        }
                        if (repair) {
                            // Each repair row gets a random key, so running repair again writes
                            // new rows rather than being skipped.
                            this.appendLedger(connection, scope, player, credit, "RECONCILE_CORRECTION", availableGap, reservedGap, actor, "Ledger reconciliation compensating entry", "", "reconcile:" + UUID.randomUUID());
                        }
                    }
                }
            }
            this.audit(connection, scope, actor, repair ? "ledger.reconcile.repair" : "ledger.reconcile.report", scope, "Administrative reconciliation", "", "mismatches=" + mismatches, UUID.randomUUID().toString());
            final Map<String, Object> report = new LinkedHashMap<String, Object>();
            report.put("checked", checked);
            report.put("mismatches", mismatches);
            // When repairing, every mismatch gets a correction, so the repaired count equals the
            // mismatch count.
            report.put("repaired", repair ? mismatches : 0);
            report.put("samples", List.copyOf(samples));
            return Map.copyOf(report);
        });
    }

    @Override
    public Map<String, Object> storageCheck() throws Exception {
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection(); final Statement statement = connection.createStatement()) {
            String integrity = "ok";
            if ("sqlite".equals(this.dialect)) {
                try (final ResultSet result = statement.executeQuery("PRAGMA integrity_check")) {
                    integrity = result.next() ? result.getString(1) : "no result";
                }
            } else {
                try (final ResultSet result = statement.executeQuery("SELECT 1")) {
                    if (!result.next() || result.getInt(1) != 1) {
                        integrity = "failed";
                    }
                }
            }
            return Map.of("dialect", this.dialect, "integrity", integrity, "schemaVersion", SCHEMA_VERSION);
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Writes a full copy of the SQLite database into configRoot/backups with VACUUM INTO and
     * returns the file path. Other dialects throw UnsupportedOperationException.
     */
    @Override
    public String backup(final Path configRoot) throws Exception {
        if (!"sqlite".equals(this.dialect)) {
            throw new UnsupportedOperationException("Online backup for " + this.dialect + " must use the database vendor's backup tooling");
        }
        final Path normalizedRoot = configRoot.toAbsolutePath().normalize();
        final Path target = normalizedRoot.resolve("backups").normalize();
        // After normalising, the backup folder must lie under the config root.
        if (!target.startsWith(normalizedRoot)) {
            throw new IOException("Unsafe backup directory");
        }
        Files.createDirectories(target);
        // The millisecond UTC stamp keeps manual backups apart; an existing file with that name
        // aborts instead of overwriting.
        final Path file = target.resolve("stellar_crates-manual-" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC).format(Instant.now()) + ".db").normalize();
        if (!file.startsWith(target) || Files.exists(file)) {
            throw new IOException("Unsafe backup target");
        }
        // VACUUM INTO takes a string literal, not a parameter, so backslashes become forward
        // slashes and single quotes are doubled for SQL quoting.
        final String escaped = file.toString().replace('\\', '/').replace("'", "''");
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection(); final Statement statement = connection.createStatement()) {
            statement.execute("VACUUM INTO '" + escaped + "'");
            return file.toString();
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Writes one audit row in its own autocommit statement; null texts become empty strings.
     */
    @Override
    public void audit(final String scope, final String actor, final String action, final String target, final String reason, final String before, final String after, final String correlationId) throws Exception {
        this.execute("INSERT INTO sc_audit(audit_id,scope,actor,action,target,reason,before_value,after_value,correlation_id,created_at)\nVALUES(?,?,?,?,?,?,?,?,?,?)\n", statement -> {
            statement.setString(1, UUID.randomUUID().toString());
            statement.setString(2, scope);
            statement.setString(3, safe(actor));
            statement.setString(4, safe(action));
            statement.setString(5, safe(target));
            statement.setString(6, safe(reason));
            statement.setString(7, safe(before));
            statement.setString(8, safe(after));
            statement.setString(9, safe(correlationId));
            statement.setLong(10, System.currentTimeMillis());
        });
    }

    /**
     * Returns a snapshot of pool activity and the two counters; when the pool MXBean is null the
     * active and idle counts show 0.
     */
    @Override
    public Map<String, Object> diagnostics() {
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("type", this.dialect);
        map.put("active", (this.dataSource.getHikariPoolMXBean() == null) ? 0 : this.dataSource.getHikariPoolMXBean().getActiveConnections());
        map.put("idle", (this.dataSource.getHikariPoolMXBean() == null) ? 0 : this.dataSource.getHikariPoolMXBean().getIdleConnections());
        map.put("operations", this.operations.get());
        map.put("failures", this.failures.get());
        return Map.copyOf(map);
    }

    /**
     * Closes the pool; later calls cannot get connections.
     */
    @Override
    public void close() {
        this.dataSource.close();
    }

    /**
     * Claims the player's single opening slot for this opening. An expired lease for the player is
     * deleted first, then the insert relies on the (scope, player_uuid) primary key: if any lease
     * remains, or the insert fails for another reason, ConcurrentOpeningException is thrown.
     */
    private void acquireOpeningLease(
            final Connection connection,
            final String scope,
            final UUID playerId,
            final UUID openingId) throws SQLException, ConcurrentOpeningException {
        // The same time is used for the expiry cutoff and the new lease's times.
        final long now = System.currentTimeMillis();
        try (final PreparedStatement expired = connection.prepareStatement(
                "DELETE FROM sc_player_opening_leases\n"
                        + "WHERE scope=? AND player_uuid=? AND expires_at<?\n")) {
            expired.setString(1, scope);
            expired.setString(2, playerId.toString());
            expired.setLong(3, now);
            expired.executeUpdate();
        }
        try (final PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO sc_player_opening_leases(scope,player_uuid,opening_id,expires_at,updated_at)\n"
                        + "VALUES(?,?,?,?,?)\n")) {
            insert.setString(1, scope);
            insert.setString(2, playerId.toString());
            insert.setString(3, openingId.toString());
            insert.setLong(4, now + OPENING_LEASE_MILLIS);
            insert.setLong(5, now);
            insert.executeUpdate();
        } catch (final SQLException duplicate) {
            throw new ConcurrentOpeningException(playerId, duplicate);
        }
    }

    /**
     * Extends the lease by another five minutes from now, only when it still belongs to this
     * opening; if the player holds no lease or another opening's, nothing changes.
     */
    private void refreshOpeningLease(
            final Connection connection,
            final String scope,
            final UUID playerId,
            final UUID openingId) throws SQLException {
        final long now = System.currentTimeMillis();
        try (final PreparedStatement update = connection.prepareStatement(
                "UPDATE sc_player_opening_leases SET expires_at=?,updated_at=?\n"
                        + "WHERE scope=? AND player_uuid=? AND opening_id=?\n")) {
            update.setLong(1, now + OPENING_LEASE_MILLIS);
            update.setLong(2, now);
            update.setString(3, scope);
            update.setString(4, playerId.toString());
            update.setString(5, openingId.toString());
            update.executeUpdate();
        }
    }

    /**
     * Deletes the lease only when it names this opening, so finishing one opening never frees a
     * lease held by another.
     */
    private void releaseOpeningLease(
            final Connection connection,
            final String scope,
            final UUID playerId,
            final UUID openingId) throws SQLException {
        try (final PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM sc_player_opening_leases\n"
                        + "WHERE scope=? AND player_uuid=? AND opening_id=?\n")) {
            delete.setString(1, scope);
            delete.setString(2, playerId.toString());
            delete.setString(3, openingId.toString());
            delete.executeUpdate();
        }
    }

    /**
     * Makes sure a zero-balance account row exists. The insert fails when the row is already
     * there; that failure is only swallowed when a row can then be read, otherwise the original
     * error is rethrown.
     */
    private void ensureAccount(final Connection connection, final String scope, final UUID playerId, final String creditId) throws SQLException {
        try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_credit_accounts(scope,player_uuid,credit_id,available,reserved,lifetime_granted,lifetime_spent,version,updated_at)\nVALUES(?,?,?,?,?,?,?,?,?)\n")) {
            insert.setString(1, scope);
            insert.setString(2, playerId.toString());
            insert.setString(3, creditId);
            insert.setLong(4, 0L);
            insert.setLong(5, 0L);
            insert.setLong(6, 0L);
            insert.setLong(7, 0L);
            insert.setLong(8, 0L);
            insert.setLong(9, System.currentTimeMillis());
            insert.executeUpdate();
        } catch (final SQLException exception) {
            try (final PreparedStatement check = connection.prepareStatement("SELECT 1 FROM sc_credit_accounts WHERE scope=? AND player_uuid=? AND credit_id=?\n")) {
                check.setString(1, scope);
                check.setString(2, playerId.toString());
                check.setString(3, creditId);
                try (final ResultSet result = check.executeQuery()) {
                    if (!result.next()) {
                        throw exception;
                    }
                }
            }
        }
    }

    /**
     * Writes a pity counter, negatives stored as 0: updates the existing row, or inserts one when
     * no row was updated.
     */
    private void upsertPity(final Connection connection, final String scope, final UUID playerId, final String group, final int value) throws SQLException {
        try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_pity SET counter=?,updated_at=? WHERE scope=? AND player_uuid=? AND pity_group=?\n")) {
            update.setInt(1, Math.max(0, value));
            update.setLong(2, System.currentTimeMillis());
            update.setString(3, scope);
            update.setString(4, playerId.toString());
            update.setString(5, group);
            if (update.executeUpdate() == 1) {
                return;
            }
        }
        try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_pity(scope,player_uuid,pity_group,counter,updated_at) VALUES(?,?,?,?,?)\n")) {
            insert.setString(1, scope);
            insert.setString(2, playerId.toString());
            insert.setString(3, group);
            insert.setInt(4, Math.max(0, value));
            insert.setLong(5, System.currentTimeMillis());
            insert.executeUpdate();
        }
    }
    /**
     * SERVER mode shares one "__server__" subject for all players; other modes require a player id
     * and throw NullPointerException naming "playerId" if it is null.
     */
    private static String upgradeSubject(final UUID playerId, final UpgradeMode mode) {
        return mode == UpgradeMode.SERVER
                ? "__server__"
                : Objects.requireNonNull(playerId, "playerId").toString();
    }

    /**
     * Transaction-local read of upgrade progress; no row yields UpgradeProgress.empty for the
     * given mode.
     */
    private UpgradeProgress upgradeProgress(
            final Connection connection,
            final String scope,
            final String crateId,
            final String subject,
            final UpgradeMode mode) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement(
                "SELECT xp,level,next_level_xp,mode FROM sc_crate_upgrade_progress\n"
                        + "WHERE scope=? AND crate_id=? AND subject_uuid=?\n")) {
            query.setString(1, scope);
            query.setString(2, crateId);
            query.setString(3, subject);
            try (final ResultSet result = query.executeQuery()) {
                if (result.next()) {
                    return new UpgradeProgress(
                            crateId,
                            UpgradeMode.parse(result.getString(4)),
                            result.getLong(1),
                            result.getInt(2),
                            result.getLong(3));
                }
            }
        }
        return UpgradeProgress.empty(crateId, mode);
    }

    /**
     * True when this exact XP source was already recorded for the crate and subject.
     */
    private boolean upgradeLedgerExists(
            final Connection connection,
            final String scope,
            final String crateId,
            final String subject,
            final String sourceId) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement(
                "SELECT 1 FROM sc_crate_upgrade_ledger\n"
                        + "WHERE scope=? AND crate_id=? AND subject_uuid=? AND source_id=?\n")) {
            query.setString(1, scope);
            query.setString(2, crateId);
            query.setString(3, subject);
            query.setString(4, sourceId);
            try (final ResultSet result = query.executeQuery()) {
                return result.next();
            }
        }
    }

    /**
     * Writes progress with xp and next-level XP clamped at 0 and level at 1; updates the row and
     * bumps its version, or inserts one with version 0 when none exists.
     */
    private void upsertUpgradeProgress(
            final Connection connection,
            final String scope,
            final String crateId,
            final String subject,
            final UpgradeMode mode,
            final long xp,
            final int level,
            final long nextLevelXp) throws SQLException {
        final long now = System.currentTimeMillis();
        try (final PreparedStatement update = connection.prepareStatement(
                "UPDATE sc_crate_upgrade_progress SET mode=?,xp=?,level=?,"
                        + "next_level_xp=?,version=version+1,updated_at=?\n"
                        + "WHERE scope=? AND crate_id=? AND subject_uuid=?\n")) {
            update.setString(1, mode.name());
            update.setLong(2, Math.max(0L, xp));
            update.setInt(3, Math.max(1, level));
            update.setLong(4, Math.max(0L, nextLevelXp));
            update.setLong(5, now);
            update.setString(6, scope);
            update.setString(7, crateId);
            update.setString(8, subject);
            if (update.executeUpdate() == 1) {
                return;
            }
        }
        try (final PreparedStatement insert = connection.prepareStatement(
                "INSERT INTO sc_crate_upgrade_progress(scope,crate_id,subject_uuid,mode,"
                        + "xp,level,next_level_xp,version,updated_at)\n"
                        + "VALUES(?,?,?,?,?,?,?,?,?)\n")) {
            insert.setString(1, scope);
            insert.setString(2, crateId);
            insert.setString(3, subject);
            insert.setString(4, mode.name());
            insert.setLong(5, Math.max(0L, xp));
            insert.setInt(6, Math.max(1, level));
            insert.setLong(7, Math.max(0L, nextLevelXp));
            insert.setLong(8, 0L);
            insert.setLong(9, now);
            insert.executeUpdate();
        }
    }

    /**
     * Creates a stock row with the initial amount (negative becoming 0) if none exists; an
     * existing row's remaining value is left untouched. The insert failure on an existing row is
     * swallowed only when the row can be read.
     */
    private void ensureStock(final Connection connection, final String scope, final String rewardId, final long initial) throws SQLException {
        try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_stock(scope,reward_id,remaining,version,updated_at) VALUES(?,?,?,?,?)\n")) {
            insert.setString(1, scope);
            insert.setString(2, rewardId);
            insert.setLong(3, Math.max(0L, initial));
            insert.setLong(4, 0L);
            insert.setLong(5, System.currentTimeMillis());
            insert.executeUpdate();
        } catch (final SQLException exception) {
            try (final PreparedStatement check = connection.prepareStatement("SELECT 1 FROM sc_stock WHERE scope=? AND reward_id=?")) {
                check.setString(1, scope);
                check.setString(2, rewardId);
                try (final ResultSet result = check.executeQuery()) {
                    if (!result.next()) {
                        throw exception;
                    }
                }
            }
        }
    }

    /**
     * Moves a purchase from one state to the next for the buyer and purchase id that hold it,
     * auditing the step. A repeat after reaching the target state returns the stored row; a
     * different buyer or any other state throws.
     */
    private MarketEscrow transitionPurchase(
            final String scope,
            final String marketplace,
            final String listingId,
            final UUID buyerId,
            final String purchaseId,
            final MarketEscrow.State from,
            final MarketEscrow.State to,
            final String actor,
            final String action) throws Exception {
        return this.transaction(connection -> {
            final MarketEscrow current = this.marketEscrow(connection, scope, marketplace, listingId)
                    .orElseThrow(() -> new IllegalArgumentException("Market escrow does not exist"));
            if (samePurchase(current, buyerId, purchaseId) && current.state() == to) {
                return current;
            }
            if (!samePurchase(current, buyerId, purchaseId) || current.state() != from) {
                throw new IllegalStateException("Market purchase is not in the required state for this buyer operation");
            }
            final long now = System.currentTimeMillis();
            // The state, buyer and purchase id guards make a concurrent transition touch 0 rows
            // and throw.
            try (final PreparedStatement update = connection.prepareStatement(
                    "UPDATE sc_market_escrow SET state=?,updated_at=?\n"
                            + "WHERE scope=? AND marketplace=? AND listing_id=? AND state=?\n"
                            + "AND buyer_uuid=? AND purchase_id=?\n")) {
                update.setString(1, to.name());
                update.setLong(2, now);
                update.setString(3, scope);
                update.setString(4, marketplace);
                update.setString(5, listingId);
                update.setString(6, from.name());
                update.setString(7, buyerId.toString());
                update.setString(8, purchaseId);
                if (update.executeUpdate() != 1) {
                    throw new IllegalStateException("Market purchase state race was lost");
                }
            }
            this.audit(connection, scope, actor, action, marketplace + "/" + listingId,
                    "Durable marketplace state transition", from.name(), to.name(), purchaseId);
            return this.marketEscrow(connection, scope, marketplace, listingId).orElseThrow();
        });
    }

    /**
     * Reads one escrow row on the caller's connection; an empty stored buyer becomes a null
     * buyerId, and null texts become empty strings.
     */
    private Optional<MarketEscrow> marketEscrow(
            final Connection connection,
            final String scope,
            final String marketplace,
            final String listingId) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement(
                "SELECT seller_uuid,seller_name,credit_id,amount,state,buyer_uuid,purchase_id,\n"
                        + "created_at,expires_at,updated_at,payout_id FROM sc_market_escrow\n"
                        + "WHERE scope=? AND marketplace=? AND listing_id=?\n")) {
            query.setString(1, scope);
            query.setString(2, marketplace);
            query.setString(3, listingId);
            try (final ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    return Optional.empty();
                }
                final String buyer = safe(result.getString(6));
                return Optional.of(new MarketEscrow(
                        marketplace,
                        listingId,
                        UUID.fromString(result.getString(1)),
                        result.getString(2),
                        result.getString(3),
                        result.getLong(4),
                        MarketEscrow.State.valueOf(result.getString(5)),
                        buyer.isBlank() ? null : UUID.fromString(buyer),
                        safe(result.getString(7)),
                        result.getLong(8),
                        result.getLong(9),
                        result.getLong(10),
                        safe(result.getString(11))));
            }
        }
    }

    /**
     * False whenever the escrow has no buyer, since buyerId comes from validated input and is
     * never null here.
     */
    private static boolean samePurchase(
            final MarketEscrow escrow, final UUID buyerId, final String purchaseId) {
        return buyerId.equals(escrow.buyerId()) && purchaseId.equals(escrow.purchaseId());
    }

    /**
     * Checks keys, credit id and amount for a new listing. Credit ids are "namespace:path" in
     * lowercase, e.g. "coins:gold" passes and "Coins:gold" or "gold" fails; the amount must be
     * above 0.
     */
    private static void validateMarketInput(
            final String marketplace, final String listingId,
            final String creditId, final long amount) {
        validateMarketKey(marketplace, "marketplace");
        validateMarketKey(listingId, "listing");
        if (creditId == null || !creditId.matches("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,95}")) {
            throw new IllegalArgumentException("Invalid market credit ID");
        }
        if (amount <= 0L) {
            throw new IllegalArgumentException("Market credit amount must be positive");
        }
    }

    /**
     * Checks keys, a non-null buyer, and a purchase id of 1 to 120 characters from letters, digits
     * and _ . : / -.
     */
    private static void validatePurchaseInput(
            final String marketplace, final String listingId,
            final UUID buyerId, final String purchaseId) {
        validateMarketKey(marketplace, "marketplace");
        validateMarketKey(listingId, "listing");
        if (buyerId == null) {
            throw new IllegalArgumentException("Market buyer is required");
        }
        if (purchaseId == null || !purchaseId.matches("[A-Za-z0-9_.:/-]{1,120}")) {
            throw new IllegalArgumentException("Invalid market purchase ID");
        }
    }

    /**
     * Marketplace and listing ids are 1 to 96 characters of lowercase letters, digits, _ . and -:
     * "main-market" passes, "Main" fails.
     */
    private static void validateMarketKey(final String value, final String label) {
        if (value == null || !value.matches("[a-z0-9_.-]{1,96}")) {
            throw new IllegalArgumentException("Invalid market " + label + " ID");
        }
    }

    /**
     * Sets state and failure text without checking the current state; callers do that check first.
     */
    private void updateOpeningState(final Connection connection, final String scope, final UUID openingId, final OpeningState state, final String error) throws SQLException {
        try (final PreparedStatement update = connection.prepareStatement("UPDATE sc_openings SET state=?,failure=?,updated_at=? WHERE scope=? AND opening_id=?\n")) {
            update.setString(1, state.name());
            update.setString(2, safe(error));
            update.setLong(3, System.currentTimeMillis());
            update.setString(4, scope);
            update.setString(5, openingId.toString());
            update.executeUpdate();
        }
    }

    /**
     * Inserts one ledger row under a fresh entry id. Inside a transaction, income entries are also
     * queued as receipts together with the balance read after the change, for the observer to
     * receive after commit.
     */
    private void appendLedger(final Connection connection, final String scope, final UUID playerId, final String creditId, final String entryType, final long availableDelta, final long reservedDelta, final String actor, final String reason, final String openingId, final String idempotencyKey) throws SQLException {
        final String entryId = UUID.randomUUID().toString();
        try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_credit_ledger(entry_id,scope,idempotency_key,player_uuid,credit_id,entry_type,\ndelta_available,delta_reserved,actor,reason,opening_id,created_at) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)\n")) {
            insert.setString(1, entryId);
            insert.setString(2, scope);
            insert.setString(3, idempotencyKey);
            insert.setString(4, playerId.toString());
            insert.setString(5, creditId);
            insert.setString(6, entryType);
            insert.setLong(7, availableDelta);
            insert.setLong(8, reservedDelta);
            insert.setString(9, safe(actor));
            insert.setString(10, safe(reason));
            insert.setString(11, safe(openingId));
            insert.setLong(12, System.currentTimeMillis());
            insert.executeUpdate();
        }
        // Null means no transaction on this thread, so no receipt is queued.
        final List<CreditGrantReceipt> receipts = this.creditReceipts.get();
        if (receipts != null && CreditGrantReceipt.isIncome(entryType, availableDelta, reservedDelta)) {
            receipts.add(new CreditGrantReceipt(
                    entryId, scope, playerId, creditId, availableDelta,
                    this.available(connection, scope, playerId, creditId), entryType));
        }
    }

    /**
     * Connection-level audit insert, committed or rolled back with the surrounding transaction.
     */
    private void audit(final Connection connection, final String scope, final String actor, final String action, final String target, final String reason, final String before, final String after, final String correlationId) throws SQLException {
        try (final PreparedStatement insert = connection.prepareStatement("INSERT INTO sc_audit(audit_id,scope,actor,action,target,reason,before_value,after_value,\ncorrelation_id,created_at) VALUES(?,?,?,?,?,?,?,?,?,?)\n")) {
            insert.setString(1, UUID.randomUUID().toString());
            insert.setString(2, scope);
            insert.setString(3, safe(actor));
            insert.setString(4, safe(action));
            insert.setString(5, safe(target));
            insert.setString(6, safe(reason));
            insert.setString(7, safe(before));
            insert.setString(8, safe(after));
            insert.setString(9, safe(correlationId));
            insert.setLong(10, System.currentTimeMillis());
            insert.executeUpdate();
        }
    }

    /**
     * True when a ledger row with this key exists in the scope.
     */
    private boolean hasLedger(final Connection connection, final String scope, final String idempotencyKey) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement("SELECT 1 FROM sc_credit_ledger WHERE scope=? AND idempotency_key=?\n")) {
            query.setString(1, scope);
            query.setString(2, idempotencyKey);
            try (final ResultSet result = query.executeQuery()) {
                return result.next();
            }
        }
    }

    /**
     * An absent counter reads as 0.
     */
    private int pity(final Connection connection, final String scope, final UUID playerId, final String group) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement("SELECT counter FROM sc_pity WHERE scope=? AND player_uuid=? AND pity_group=?\n")) {
            query.setString(1, scope);
            query.setString(2, playerId.toString());
            query.setString(3, group);
            try (final ResultSet result = query.executeQuery()) {
                return result.next() ? result.getInt(1) : 0;
            }
        }
    }

    /**
     * An absent stock row reads as -1.
     */
    private long stock(final Connection connection, final String scope, final String rewardId) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement("SELECT remaining FROM sc_stock WHERE scope=? AND reward_id=?\n")) {
            query.setString(1, scope);
            query.setString(2, rewardId);
            try (final ResultSet result = query.executeQuery()) {
                return result.next() ? result.getLong(1) : -1L;
            }
        }
    }

    /**
     * Finds the account recorded under a ledger key and returns its current available balance, or
     * null when the key is unused; the account may differ from the caller's arguments.
     */
    private Long ledgerResult(final Connection connection, final String scope, final String idempotencyKey) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement("SELECT l.player_uuid,l.credit_id FROM sc_credit_ledger l WHERE l.scope=? AND l.idempotency_key=?\n")) {
            query.setString(1, scope);
            query.setString(2, idempotencyKey);
            try (final ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    return null;
                }
                return this.available(connection, scope, UUID.fromString(result.getString(1)), result.getString(2));
            }
        }
    }

    /**
     * An absent account reads as 0.
     */
    private long available(final Connection connection, final String scope, final UUID playerId, final String creditId) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement("SELECT available FROM sc_credit_accounts WHERE scope=? AND player_uuid=? AND credit_id=?\n")) {
            query.setString(1, scope);
            query.setString(2, playerId.toString());
            query.setString(3, creditId);
            try (final ResultSet result = query.executeQuery()) {
                return result.next() ? result.getLong(1) : 0L;
            }
        }
    }

    /**
     * Returns the per-account charges of an opening, ordered by credit id. Openings with no charge
     * rows but a positive cost fall back to charging the whole cost to the opening's primary
     * credit: cost 5 on account A gives {A=5}. A cost of 0 gives an empty map.
     */
    private Map<String, Long> openingCharges(final Connection connection, final String scope, final OpeningRecord opening) throws SQLException {
        final Map<String, Long> charges = new LinkedHashMap<String, Long>();
        try (final PreparedStatement query = connection.prepareStatement("SELECT credit_id,amount FROM sc_opening_charges\nWHERE scope=? AND opening_id=? ORDER BY credit_id\n")) {
            query.setString(1, scope);
            query.setString(2, opening.id().toString());
            try (final ResultSet result = query.executeQuery()) {
                while (result.next()) {
                    charges.put(result.getString(1), result.getLong(2));
                }
            }
        }
        if (charges.isEmpty() && opening.cost() > 0L) {
            charges.put(opening.creditId(), opening.cost());
        }
        return charges;
    }

    /**
     * Looks up an opening by its idempotency key within the scope.
     */
    private Optional<OpeningRecord> opening(final Connection connection, final String scope, final String idempotencyKey) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement("SELECT opening_id,player_uuid,crate_id,crate_revision,credit_id,quantity,cost,state,seed,result_json,created_at,updated_at,failure\nFROM sc_openings WHERE scope=? AND idempotency_key=?\n")) {
            query.setString(1, scope);
            query.setString(2, idempotencyKey);
            try (final ResultSet result = query.executeQuery()) {
                return result.next() ? Optional.of(readOpening(result)) : Optional.empty();
            }
        }
    }

    /**
     * Looks up an opening by id within the scope.
     */
    private Optional<OpeningRecord> openingById(final Connection connection, final String scope, final UUID openingId) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement("SELECT opening_id,player_uuid,crate_id,crate_revision,credit_id,quantity,cost,state,seed,result_json,created_at,updated_at,failure\nFROM sc_openings WHERE scope=? AND opening_id=?\n")) {
            query.setString(1, scope);
            query.setString(2, openingId.toString());
            try (final ResultSet result = query.executeQuery()) {
                return result.next() ? Optional.of(readOpening(result)) : Optional.empty();
            }
        }
    }

    /**
     * Looks up an opening's draft within the scope.
     */
    private Optional<DraftRecord> draft(final Connection connection, final String scope, final UUID openingId) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement("SELECT opening_id,player_uuid,crate_id,candidates_json,initial_stock_json,expires_at,chosen_index,rerolls_used\nFROM sc_reward_drafts WHERE scope=? AND opening_id=?\n")) {
            query.setString(1, scope);
            query.setString(2, openingId.toString());
            try (final ResultSet result = query.executeQuery()) {
                return result.next() ? Optional.of(readDraft(result)) : Optional.empty();
            }
        }
    }

    /**
     * Looks up an opening's stored proof within the scope.
     */
    private Optional<OpeningReceipt> openingReceipt(final Connection connection, final String scope, final UUID openingId) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement("SELECT opening_id,canonical_hash,signature,algorithm,created_at\nFROM sc_opening_proofs WHERE scope=? AND opening_id=?\n")) {
            query.setString(1, scope);
            query.setString(2, openingId.toString());
            try (final ResultSet result = query.executeQuery()) {
                return result.next()
                        ? Optional.of(new OpeningReceipt(UUID.fromString(result.getString(1)), result.getString(2), result.getString(3), result.getString(4), result.getLong(5)))
                        : Optional.empty();
            }
        }
    }

    /**
     * Finds the claim for one opening component, reading the owner from the row.
     */
    private Optional<ClaimRecord> claimByComponent(final Connection connection, final String scope, final UUID openingId, final String componentKey) throws SQLException {
        try (final PreparedStatement query = connection.prepareStatement("SELECT claim_id,player_uuid,opening_id,component_key,title,reward_type,payload_json,state,attempts,created_at,\nexpires_at,support_code,last_error FROM sc_claims WHERE scope=? AND opening_id=? AND component_key=?\n")) {
            query.setString(1, scope);
            query.setString(2, openingId.toString());
            query.setString(3, componentKey);
            try (final ResultSet result = query.executeQuery()) {
                return result.next() ? Optional.of(readClaimWithPlayer(result)) : Optional.empty();
            }
        }
    }

    /**
     * Column positions must match the SELECT lists used by opening, openingById and
     * recoverableOpenings.
     */
    private static OpeningRecord readOpening(final ResultSet result) throws SQLException {
        return new OpeningRecord(UUID.fromString(result.getString(1)), UUID.fromString(result.getString(2)), result.getString(3), result.getString(4), result.getString(5), result.getInt(6), result.getLong(7), OpeningState.valueOf(result.getString(8)), result.getLong(9), result.getString(10), result.getLong(11), result.getLong(12), result.getString(13));
    }

    /**
     * Column positions follow the draft and pendingDraft queries; JSON that parses to null becomes
     * an empty list or map.
     */
    private static DraftRecord readDraft(final ResultSet result) throws SQLException {
        final RollPlan[] plans = STORAGE_JSON.fromJson(result.getString(4), RollPlan[].class);
        final Map<String, Long> stock = STORAGE_JSON.fromJson(result.getString(5), new TypeToken<LinkedHashMap<String, Long>>() {
        }.getType());
        return new DraftRecord(UUID.fromString(result.getString(1)), UUID.fromString(result.getString(2)), result.getString(3), plans == null ? List.of() : List.of(plans), stock == null ? Map.of() : stock, result.getLong(6), result.getInt(7), result.getInt(8));
    }

    /**
     * The claim queries using this reader do not select player_uuid, so the owner is passed in and
     * every column shifts down by one.
     */
    private static ClaimRecord readClaim(final ResultSet result, final UUID playerId) throws SQLException {
        return new ClaimRecord(UUID.fromString(result.getString(1)), playerId, UUID.fromString(result.getString(2)), result.getString(3), result.getString(4), RewardType.valueOf(result.getString(5)), result.getString(6), ClaimState.valueOf(result.getString(7)), result.getInt(8), result.getLong(9), result.getLong(10), result.getString(11), result.getString(12));
    }

    /**
     * For queries that select player_uuid as the second column.
     */
    private static ClaimRecord readClaimWithPlayer(final ResultSet result) throws SQLException {
        return new ClaimRecord(UUID.fromString(result.getString(1)), UUID.fromString(result.getString(2)), UUID.fromString(result.getString(3)), result.getString(4), result.getString(5), RewardType.valueOf(result.getString(6)), result.getString(7), ClaimState.valueOf(result.getString(8)), result.getInt(9), result.getLong(10), result.getLong(11), result.getString(12), result.getString(13));
    }

    /**
     * Runs work on one pooled connection with autocommit off and commits, or rolls back on any
     * exception, then restores the connection's autocommit setting. A fresh receipt list is
     * installed for the thread and the previous one put back afterwards, so a nested call keeps
     * the outer list intact.
     */
    private <T> T transaction(final SqlWork<T> work) throws Exception {
        this.operations.incrementAndGet();
        final List<CreditGrantReceipt> previous = this.creditReceipts.get();
        final List<CreditGrantReceipt> pending = new ArrayList<>();
        this.creditReceipts.set(pending);
        final T value;
        try (final Connection connection = this.dataSource.getConnection()) {
            // The pool may reuse this connection, so the original autocommit value is restored in
            // every case.
            final boolean automatic = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                value = work.run(connection);
                connection.commit();
            } catch (final Exception exception) {
                // On rollback the exception propagates before the observer loop, so receipts from
                // the failed work are discarded.
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(automatic);
            }
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        } finally {
            // Without an outer transaction the thread-local is removed rather than left holding an
            // empty list.
            if (previous == null) {
                this.creditReceipts.remove();
            } else {
                this.creditReceipts.set(previous);
            }
        }
        // Observers only hear about credit income once the transaction has committed.
        for (final CreditGrantReceipt receipt : pending) {
            // An observer exception is ignored per receipt, so the rest are still delivered and
            // the committed result is still returned.
            try {
                this.creditObserver.accept(receipt);
            } catch (final RuntimeException ignored) {
            }
        }
        return value;
    }

    /**
     * Runs one statement in autocommit mode on its own connection, counting the call and any
     * failure.
     */
    private void execute(final String sql, final SqlBinder binder) throws Exception {
        this.operations.incrementAndGet();
        try (final Connection connection = this.dataSource.getConnection(); final PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            statement.executeUpdate();
        } catch (final Exception exception) {
            this.failures.incrementAndGet();
            throw exception;
        }
    }

    /**
     * Turns null into an empty string, since every text column is declared NOT NULL.
     */
    private static String safe(final String value) {
        return (value == null) ? "" : value;
    }

    /**
     * A unit of work run by transaction on its connection; its return value becomes the
     * transaction's result.
     */
    @FunctionalInterface
    private interface SqlWork<T> {
        T run(final Connection connection) throws Exception;
    }

    /**
     * Fills the parameters of the statement prepared by execute.
     */
    @FunctionalInterface
    private interface SqlBinder {
        void bind(final PreparedStatement statement) throws Exception;
    }

    /**
     * Thrown when an account lacks the credits needed; the whole transaction rolls back. For a
     * multi-account reservation, creditId holds the account list joined with " + ".
     */
    public static final class InsufficientCreditsException extends Exception {
        private final String creditId;
        private final long required;

        public InsufficientCreditsException(final String creditId, final long required) {
            super("Insufficient virtual credits: " + creditId + " requires " + required);
            this.creditId = creditId;
            this.required = required;
        }

        public String creditId() {
            return this.creditId;
        }

        public long required() {
            return this.required;
        }
    }

    /**
     * Thrown when limited stock runs out between the seeding read and the decrement; the roll
     * rolls back.
     */
    public static final class StockExhaustedException extends Exception {
        private final String rewardId;

        public StockExhaustedException(final String rewardId) {
            super("Global reward stock was exhausted concurrently: " + rewardId);
            this.rewardId = rewardId;
        }

        public String rewardId() {
            return this.rewardId;
        }
    }

    /**
     * Thrown when a player already holds an unexpired opening lease, with the insert failure as
     * cause.
     */
    public static final class ConcurrentOpeningException extends Exception {
        private final UUID playerId;

        public ConcurrentOpeningException(final UUID playerId, final SQLException cause) {
            super("A network-wide opening is already active for " + playerId, cause);
            this.playerId = playerId;
        }

        public UUID playerId() {
            return this.playerId;
        }
    }
}
