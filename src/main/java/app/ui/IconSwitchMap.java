/*
 * Builds a fixed table that turns each IconType constant into a small positive number, from 1
 * through 59, stored at the index given by that constant's ordinal(). Code holding an IconType can
 * then branch on a number that does not change when the enum's constants are reordered. The static
 * initializer fills the table once, when the class is first initialized. Each assignment is
 * guarded on its own, so a constant missing from the IconType loaded at runtime leaves its slot at
 * zero, and the remaining entries are still filled.
 */
package app.ui;

/**
 * Declared abstract with no abstract members, so it cannot be instantiated; it is used only
 * through its static table.
 */
public abstract class IconSwitchMap {
    /**
     * The length is taken from IconType.values() at initialization, so every ordinal of the loaded
     * enum is a valid index. Slots that no block assigns keep Java's default of 0, so 0 reads as
     * "no mapping". For example, a constant added to IconType without a block here would read 0.
     */
    public static final int[] map = new int[IconType.values().length];

    static {
        // NoSuchFieldError is thrown when the named constant does not exist in the IconType class
        // present at runtime. Catching it separately for each entry means one missing constant
        // costs only its own slot and does not abort class initialization.
        try {
            // The value is fixed regardless of EYE's position in the enum: if EYE had ordinal 4,
            // then map[4] would be 1.
            map[IconType.EYE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.SEARCH.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.PLUS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.REFRESH.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.FILTER.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.EXPORT.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.ENVELOPE.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.BOLT_HORIZONTAL.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.APPS.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.SERVER.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.BRANCH.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.MESH.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.RESET.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.CREDIT_CARD.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.ACCOUNT_CHECK.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.GLOBE.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.INFO.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.FEEDBACK.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.PRIVACY.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.SUPPORT.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.DELETE_ACCOUNT.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.SIGN_OUT.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.CHEVRON.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.DIRECT.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.CHECK.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.CLOSE.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.FLAG.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.PHONE.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // The numbers follow the order of these blocks, not IconType's ordinals. Inserting a
            // block in the middle would shift every later number by one while the ordinals stay as
            // they are.
            map[IconType.PHONE_FORWARD.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.ANDROID_PHONE.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.LAPTOP.ordinal()] = 31;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.BAG.ordinal()] = 32;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.CART.ordinal()] = 33;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.GAUGE.ordinal()] = 34;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.DOWNLOAD.ordinal()] = 35;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.UPLOAD.ordinal()] = 36;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.ACTIVE.ordinal()] = 37;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.TRANSFER.ordinal()] = 38;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.WARNING.ordinal()] = 39;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.EXTERNAL.ordinal()] = 40;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.CALENDAR.ordinal()] = 41;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // Each constant gets its own distinct number, so CALENDAR_DAY (42) and CALENDAR_PLUS
            // (43) stay distinguishable, just as their ordinals are.
            map[IconType.CALENDAR_DAY.ordinal()] = 42;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.CALENDAR_PLUS.ordinal()] = 43;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.HALF_CIRCLE.ordinal()] = 44;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.SEAL.ordinal()] = 45;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.STAR_CIRCLE.ordinal()] = 46;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.CHECK_CIRCLE.ordinal()] = 47;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.DIRECT_CIRCLE.ordinal()] = 48;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.REJECT_OCTAGON.ordinal()] = 49;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.UNKNOWN_CIRCLE.ordinal()] = 50;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // The values run without gaps from 1, so after initialization any slot holds either 0
            // or a number between 1 and 59.
            map[IconType.CHECK_CIRCLE_FILL.ordinal()] = 51;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.PERSON_CIRCLE_FILL.ordinal()] = 52;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.CHART_BAR.ordinal()] = 53;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.PAPER_PLANE.ordinal()] = 54;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.TRASH.ordinal()] = 55;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.DASHED_CIRCLE.ordinal()] = 56;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.SYNC.ordinal()] = 57;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[IconType.NETWORK.ordinal()] = 58;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // This is the highest value. Any IconType constant not named in these blocks falls
            // outside 1 to 59 and reads 0.
            map[IconType.NETWORK_SLASH.ordinal()] = 59;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
