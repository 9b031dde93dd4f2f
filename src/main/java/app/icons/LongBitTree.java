/*
 * Holds a long field (bits) and an Object field (target) whose meaning depends on how the object
 * is used. As a bitset, bits holds indexes 0–63 and target chains to the next LongBitTree for
 * index 64 onward, and every operation recurses with idx - 64. For getOrCompute, bits acts as a
 * generation and target caches the computed value. As a Callback, target is an AppController and
 * bits is the update generation that must still be current for a result to be reported.
 */
package app.icons;

import app.actions.AppController;
import app.actions.ErrorEvent;
import app.actions.StateResetConsumer;
import app.failure.Callback;

/** Depending on how it is built: a bitset that grows by chaining 64-bit words, a
    lazily computed value guarded by a generation counter, or a callback that
    reports an update's outcome only while its generation is still current. */
public final class LongBitTree implements Callback {
    public long bits;
    public Object target;
    public final int mode;

    /**
     * The first argument is stored in target and the second in bits, the reverse of their names.
     */
    public LongBitTree(Object bits, long target, int result) {
        mode = result;
        this.target = bits;
        this.bits = target;
    }

    /**
     * Builds a bitset word with no overflow chain; bits is zero for any height.
     */
    public LongBitTree(int height) {
        mode =  height;
        switch (height) {
            case 3: {
                break;
            }
            default:
                this.bits = 0L;
        }
    }


    /**
     * An index past the end of the existing chain does nothing; no overflow word is created.
     */
    public void clearBit(int idx) {
        if (idx >= 64) {
            LongBitTree x = (LongBitTree) target;
            if (x != null) x.clearBit(idx - 64);
        } else bits &= ~(1L << idx);
    }

    /**
     * Counts set bits strictly below idx. For example, bits 0b1011 with idx 3 gives
     * bitCount(0b011) = 2. For idx of 64 or more, the whole word is counted, plus the chained
     * count if a chain exists.
     */
    public int countBelow(int idx) {
        LongBitTree rows = (LongBitTree) target;
        if (rows == null)
            return idx >= 64 ? Long.bitCount(bits) : Long.bitCount(bits & (1L << idx) - 1);
        if (idx < 64) return Long.bitCount(bits & (1L << idx) - 1);
        int below = rows.countBelow(idx - 64);
        return below + Long.bitCount(bits);
    }

    /**
     * Adds a mode 1 word lazily, only when the chain is first needed.
     */
    public void ensureOverflow() {
        LongBitTree x = (LongBitTree) target;
        if (x == null) target = new LongBitTree(1);
    }

    /**
     * Reading past the chain creates empty overflow words, so a read can grow the chain.
     */
    public boolean getBit(int idx) {
        if (idx >= 64) {
            ensureOverflow();
            return ((LongBitTree) target).getBit(idx - 64);
        } else return (bits & 1L << idx) != 0;
    }

    /** Returns the cached value, computing it at most twice if the generation
        changes while computing; null if it changed both times. */
    public Object getOrCompute(SharedProfileSupplier sharedProfileSupplier) {
        // Computes at most twice; the supplier runs outside the lock, so it may run at the same
        // time on several threads.
        int k = 0;
        while (k < 2) {
            long bits;
            synchronized (this) {
                Object x = this.target;
                if (x != null) return x;
                bits = this.bits;
            }
            Object r = sharedProfileSupplier.get();
            synchronized (this) {
                // The generation changed while computing, so the result is dropped and the loop
                // tries again.
                if (bits != this.bits) {
                    k++;
                    continue;
                }
                // Another thread may have stored a value first; that first value wins and is
                // returned.
                if (this.target == null) this.target = r;
                return this.target;
            }
        }
        return null;
    }

    public void insertBit(int idx, boolean bit) {
        if (idx >= 64) {
            ensureOverflow();
            ((LongBitTree) target).insertBit(idx - 64, bit);
        } else {
            // Bits at and above idx move up by one; the bit pushed out of 63 moves to the overflow word.
            boolean msb = (bits & Long.MIN_VALUE) != 0;
            // For example, idx 2 with bits 0b1011: lower is 0b11, the upper part 0b1000 shifts to
            // 0b10000, the word becomes 0b10011, and setting the new bit gives 0b10111.
            long lower = bits & (1L << idx) - 1;
            bits = (bits & ~((1L << idx) - 1)) << 1 | lower;
            if (bit) setBit(idx);
            else clearBit(idx);
            // Once a chain exists, every insert shifts it by one, even when msb is 0, so higher
            // indexes stay in line.
            if (msb || (LongBitTree) target != null) {
                ensureOverflow();
                ((LongBitTree) target).insertBit(0, msb);
            }
        }
    }

    public boolean removeBit(int idx) {
        if (idx >= 64) {
            ensureOverflow();
            return ((LongBitTree) target).removeBit(idx - 64);
        } else {
            // Bits above idx move down by one; bit 0 of the overflow word moves into bit 63.
            long bit = 1L << idx;
            // For example, idx 1 with bits 0b1101: old is false, the upper part 0b1100 rotates to
            // 0b110, and the word becomes 0b111. Bit 63 receives 0 because bit idx was cleared
            // before the rotate.
            boolean old = (bits & bit) != 0;
            bits &= ~bit;
            long mask = bit - 1;
            bits = bits & mask | Long.rotateRight(bits & ~mask, 1);
            LongBitTree x = (LongBitTree) target;
            if (x != null) {
                // The overflow word's lowest bit fills bit 63 before the overflow word shifts
                // down.
                if (x.getBit(0)) setBit(63);
                ((LongBitTree) target).removeBit(0);
            }
            return old;
        }
    }

    /**
     * Zeroes every word in the chain but keeps the words.
     */
    public void clear() {
        bits = 0;
        LongBitTree x = (LongBitTree) target;
        if (x != null) x.clear();
    }

    public void setBit(int idx) {
        if (idx >= 64) {
            ensureOverflow();
            ((LongBitTree) target).setBit(idx - 64);
        } else bits |= 1L << idx;
    }

    /**
     * A failure is reported only if the controller is not closed and its update generation still
     * equals the generation stored in bits.
     */
    @Override
    public void onFailure(Throwable cause) {
        AppController app = (AppController) target;
        if (app.closed) return;
        long g = app.updateGeneration;
        if (bits != g) return;
        String msg = AppController.messageOf(cause);
        app.postToMain(new ErrorEvent(0, app, msg));
    }

    @Override
    public String toString() {
        // Only mode 1 words print bits; the chained higher word prints first, then "xx", then this
        // word.
        switch (mode) {
            case 1: {
                LongBitTree parent = (LongBitTree) target;
                if (parent == null) {
                    return Long.toBinaryString(bits);
                } else {
                    return parent.toString() + "xx" + Long.toBinaryString(bits);
                }
            }
            default:
                return super.toString();
        }
    }

    /**
     * Reports success under the same closed and generation checks as onFailure.
     */
    @Override
    public void onSuccess(Object state) {
        AppController app = (AppController) target;
        if (app.closed) return;
        long generation = app.updateGeneration;
        if (bits != generation) return;
        app.postToMain(new StateResetConsumer(16));
    }
}
