/*
 * Supplies three orderings chosen by the order field, cast to the type each ordering expects.
 * DeviceListUpdateTask uses order 0 to sort its device list.
 */
package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.nthbe.domain.NthbeDevices;
import com.evvivo.nthbe.android.nthbe.domain.NamedRange;

import java.util.Comparator;

/**
 * Order 0 ranks DeviceSession with current first. Order 1 ranks NamedRange by bytes, descending. Any
 * other order compares byte arrays.
 */
public final class EntryComparator implements Comparator {
    public final int order;

    public EntryComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.order) {
            case 0:
                // Current device first.
                return Boolean.compare(((NthbeDevices.Device)b).current, ((NthbeDevices.Device)a).current);
            case 1:
                NamedRange first = (NamedRange)a;
                NamedRange second = (NamedRange)b;
                Object tree = NthbeNativeRuntimeBridge.productSnapshots;
                // The arguments are swapped to get descending order: for first.bytes 10 and
                // second.bytes 40 the result is Long.compare(40, 10) = 1, so 40 sorts before 10.
                return Long.compare(second.bytes, first.bytes);
            default:
                byte[] left = (byte[])a;
                byte[] right = (byte[])b;
                // Length decides first, so a 2-byte array sorts before any 3-byte array whatever
                // its content. Both lengths are non-negative, so the subtraction cannot overflow.
                if(left.length != right.length) {
                    return left.length - right.length;
                }
                for(int i = 0; i < left.length; ++i) {
                    byte value = left[i];
                    byte value2 = right[i];
                    if(value != value2) {
                        // Bytes are signed, so a byte of -128 sorts before a byte of 1. The
                        // difference always fits in an int.
                        return value - value2;
                    }
                }
                return 0;
        }
    }
}
