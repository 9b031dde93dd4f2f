/*
 * Maps each IconType constant's ordinal to a fixed case label from 1 to 58, so code that branches
 * on the value at a constant's ordinal sees the same labels whatever the enum's declaration order
 * is. The table is filled once, in the static initializer, when the class is first used.
 */
package app.ui;

// Switch case labels for IconType constants, as generated for a switch over the enum.
public abstract class IconTypeMap {
    /**
     * Sized from IconType.values() at class initialization, so there is one slot per constant of
     * the loaded enum; a slot for a constant not listed below keeps the default 0, which matches
     * none of the labels 1 to 58.
     */
    public static final int[] $SwitchMap$app$ui$IconType = new int[IconType.values().length];

    static {
        // Each assignment sits in its own try, so a constant missing from the loaded IconType
        // raises NoSuchFieldError only for its own entry; the other entries are still filled and
        // class initialization does not fail.
        try {
            // Labels follow the listing order, not the ordinal order: if EYE were declared third,
            // slot 2 would hold 1.
            $SwitchMap$app$ui$IconType[IconType.EYE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.SEARCH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.PLUS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.REFRESH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.FILTER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.EXPORT.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // ENVELOPE through MESH take labels 7 to 12; every label is written once, so no two
        // constants share a label.
        try {
            $SwitchMap$app$ui$IconType[IconType.ENVELOPE.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.BOLT_HORIZONTAL.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.APPS.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.SERVER.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.BRANCH.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.MESH.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.RESET.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.CREDIT_CARD.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.ACCOUNT_CHECK.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.GLOBE.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.INFO.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.FEEDBACK.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.PRIVACY.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        // DELETE_ACCOUNT and SIGN_OUT take 20 and 21; if a constant were renamed in IconType, its
        // lookup here would fail and the slot of the new name would stay 0.
        try {
            $SwitchMap$app$ui$IconType[IconType.DELETE_ACCOUNT.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.SIGN_OUT.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.CHEVRON.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.DIRECT.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.CHECK.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.CLOSE.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.FLAG.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.PHONE.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.PHONE_FORWARD.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.ANDROID_PHONE.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.LAPTOP.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.BAG.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.CART.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.GAUGE.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.DOWNLOAD.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.UPLOAD.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.ACTIVE.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.TRANSFER.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.WARNING.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.EXTERNAL.ordinal()] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.CALENDAR.ordinal()] = 40;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.CALENDAR_DAY.ordinal()] = 41;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.CALENDAR_PLUS.ordinal()] = 42;
        } catch (NoSuchFieldError e) {}
        // Labels rise by one per entry, so label n belongs to the nth listed constant;
        // HALF_CIRCLE, the 43rd entry, gets 43.
        try {
            $SwitchMap$app$ui$IconType[IconType.HALF_CIRCLE.ordinal()] = 43;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.SEAL.ordinal()] = 44;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.STAR_CIRCLE.ordinal()] = 45;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.CHECK_CIRCLE.ordinal()] = 46;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.DIRECT_CIRCLE.ordinal()] = 47;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.REJECT_OCTAGON.ordinal()] = 48;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.UNKNOWN_CIRCLE.ordinal()] = 49;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.CHECK_CIRCLE_FILL.ordinal()] = 50;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.PERSON_CIRCLE_FILL.ordinal()] = 51;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.CHART_BAR.ordinal()] = 52;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.PAPER_PLANE.ordinal()] = 53;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.TRASH.ordinal()] = 54;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.DASHED_CIRCLE.ordinal()] = 55;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.SYNC.ordinal()] = 56;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$app$ui$IconType[IconType.NETWORK.ordinal()] = 57;
        } catch (NoSuchFieldError e) {}
        // NETWORK_SLASH takes 58, the highest label; a constant of IconType with no entry in this
        // block keeps 0.
        try {
            $SwitchMap$app$ui$IconType[IconType.NETWORK_SLASH.ordinal()] = 58;
        } catch (NoSuchFieldError e) {}
    }
}
