/*
 * Holds one plan as plain mutable properties, each private field with one getter and one setter
 * that read or write it unchanged, with no checks or conversions. PZPlanAdapter reads the name,
 * description, price description and icon URL to fill a list row.
 */
package com.evvivo.nthbe.android.modules.plans.model;

import com.evvivo.nthbe.android.dto.BaseDto;

public class PZPlanDto extends BaseDto {
	private String plan_icon;
    private String plan_icon_url;
    private String plan_name;
    private String plan_sku;
    private String plan_price_desc;
    /**
     * Price, price unit and plan days are kept as strings, so any arithmetic on them needs parsing
     * by the caller.
     */
    private String plan_price;
	private String plan_desc;
	private String plan_price_unit;
    private String plan_days;
    private String order_info;
    private String PZ_URL;
    /**
     * The id and the two counts are boxed Long values that stay null until set, so unboxing them
     * into a long throws when they are absent.
     */
    private Long plan_id;
    private Long max_docker;
    private Long total_user;
    
	public Long getMax_docker() {
		return max_docker;
	}
	public String getOrder_info() {
		return order_info;
	}
	public String getPZ_URL() {
		return PZ_URL;
	}
	public String getPlan_days() {
		return plan_days;
	}
	public String getPlan_desc() {
		return plan_desc;
	}
	public String getPlan_icon() {
		return plan_icon;
	}
	/**
	 * PZPlanAdapter passes this address to the image loader for the row icon.
	 */
	public String getPlan_icon_url() {
		return plan_icon_url;
	}
	public Long getPlan_id() {
		return plan_id;
	}
	public String getPlan_name() {
		return plan_name;
	}
	public String getPlan_price() {
		return plan_price;
	}
	public String getPlan_price_desc() {
		return plan_price_desc;
	}
	public String getPlan_price_unit() {
		return plan_price_unit;
	}
	public String getPlan_sku() {
		return plan_sku;
	}
	public Long getTotal_user() {
		return total_user;
	}
	public void setMax_docker(Long max_docker) {
		this.max_docker = max_docker;
	}
	public void setOrder_info(String order_info) {
		this.order_info = order_info;
	}
	/**
	 * The parameter differs from the field only in the case of its first letter, so the plain
	 * assignment targets the field without this.
	 */
	public void setPZ_URL(String pZ_URL) {
		PZ_URL = pZ_URL;
	}
	public void setPlan_days(String plan_days) {
		this.plan_days = plan_days;
	}
	public void setPlan_desc(String plan_desc) {
		this.plan_desc = plan_desc;
	}
	public void setPlan_icon(String plan_icon) {
		this.plan_icon = plan_icon;
	}
	public void setPlan_icon_url(String plan_icon_url) {
		this.plan_icon_url = plan_icon_url;
	}
	public void setPlan_id(Long plan_id) {
		this.plan_id = plan_id;
	}
	public void setPlan_name(String plan_name) {
		this.plan_name = plan_name;
	}
	public void setPlan_price(String plan_price) {
		this.plan_price = plan_price;
	}
	public void setPlan_price_desc(String plan_price_desc) {
		this.plan_price_desc = plan_price_desc;
	}
	public void setPlan_price_unit(String plan_price_unit) {
		this.plan_price_unit = plan_price_unit;
	}
	public void setPlan_sku(String plan_sku) {
		this.plan_sku = plan_sku;
	}
	public void setTotal_user(Long total_user) {
		this.total_user = total_user;
	}
}
