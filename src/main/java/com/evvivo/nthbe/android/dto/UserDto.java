/*
 * Holds a user profile: identity and device fields, display text and image URLs, contact details,
 * credit and follow counts, timestamps, and two nested records, a UserplanDto and a DockerDto. It
 * is a plain Serializable bean with a getter and setter per field and no logic, so whatever a
 * setter or deserializer stores is returned unchanged. Serializing it also serializes both nested
 * objects, so they must stay Serializable.
 */
package com.evvivo.nthbe.android.dto;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so adding, removing or retyping a field changes the computed
 * one, and earlier serialized copies then fail to deserialize.
 */
public class UserDto  implements Serializable{

    private Long user_id;
    private String deviceid;
    private String vendor;
    private String nickname;
    /**
     * Nullable Boolean: getIsmyself returns null when the value was never set, so test it with
     * Boolean.TRUE.equals rather than unboxing.
     */
    private Boolean ismyself;
    private String location;
    private String bio;
    private String gender;
    private String avatar_large;
    private String avatar_middle;
    private String avatar_small;
    private String cover;
    private String email;
    private String phonenumber;
    /**
     * Stored separately from create_time; setting one never updates the other, so the two can
     * disagree.
     */
    private String create_time_friendly;
    private Long last_login_time;
    private Long create_time;
    /**
     * credits and the three ext_credits counters are independent nullable Longs, and nothing here
     * sums them or rejects negative values.
     */
    private Long credits;
    private Long ext_credits_1;
    private Long ext_credits_2;
    private Long ext_credits_3;
    private Long total_follow;
    private Long total_follower;
    /**
     * lcdevicetoken and openid are kept as plain text and are included in any serialized copy of
     * the user.
     */
    private String lcdevicetoken;
    private String openid;
    private Long usergroup_id;

    /**
     * Both nested objects are held by reference, and the getters return the same instance, so
     * calling its setters changes this user's state too. Either one may be null when the source
     * did not include it.
     */
    private UserplanDto userplan;

    private DockerDto docker_1;

    public String getAvatar_large() {
        return avatar_large;
    }

    public String getAvatar_middle() {
        return avatar_middle;
    }

    public String getAvatar_small() {
        return avatar_small;
    }

    public String getBio() {
        return bio;
    }

    public String getCover() {
        return cover;
    }

    public Long getCreate_time() {
        return create_time;
    }

    public String getCreate_time_friendly() {
        return create_time_friendly;
    }

    public Long getCredits() {
        return credits;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public DockerDto getDocker_1() {
        return docker_1;
    }

    public String getEmail() {
        return email;
    }

    public Long getExt_credits_1() {
        return ext_credits_1;
    }

    public Long getExt_credits_2() {
        return ext_credits_2;
    }

    public Long getExt_credits_3() {
        return ext_credits_3;
    }

    public String getGender() {
        return gender;
    }

    public Boolean getIsmyself() {
        return ismyself;
    }

    public Long getLast_login_time() {
        return last_login_time;
    }

    public String getLcdevicetoken() {
        return lcdevicetoken;
    }

    public String getLocation() {
        return location;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOpenid() {
        return openid;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public Long getTotal_follow() {
        return total_follow;
    }

    public Long getTotal_follower() {
        return total_follower;
    }

    public Long getUser_id() {
        return user_id;
    }

    public Long getUsergroup_id() {
        return usergroup_id;
    }

    public UserplanDto getUserplan() {
        return userplan;
    }

    public String getVendor() {
        return vendor;
    }

    public void setAvatar_large(String avatar_large) {
        this.avatar_large = avatar_large;
    }

    public void setAvatar_middle(String avatar_middle) {
        this.avatar_middle = avatar_middle;
    }

    public void setAvatar_small(String avatar_small) {
        this.avatar_small = avatar_small;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCreate_time(Long create_time) {
        this.create_time = create_time;
    }

    public void setCreate_time_friendly(String create_time_friendly) {
        this.create_time_friendly = create_time_friendly;
    }

    public void setCredits(Long credits) {
        this.credits = credits;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setDocker_1(DockerDto docker_1) {
        this.docker_1 = docker_1;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExt_credits_1(Long ext_credits_1) {
        this.ext_credits_1 = ext_credits_1;
    }

    public void setExt_credits_2(Long ext_credits_2) {
        this.ext_credits_2 = ext_credits_2;
    }

    public void setExt_credits_3(Long ext_credits_3) {
        this.ext_credits_3 = ext_credits_3;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setIsmyself(Boolean ismyself) {
        this.ismyself = ismyself;
    }

    public void setLast_login_time(Long last_login_time) {
        this.last_login_time = last_login_time;
    }

    public void setLcdevicetoken(String lcdevicetoken) {
        this.lcdevicetoken = lcdevicetoken;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setTotal_follow(Long total_follow) {
        this.total_follow = total_follow;
    }

    public void setTotal_follower(Long total_follower) {
        this.total_follower = total_follower;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    public void setUsergroup_id(Long usergroup_id) {
        this.usergroup_id = usergroup_id;
    }

    public void setUserplan(UserplanDto userplan) {
        this.userplan = userplan;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
