/*
 * Holds one server container record for a user: identifiers, owner and server ids, start, stop and
 * creation times, port, password, cipher method, protocol and stream types, and region and
 * location display values. It is a plain bean with one getter and setter per field and no logic,
 * so each value is whatever a setter or deserializer last stored. UserDto embeds one instance in
 * its docker_1 field, and serializing a UserDto needs this class to be Serializable as well.
 */
package com.evvivo.nthbe.android.dto;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding, removing or
 * retyping a field changes it, and earlier serialized instances then fail to deserialize with
 * InvalidClassException.
 */
public class DockerDto  implements Serializable {

    /**
     * Every field is a wrapper type or a String, so anything never set stays null, and unboxing a
     * null Long getter result into a long throws NullPointerException.
     */
    private Long docker_id;
    private Long docker_user_id;
    private Long docker_type;
    private Long user_id;
    private Long server_id;
    private Long create_time;
    private String stream_type;
    private String protocol_type;
    private Long start_time;
    private Long stop_time;
    private String redir;
    /**
     * Kept as a String, the same type as ConnectDto.remotePort, so it can be copied across
     * unchanged; within this document it is parsed only by ConnectDto.getInetSocketAddress.
     */
    private String port;
    private String method;
    /**
     * Stored and returned exactly as given, and it goes along with any serialized copy of this
     * object.
     */
    private String password;
    private Long region_id;
    private String region_code;
    private String region_name;
    private String region_type;
    private String location_icon;
    private String location;
    private String region_cover;
    /**
     * ip and server_name sit beside the region and location fields, and nothing here keeps them
     * consistent with each other or with region_id.
     */
    private String ip;
    private String server_name;

    public Long getCreate_time() {
        return create_time;
    }

    public Long getDocker_id() {
        return docker_id;
    }

    public Long getDocker_type() {
        return docker_type;
    }

    public Long getDocker_user_id() {
        return docker_user_id;
    }

    public String getIp() {
        return ip;
    }

    public String getLocation() {
        return location;
    }

    public String getLocation_icon() {
        return location_icon;
    }

    public String getMethod() {
        return method;
    }

    public String getPassword() {
        return password;
    }

    public String getPort() {
        return port;
    }

    public String getProtocol_type() {
        return protocol_type;
    }

    public String getRedir() {
        return redir;
    }

    public String getRegion_code() {
        return region_code;
    }

    public String getRegion_cover() {
        return region_cover;
    }

    public Long getRegion_id() {
        return region_id;
    }

    public String getRegion_name() {
        return region_name;
    }

    public String getRegion_type() {
        return region_type;
    }

    public Long getServer_id() {
        return server_id;
    }

    public String getServer_name() {
        return server_name;
    }

    public Long getStart_time() {
        return start_time;
    }

    public Long getStop_time() {
        return stop_time;
    }

    public String getStream_type() {
        return stream_type;
    }

    public Long getUser_id() {
        return user_id;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

    public void setDocker_id(Long docker_id) {
        this.docker_id = docker_id;
    }

    public void setDocker_type(Long docker_type) {
        this.docker_type = docker_type;
    }

    public void setDocker_user_id(Long docker_user_id) {
        this.docker_user_id = docker_user_id;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocation_icon(String location_icon) {
        this.location_icon = location_icon;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setProtocol_type(String protocol_type) {
        this.protocol_type = protocol_type;
    }

    public void setRedir(String redir) {
        this.redir = redir;
    }

    public void setRegion_code(String region_code) {
        this.region_code = region_code;
    }

    public void setRegion_cover(String region_cover) {
        this.region_cover = region_cover;
    }

    public void setRegion_id(Long region_id) {
        this.region_id = region_id;
    }

    public void setRegion_name(String region_name) {
        this.region_name = region_name;
    }

    public void setRegion_type(String region_type) {
        this.region_type = region_type;
    }

    public void setServer_id(Long server_id) {
        this.server_id = server_id;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public void setStart_time(Long start_time) {
        this.start_time = start_time;
    }

    public void setStop_time(Long stop_time) {
        this.stop_time = stop_time;
    }

    public void setStream_type(String stream_type) {
        this.stream_type = stream_type;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }
}
