/*
 * Keeps notary contracts as a newline-delimited JSON log that is replayed into memory at
 * construction and extended one record at a time. apply(r, false) only validates, and apply(r,
 * true) validates and mutates, so replay and new appends obey the same transition rules. A
 * contract goes from OFFER to ACTIVE once every member accepts, then to COMPLETE when evidence
 * reaches its target, or to CANCELLED. After that, PAY and REPAIR_PAY records mark payouts and
 * repair deliveries until the contract is settled. Each read and append holds an exclusive file
 * lock.
 */
package br.com.dalnoren.server.sun;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Size-capped, append-only notary journal with whole-record atomicity. */
public final class SunNotaryJournal {
    private static final Gson JSON = new Gson();
    /**
     * 128 MiB cap, checked at load and before every append. It also fits in an int for the load
     * buffer.
     */
    private static final long MAX_BYTES = 128L * 1_048_576L;
    private final Path file;

    /**
     * Built from a REPAIR_DEPOSIT record: people[0] becomes tool, text becomes item, n becomes
     * count, value becomes damage and time becomes unit.
     */
    public record Repair(String tool, String item, int count, int damage, int unit, boolean delivered) {
    }

    /**
     * Field meaning depends on op. For CREATE, actor is the owner, text the service, people the
     * members with the owner first, n the evidence target, value the reward and time the deadline.
     */
    public record Record(
            String op,
            String id,
            String actor,
            String text,
            List<String> people,
            int n,
            int value,
            long time) {
    }

    public static final class Contract {
        public final String id;
        public final String owner;
        public final String service;
        public final List<String> people;
        public final int target;
        public final int reward;
        public final long deadline;
        /**
         * The owner counts as accepted from creation, so only the other members must send ACCEPT.
         */
        public final Set<String> accepted = new LinkedHashSet<>();
        public final Set<String> evidence = new LinkedHashSet<>();
        public final Set<String> paid = new LinkedHashSet<>();
        public final Map<String, Repair> repairs = new LinkedHashMap<>();
        public String status = "OFFER";
        public boolean repairEnabled;
        public boolean breached;

        Contract(Record r) {
            this.id = r.id;
            this.owner = r.actor;
            this.service = r.text;
            this.people = List.copyOf(r.people);
            this.target = r.n;
            this.reward = r.value;
            this.deadline = r.time;
            accepted.add(owner);
        }

        public boolean includes(UUID who) {
            return people.contains(who.toString());
        }

        /**
         * People[0] is the owner, so a COMPLETE contract pays the owner and non-members 0. For
         * example, reward 10 with 4 people gives 3 workers and 10/3 = 3 remainder 1. So people[1]
         * gets 4, the others 3, for a total of 10. A CANCELLED contract refunds the whole reward
         * to the owner only.
         */
        public int payout(String who) {
            if (status.equals("COMPLETE")) {
                int index = people.indexOf(who) - 1;
                if (index < 0) {
                    return 0;
                }
                int workers = people.size() - 1;
                return reward / workers + (index < reward % workers ? 1 : 0);
            }
            return status.equals("CANCELLED") && owner.equals(who) ? reward : 0;
        }

        /**
         * True only in a terminal status with every positive payout recorded in paid and every
         * repair delivered.
         */
        public boolean settled() {
            return (status.equals("COMPLETE") || status.equals("CANCELLED"))
                    && people.stream().allMatch(p -> payout(p) == 0 || paid.contains(p))
                    && repairs.values().stream().allMatch(Repair::delivered);
        }
    }

    private final Map<String, Contract> contracts = new LinkedHashMap<>();
    /**
     * Bytes committed so far. append compares it with the file size to detect outside changes.
     */
    private long length;
    /**
     * Set when an append hits an I/O error. Further appends are refused because the file's tail is
     * then uncertain.
     */
    private boolean poisoned;

    public SunNotaryJournal(Path file) throws IOException {
        this.file = file.toAbsolutePath().normalize();
        Files.createDirectories(this.file.getParent());
        try (FileChannel c = FileChannel.open(this.file, StandardOpenOption.CREATE, StandardOpenOption.READ,
                StandardOpenOption.WRITE); FileLock ignored = lock(c)) {
            long size = c.size();
            if (size > MAX_BYTES) throw new IOException("Sun notary journal requires archival");
            byte[] bytes = new byte[(int) size]; ByteBuffer b = ByteBuffer.wrap(bytes);
            while (b.hasRemaining()) if (c.read(b) < 0) throw new IOException("Truncated notary journal");
            // A final byte other than newline means a torn record. Loading stops here rather than
            // dropping or rewriting the tail.
            if (bytes.length > 0 && bytes[bytes.length - 1] != '\n') throw new IOException("Partial notary journal tail; refusing replay/reset");
            for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n"))
                if (!line.isBlank()) {
                    // Any rule violation in a committed line aborts the whole load as an
                    // IOException, so one bad record makes the journal unusable.
                    try { apply(JSON.fromJson(line, Record.class), true); }
                    catch (RuntimeException invalid) { throw new IOException("Invalid committed notary journal; preserve evidence", invalid); }
                }
            length = size;
        }
    }

    private static FileLock lock(FileChannel c) throws IOException {
        // tryLock returns null when another process holds the lock. OverlappingFileLockException
        // means this JVM already holds it. Both surface as "locked".
        try { FileLock l = c.tryLock(); if (l == null) throw new IOException("Notary journal locked"); return l; }
        catch (OverlappingFileLockException e) { throw new IOException("Notary journal locked", e); }
    }

    private static void require(boolean ok) { if (!ok) throw new IllegalArgumentException("Invalid notary transition"); }
    /**
     * fromString rejects malformed ids, and the round-trip comparison also rejects non-canonical
     * spellings such as uppercase hex.
     */
    private static void uuid(String id) { require(id != null && UUID.fromString(id).toString().equals(id)); }

    private void apply(Record r, boolean mutate) {
        require(r != null && r.op != null && r.id != null && r.actor != null && r.text != null
                && r.text.length() <= 240 && r.people != null && r.people.size() <= 4 && r.time >= 0);
        uuid(r.id); uuid(r.actor);
        Contract c = contracts.get(r.id);
        if (r.op.equals("CREATE")) {
            // Reward must be at least the worker count, so each worker gets at least 1. For
            // example, 4 people means 3 workers and a reward from 3 to 64.
            require(c == null && contracts.size() < 50_000 && Set.of("undead", "sculk").contains(r.text)
                    && r.people.size() >= 2 && r.people.size() <= 4 && new HashSet<>(r.people).size() == r.people.size()
                    && r.people.getFirst().equals(r.actor) && r.n >= 1 && r.n <= 16
                    && r.value >= r.people.size() - 1 && r.value <= 64);
            for (String p : r.people) uuid(p);
            // An owner may hold at most one unsettled contract at a time.
            require(contracts.values().stream().noneMatch(x -> x.owner.equals(r.actor) && !x.settled()));
            // CREATE ends here and never reaches the switch below.
            if (mutate) contracts.put(r.id, new Contract(r)); return;
        }
        // Every other op needs an existing contract and an actor who is one of its people.
        require(c != null && c.people.contains(r.actor));
        switch (r.op) {
            case "ACCEPT" -> { require(c.status.equals("OFFER") && !c.accepted.contains(r.actor) && r.time <= c.deadline);
                // The deadline is only enforced on ACCEPT. The last missing acceptance makes the
                // contract ACTIVE.
                if (mutate) { c.accepted.add(r.actor); if (c.accepted.size() == c.people.size()) c.status = "ACTIVE"; } }
            case "BREACH" -> { require(c.status.equals("ACTIVE") && !c.breached && !r.text.isBlank());
                if (mutate) c.breached = true; }
            // Any member may cancel an OFFER, but an ACTIVE contract only by its owner after a
            // breach.
            case "CANCEL" -> { require(c.status.equals("OFFER") || (c.status.equals("ACTIVE") && c.breached && r.actor.equals(c.owner)));
                if (mutate) c.status = "CANCELLED"; }
            // Only non-owners file evidence, each string once, and the target-th distinct entry
            // completes the contract.
            case "SERVICE" -> { require(c.status.equals("ACTIVE") && !c.breached && !r.actor.equals(c.owner) && !r.text.isBlank()
                    && r.text.matches("[a-zA-Z0-9_:/.,-]{1,220}") && !c.evidence.contains(r.text) && c.evidence.size() < c.target);
                if (mutate) { c.evidence.add(r.text); if (c.evidence.size() == c.target) c.status = "COMPLETE"; } }
            case "REPAIR_ENABLE" -> { require(c.status.equals("ACTIVE") && r.actor.equals(c.owner) && !c.repairEnabled);
                if (mutate) c.repairEnabled = true; }
            // One deposit per actor. people must hold exactly one UUID, the tool, and time carries
            // the unit (1 to 100000).
            case "REPAIR_DEPOSIT" -> { require(c.status.equals("ACTIVE") && c.repairEnabled && !c.repairs.containsKey(r.actor)
                    && r.people.size() == 1 && r.text.matches("minecraft:[a-z_]{1,80}") && r.n >= 1 && r.n <= 3
                    && r.value >= 1 && r.value <= 100_000 && r.time >= 1 && r.time <= 100_000);
                uuid(r.people.getFirst());
                if (mutate) c.repairs.put(r.actor, new Repair(r.people.getFirst(), r.text, r.n, r.value, (int) r.time, false)); }
            case "PAY" -> { require((c.status.equals("COMPLETE") || c.status.equals("CANCELLED")) && c.payout(r.actor) > 0 && !c.paid.contains(r.actor));
                if (mutate) c.paid.add(r.actor); }
            case "REPAIR_PAY" -> { Repair repair = c.repairs.get(r.actor);
                require((c.status.equals("COMPLETE") || c.status.equals("CANCELLED")) && repair != null && !repair.delivered);
                // Repair is an immutable record, so delivery replaces the entry with a copy
                // flagged true.
                if (mutate) c.repairs.put(r.actor, new Repair(repair.tool, repair.item, repair.count, repair.damage, repair.unit, true)); }
            default -> throw new IllegalArgumentException("Unknown notary operation");
        }
    }

    /**
     * Order matters: validate, check size, write and force under the lock, then advance length and
     * mutate memory. A failed write poisons the instance and leaves memory unchanged. synchronized
     * keeps appends and reads from interleaving.
     */
    public synchronized void append(Record r) throws IOException {
        if (poisoned) throw new IOException("Notary journal unavailable after I/O failure");
        apply(r, false);
        byte[] bytes = (JSON.toJson(r) + "\n").getBytes(StandardCharsets.UTF_8);
        if (length + bytes.length > MAX_BYTES) throw new IOException("Notary journal requires archival");
        try (FileChannel c = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
                FileLock ignored = lock(c)) {
            if (c.size() != length) throw new IOException("Notary journal modified externally");
            c.position(length);
            ByteBuffer b = ByteBuffer.wrap(bytes);
            while (b.hasRemaining()) c.write(b);
            // Contents and metadata reach the device before the in-memory state reflects the
            // record.
            c.force(true);
        } catch (IOException fail) { poisoned = true; throw fail; }
        length += bytes.length;
        apply(r, true);
    }

    public synchronized Contract contract(String id) { return contracts.get(id); }
    /**
     * Lists only unsettled contracts that include the player.
     */
    public synchronized List<Contract> forPlayer(UUID who) { return contracts.values().stream().filter(c -> c.includes(who) && !c.settled()).toList(); }
    public synchronized List<Contract> all() { return List.copyOf(contracts.values()); }

    /**
     * Leaves people empty and n and value at 0. That suits ops that check only id, actor, text and
     * time, but not CREATE or REPAIR_DEPOSIT.
     */
    public static Record event(String op, Contract c, UUID actor, String text, long time) {
        return new Record(op, c.id, actor.toString(), text, List.of(), 0, 0, time);
    }
}
