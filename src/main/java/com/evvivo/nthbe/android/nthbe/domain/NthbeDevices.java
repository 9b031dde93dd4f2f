package com.evvivo.nthbe.android.nthbe.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The devices the account is installed on, together with the account's device allowance.
 */
public final class NthbeDevices {

    /** One installation, as the account reports it. */
    public static final class Device {
        public final String name;
        public final String brand;
        /** True for the installation this client is running on. */
        public final boolean current;
        /**
         * The creation time is stored as given, with no unit or range check.
         */
        public final long created;

        public Device(String name, String brand, boolean current, long created) {
            this.name = name;
            this.brand = brand;
            this.current = current;
            this.created = created;
        }
    }

    public final List<Device> rows;
    public final int maximum;
    public final int freePerMonth;
    public final int freeLeft;
    public final int credits;
    public final int removed;
    public final long monthEnd;

    public NthbeDevices(
            List<Device> rows,
            int maximum,
            int freePerMonth,
            int freeLeft,
            int credits,
            int removed,
            long monthEnd) {
        // The list is copied and wrapped, so later changes to the caller's list do not show here;
        // a null list throws.
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
        this.maximum = maximum;
        this.freePerMonth = freePerMonth;
        this.freeLeft = freeLeft;
        this.credits = credits;
        this.removed = removed;
        this.monthEnd = monthEnd;
    }
}
