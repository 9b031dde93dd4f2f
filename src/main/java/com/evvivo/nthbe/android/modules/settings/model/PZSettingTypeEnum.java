/*
 * Names the left and right layouts of a settings row and maps lowercase codes back to constants
 * through a table built once when the class loads. Lookup ignores case: "Right_Switch" is lowered
 * to "right_switch" and returns RIGHT_SWITCH.
 */
package com.evvivo.nthbe.android.modules.settings.model;

import com.calrito.lib.util.StringUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PZSettingTypeEnum {
    LEFT_NONE("left_none", "LEFT_NONE"),
    LEFT_IMG_LABEL("left_img_label", "LEFT_IMG_LABEL"),
    LEFT_LABEL("left_label", "LEFT_LABEL"),
    RIGHT_NONE("right_none", "RIGHT_NONE"),
    RIGHT_ARROW("right_arrow", "RIGHT_ARROW"),
    RIGHT_LABEL_ARROW("right_label_arrow", "RIGHT_LABEL_ARROW"),
    RIGHT_LABEL_IMG("right_label_img", "RIGHT_LABEL_IMG"),
    RIGHT_LABEL("right_label", "RIGHT_LABEL"),
    RIGHT_SWITCH("right_switch", "RIGHT_SWITCH");

    private static final Map<String, PZSettingTypeEnum> LOOKUP = new HashMap<String, PZSettingTypeEnum>();

    static {
        for (PZSettingTypeEnum pzste : EnumSet.allOf(PZSettingTypeEnum.class))
            LOOKUP.put(pzste.getDbCode().toLowerCase(), pzste);
    }

    private String dbcode;
    private String utfCode;

    private PZSettingTypeEnum(String dbcode, String utfcode) {
        // Codes are stored in lowercase so they match the lowercased keys in LOOKUP.
        this.dbcode = dbcode.toLowerCase();
        this.utfCode = utfcode;
    }

    /**
     * A null, empty or unknown code falls back to LEFT_NONE, even when a right-side value was
     * meant.
     */
    public static PZSettingTypeEnum getType(String code) {
        if (StringUtil.isNullOrEmpty(code)) {
            return LEFT_NONE;
        } else if (LOOKUP.get(code.toLowerCase()) == null) {
            return LEFT_NONE;
        }
        return LOOKUP.get(code.toLowerCase());
    }

    public String getDbCode() {
        return dbcode;
    }

    public String getUtfCode() {
        return utfCode;
    }
}
