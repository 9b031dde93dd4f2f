/*
 * Java copies of the native connection capture, filled from the primitive arrays and byte arrays
 * handed to the private constructors. A Snapshot carries the capture counters and its Record
 * array. Each Record reads a fixed long[] layout plus optional trailing slots. Top and RuleHits
 * decode UTF-8 byte names into strings. Every type is immutable from outside: fields are final,
 * and arrays are cloned or maps wrapped before they are handed out.
 */
package com.evvivo.nthbekit;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Copies of the native connection capture: snapshot, records, top talkers and rule hits. */
public final class NativeCapture {
    private NativeCapture() {
    }

    /**
     * A retained-record snapshot.
     */
    public static final class Snapshot {
        public final boolean enabled;
        public final int capacity;
        public final int retained;
        public final long observed;
        public final long evicted;
        public final boolean more;

        private final Record[] records;

        /**
         * v needs at least six slots: enabled (nonzero), capacity, retained, observed, evicted and
         * more (nonzero). A shorter array throws ArrayIndexOutOfBoundsException. Capacity and
         * retained are truncated to int.
         */
        private Snapshot(long[] v, Record[] records) {
            this.enabled = v[0] != 0;
            this.capacity = (int) v[1];
            this.retained = (int) v[2];
            this.observed = v[3];
            this.evicted = v[4];
            this.more = v[5] != 0;
            this.records = records;
        }

        /**
         * The clone is shallow, so callers can reorder or null entries without touching this
         * snapshot. The Record objects themselves are shared.
         */
        public Record[] records() {
            return records.clone();
        }
    }

    /**
     * Connection-record copy, indexed by the snapshot.
     */
    public static final class Record {
        public final long id;
        public final long openedAtNanos;
        public final long closedAtNanos;
        public final long uploadBytes;
        public final long downloadBytes;
        public final long policyGeneration;
        public final int protocol;
        public final int transport;
        public final int action;
        public final int state;
        public final long ruleIndex;
        public final int status;
        public final int closeReason;
        public final int sourcePort;
        public final int destinationPort;
        public final int targetPort;
        /** -1 when the native record carries no owner uid. */
        public final int ownerUid;
        public final int kind;
        public final int reason;
        public final String domain;
        public final String outcome;

        private final byte[] source;
        private final byte[] destination;
        private final byte[] target;

        private Record(long[] v, String domain, String outcome,
                       byte[] source, byte[] destination, byte[] target) {
            // The first sixteen slots are read in this exact order through i, so any array shorter
            // than 16 throws. Inserting a field here shifts every later one.
            int i = 0;
            this.id = v[i++];
            this.openedAtNanos = v[i++];
            this.closedAtNanos = v[i++];
            this.uploadBytes = v[i++];
            this.downloadBytes = v[i++];
            this.policyGeneration = v[i++];
            this.protocol = (int) v[i++];
            this.transport = (int) v[i++];
            this.action = (int) v[i++];
            this.state = (int) v[i++];
            this.ruleIndex = v[i++];
            this.status = (int) v[i++];
            this.closeReason = (int) v[i++];
            this.sourcePort = (int) v[i++];
            this.destinationPort = (int) v[i++];
            this.targetPort = (int) v[i++];
            this.ownerUid = v.length > 16 ? (int) v[16] : -1;
            // The trailing slots are optional. A 17-slot array gives ownerUid = v[16], kind 0 and
            // reason 0, and a 16-slot array gives -1, 0 and 0.
            this.kind = v.length > 17 ? (int) v[17] : 0;
            this.reason = v.length > 18 ? (int) v[18] : 0;
            this.domain = domain;
            this.outcome = outcome;
            this.source = source;
            this.destination = destination;
            this.target = target;
        }

        /** A copy of the source address bytes. */
        public byte[] sourceAddress() {
            return source.clone();
        }

        /**
         * Each call returns a fresh copy, so changing the result never alters the record.
         */
        public byte[] destinationAddress() {
            return destination.clone();
        }

        public byte[] targetAddress() {
            return target.clone();
        }
    }

    /**
     * One copied top-talker entry.
     */
    public static final class Top {
        public final int ownerUid;
        public final String name;
        public final long connections;
        public final long uploadBytes;
        public final long downloadBytes;

        private Top(int ownerUid, byte[] owner, long connections,
                    long uploadBytes, long downloadBytes) {
            this.ownerUid = ownerUid;
            // Decoding uses UTF-8. Malformed byte sequences become replacement characters rather
            // than failing.
            this.name = new String(owner, StandardCharsets.UTF_8);
            this.connections = connections;
            this.uploadBytes = uploadBytes;
            this.downloadBytes = downloadBytes;
        }
    }

    /**
     * Per-rule hit counters of one policy generation.
     */
    public static final class RuleHits {
        public final long policyGeneration;
        public final int active;
        private final Map<String, Long> counts;

        private RuleHits(long policyGeneration, int active, byte[][] stableIds,
                         long[] counts) {
            this.policyGeneration = policyGeneration;
            this.active = active;
            Map<String, Long> snapshot = new HashMap<>();
            // Ids and counts are paired by index up to the shorter array. With 3 ids and 2 counts,
            // only the first two ids get entries. A repeated id keeps the count seen last.
            for (int index = 0; index < stableIds.length && index < counts.length; index++) {
                snapshot.put(new String(stableIds[index], StandardCharsets.UTF_8), counts[index]);
            }
            // The map is wrapped unmodifiable, which lets counts() return it without a copy.
            this.counts = Collections.unmodifiableMap(snapshot);
        }

        public Map<String, Long> counts() {
            return counts;
        }

        /** The count for one rule of the generation, 0 when unknown. */
        public long get(String ruleId) {
            Long count = counts.get(ruleId);
            return count == null ? 0 : count;
        }
    }
}
