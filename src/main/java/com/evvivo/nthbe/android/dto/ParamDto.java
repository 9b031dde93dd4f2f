/*
 * Adds one nullable Boolean flag, doit, alongside the message fields inherited from BaseDto.
 */
package com.evvivo.nthbe.android.dto;

public class ParamDto  extends BaseDto {

    private Boolean doit;

    public Boolean getDoit() {
        return doit;
    }

    public void setDoit(Boolean doit) {
        this.doit = doit;
    }
}
