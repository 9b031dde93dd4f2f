/*
 * A growable bit set made of linked 64-bit nodes: each node holds offsets 0–63 in bits and passes
 * any higher offset to next, minus 64. The same class is also used as a lazy value holder, where
 * getOrCompute stores the computed object in next and uses bits as a version. It also serves as a
 * Callback, where next is a MainViewModel and bits is the update generation compared before
 * posting work. The constructor chosen decides the role. Chain nodes created by ensureChild use
 * kind 1, which is also the kind toString prints as a chain.
 */
package app.account;

import app.callbacks.MainViewModel;
import app.callbacks.ShowMessageTask;
import app.actions.StateResetConsumer;
import callbacks.Callback;

// 位集链表节点（每节点 64 位，超出部分交给下一节点），也兼作回调与惰性值容器
public final class BitSetNode implements Callback {

    public final int kind;

    // 位掩码序列
    public long bits;

    // 下一节点或关联对象
    public Object next;

    // 带关联对象的构造
    public BitSetNode(Object next, long bits, int kind) {
        this.kind = kind;
        this.next = next;
        this.bits = bits;
    }

    public BitSetNode(int kind) {
        this.kind = kind;
        if (kind != 3) {
            bits = 0L;
        }
    }

    // 清除
    public void clear() {
        // Recurses down the whole chain, zeroing every node but leaving the nodes linked, so the
        // chain keeps its length.
        bits = 0;
        if((BitSetNode)next != null) {
            ((BitSetNode)next).clear();
        }
    }

    // 检查子模块
    public void ensureChild() {
        // Appends a kind 1 node only when none exists, so repeated calls reuse the same chain.
        if((BitSetNode) this.next == null) {
            this.next = new BitSetNode(1);
        }
    }

    // 检查指定位
    public boolean isSet(int i) {
        // A read above 63 still grows the chain with empty nodes, because it calls ensureChild.
        // For example, isSet(70) creates a second node if needed and tests its bit 6.
        if (i >= Long.SIZE) {
            ensureChild();
            return ((BitSetNode)next).isSet(i - Long.SIZE);
        }
        return (bits & (1L << i)) != 0;
    }

    // 区间
    public int countBefore(int i) {
        // Counts set bits strictly below offset i. In the last node, any i of 64 or more counts
        // all bits. For example, bits 0b1011 with i 2 masks to 0b11, giving 2.
        if ((BitSetNode)this.next == null) {
            if (i >= Long.SIZE)
                return Long.bitCount(bits);
            // 掩码
            return Long.bitCount(bits & ((1L << i) - 1));
        }
        // When a next node exists but i is below 64, only this node's low bits can lie before i.
        if (i < Long.SIZE)
            // 掩码
            return Long.bitCount(bits & ((1L << i) - 1));
        // bit统计
        int count = ((BitSetNode)this.next).countBefore(i - Long.SIZE);
        // For example, countBefore(70) is bitCount of this whole node plus next.countBefore(6).
        return count + Long.bitCount(bits);
    }

    // 双检：在锁外计算，提交前确认版本未变
    public Object getOrCompute(ProfileSupplier supplier) {
        // Makes at most two attempts. Each reads bits under the lock, runs the supplier outside
        // it, and stores the result only if bits is unchanged, so a concurrent change to bits
        // discards the result. An exception from the supplier propagates. After two interrupted
        // attempts the result is null.
        for (int snapshot = 0; snapshot < 2; snapshot++) {
            // 快照读取
            long seen;
            synchronized (this) {
                // Once a value is stored, callers get it without calling the supplier again.
                if (this.next != null) return this.next;
                seen = bits;
            }

            // 计算耗时，放外面
            Object computed = supplier.get();
            synchronized (this) {
                // 当前值没变则放进；反之下次重试
                if (seen == bits) {
                    // If another thread stored a value in the meantime, that value is kept and
                    // returned instead of this one.
                    if (this.next == null)  this.next = computed;
                    return this.next;
                }
            }
        }
        // 两次都被打断则放弃
        return null;
    }

    /**
     * Inserts one bit at offset and moves every bit at or above it up by one. The bit pushed out
     * of position 63 is inserted at bit 0 of the next node.
     */
    public void shiftInsert(int offset, boolean set) {
        if (offset >= Long.SIZE) {
            ensureChild();
            ((BitSetNode)next).shiftInsert(offset - Long.SIZE, set);
        } else {
            var snapshot = bits;
            // The top bit is captured first because the shift on the next line discards it.
            var last = (snapshot & Long.MIN_VALUE) != 0;
            var mask = (1L << offset) - 1;
            // For example, bits 0b1011 with offset 1 gives mask 0b1. The high part 0b1010 shifted
            // left is 0b10100, OR the low part 0b1 gives 0b10101, and then bit 1 is set or
            // cleared.
            bits = (snapshot & ~mask) << 1 | (snapshot & mask);
            if (set) setBit(offset);
            else  clearBit(offset);
            // The carry runs whenever a next node exists, even if it is 0, so the whole chain
            // shifts. A new node is added only when a set bit overflows the last node.
            if (last || next != null) {
                ensureChild();
                ((BitSetNode)next).shiftInsert(0, last);
            }
        }
    }

    // 删除指定位：更高的位整体下移一格，并从下一节点借入最低位
    public boolean shiftRemove(int offset) {
        if (offset >= Long.SIZE) {
            ensureChild();
            return ((BitSetNode)next).shiftRemove(offset - Long.SIZE);
        } else {
            // The removed bit's value is returned to the caller.
            var removed = (bits & (1L << offset)) != 0;
            // 原素作废
            bits &= ~(1L << offset);
            // 取得空位，下沉一格
            var mask = (1L << offset) - 1;
            // Because the bit at offset was just cleared, rotating the high part right wraps a 0
            // into bit 63. For example, bits 0b1101 with offset 2 becomes 0b1001 after clearing;
            // the high part 0b1000 rotates to 0b100, and OR-ing the low 0b01 gives 0b101.
            bits = (bits & mask) | Long.rotateRight(bits & ~mask, 1);
            if (next != null) {
                // Bit 63 borrows the next node's bit 0, and the next node then drops its own bit
                // 0, so the shift cascades down the chain. Emptied nodes are never unlinked.
                if (((BitSetNode)next).isSet(0)) setBit(Long.SIZE - 1);
                ((BitSetNode)next).shiftRemove(0);
            }
            return removed;
        }
    }

    // 设置
    public void setBit(int offset) {
        // Setting a high offset grows the chain as needed.
        if (offset >= Long.SIZE) {
            ensureChild();
            ((BitSetNode)next).setBit(offset - Long.SIZE);
        } else {
            bits |= (1L << offset);
        }
    }

    // 清除（0/1）
    public void clearBit(int offset) {
        // Never creates nodes: a missing node means the bits there are already clear.
        if (offset >= Long.SIZE) {
            if (((BitSetNode)next) != null)
                ((BitSetNode)next).clearBit(offset - Long.SIZE);
        } else {
            bits &= ~(1L << offset);
        }
    }

    /**
     * In its callback role, the result is ignored if the view model is closed or its generation
     * has moved past the one stored in bits. Otherwise a StateResetConsumer(16) is posted to the
     * main thread.
     */
    @Override
    public void onSuccess(Object unused) {
        var viewModel = (MainViewModel)next;
        if (viewModel.closed
                || bits != viewModel.updateGeneration) return;
        viewModel.postToMain(new StateResetConsumer(16));
    }

    @Override
    public void onFailure(Throwable t) {
        // Uses the same staleness guard as onSuccess before showing the throwable's message.
        var viewModel = (MainViewModel)next;
        if (viewModel.closed || bits != viewModel.updateGeneration) return;
        // 显示错误信息
        var message = MainViewModel.messageOrName(t);
        viewModel.postToMain(new ShowMessageTask(0, viewModel, message));
    }

    @Override
    public String toString() {
        // Kind 1 prints higher nodes first, with nodes separated by "xx" and each in binary
        // without leading zeros. For example, a first node of 0b101 with a next node of 0b1 gives
        // "1xx101".
        return switch (kind) {
            case 1-> (BitSetNode)next == null ? Long.toBinaryString(bits) : 
                ((BitSetNode)next).toString() + "xx" + Long.toBinaryString(bits);
            default -> super.toString();
        };
    }
}
