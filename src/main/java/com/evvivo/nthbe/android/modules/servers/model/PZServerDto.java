/*
 * Holds one server as plain mutable properties, each private field paired with a getter and setter
 * that pass it through unchanged. PZServerAdapter shows the location description, tip and icon,
 * and matches server_id against the current user's server.
 */
package com.evvivo.nthbe.android.modules.servers.model;

import com.evvivo.nthbe.android.dto.BaseDto;

public class PZServerDto extends BaseDto {
	private String location_icon;
    private String location;
    private String location_desc;
    private String location_desc_tip;
    private String server_name;
    /**
     * The creation time is kept as a string; nothing here parses or validates it.
     */
    private String create_time;
    private String ip;
    /**
     * The id, status and user count are boxed Long values that stay null until set, so compare
     * them with equals rather than ==, which checks identity.
     */
    private Long server_id;
    private Long status;
    private Long total_user;
    
	public String getCreate_time() {
		return create_time;
	}
	public String getIp() {
		return ip;
	}
	public String getLocation() {
		return location;
	}
	public String getLocation_desc() {
		return location_desc;
	}
	public String getLocation_desc_tip() {
		return location_desc_tip;
	}
	public String getLocation_icon() {
		return location_icon;
	}
	public Long getServer_id() {
		return server_id;
	}
	public String getServer_name() {
		return server_name;
	}
	public Long getStatus() {
		return status;
	}
	public Long getTotal_user() {
		return total_user;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setLocation_desc(String location_desc) {
		this.location_desc = location_desc;
	}
	public void setLocation_desc_tip(String location_desc_tip) {
		this.location_desc_tip = location_desc_tip;
	}
	public void setLocation_icon(String location_icon) {
		this.location_icon = location_icon;
	}
	public void setServer_id(Long server_id) {
		this.server_id = server_id;
	}
	public void setServer_name(String server_name) {
		this.server_name = server_name;
	}
	public void setStatus(Long status) {
		this.status = status;
	}
	public void setTotal_user(Long total_user) {
		this.total_user = total_user;
	}
}
