package com.evvivo.nthbe.android.nthbe.domain;

/**
 * Four outbound routing choices; AppState starts at RULE_BASED.
 */
public enum OutboundMode {
    DIRECT,
    GLOBAL,
    RULE_BASED,
    APP_RULES
}
