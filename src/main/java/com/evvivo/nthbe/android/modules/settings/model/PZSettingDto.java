/*
 * Holds the mutable data for one settings row, with a getter and a setter per field; the settings
 * adapter reads it to decide what the row shows.
 */
package com.evvivo.nthbe.android.modules.settings.model;

import com.evvivo.nthbe.android.dto.BaseDto;

public class PZSettingDto extends BaseDto {
    /**
     * The row's title and its right-hand subtitle; the adapter shows null or empty values as blank
     * text.
     */
    private String title;
    private String subTitle;

    private String leftType;
    /**
     * Drawable resource id that the adapter loads as the left icon when the left type is neither
     * LEFT_NONE nor LEFT_LABEL.
     */
    private int leftImageID;
    /**
     * Chooses the layout of the left side; the adapter treats null the same way as an image type.
     */
    private PZSettingTypeEnum leftSettingType;

    private String rightType;
    private String bottomInsert;
    /**
     * Chooses what the right side shows, from an arrow to an image or an on/off switch; with
     * RIGHT_LABEL_IMG the icon comes from rightImageID.
     */
    private PZSettingTypeEnum rightSettingType;
    private int rightImageID;
    private String imageName;

    /**
     * State of the switch on a RIGHT_SWITCH row, starting at false. The adapter sets the switch
     * from it and writes the user's toggle back here.
     */
    private boolean wsDefault = false;

    private String topInset;

    private String vendors;

    public String getBottomInsert() {
        return bottomInsert;
    }

    public String getImageName() {
        return imageName;
    }

    public int getLeftImageID() {
        return leftImageID;
    }

    public PZSettingTypeEnum getLeftSettingType() {
        return leftSettingType;
    }

    public String getLeftType() {
        return leftType;
    }

    public int getRightImageID() {
        return rightImageID;
    }

    public PZSettingTypeEnum getRightSettingType() {
        return rightSettingType;
    }

    public String getRightType() {
        return rightType;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getTopInset() {
        return topInset;
    }

    public String getVendors() {
        return vendors;
    }

    public boolean isWsDefault() {
        return wsDefault;
    }

    public void setBottomInsert(String bottomInsert) {
        this.bottomInsert = bottomInsert;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setLeftImageID(int leftImageID) {
        this.leftImageID = leftImageID;
    }

    public void setLeftSettingType(PZSettingTypeEnum leftSettingType) {
        this.leftSettingType = leftSettingType;
    }

    public void setLeftType(String leftType) {
        this.leftType = leftType;
    }

    public void setRightImageID(int rightImageID) {
        this.rightImageID = rightImageID;
    }

    public void setRightSettingType(PZSettingTypeEnum rightSettingType) {
        this.rightSettingType = rightSettingType;
    }

    public void setRightType(String rightType) {
        this.rightType = rightType;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTopInset(String topInset) {
        this.topInset = topInset;
    }

    public void setVendors(String vendors) {
        this.vendors = vendors;
    }

    public void setWsDefault(boolean wsDefault) {
        this.wsDefault = wsDefault;
    }
}
