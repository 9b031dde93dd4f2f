package com.evvivo.nthbe.android.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.net.InetSocketAddress;
import java.util.Locale;

public class ConnectDto extends BaseDto implements Parcelable {

    /**
     * Field initializers run before each constructor body, so any field a constructor does not
     * assign keeps the default written here; the no-argument constructor keeps them all.
     */
    public String name = "default";
    public String host = "";
    public String password = "";
    public String method = "aes-256-cfb";
    public String protocol_type = "tls1.2_ticket_auth";
    public String stream_type = "origin";
    public String obfs_param = "cloudfront.net";
    public String dns = "208.67.222.222:53";
    public String china_dns = "114.114.114.114:53,223.5.5.5:53";


    /**
     * Private with only a getter, so it is set only by the 9- or 23-argument constructor or the
     * Parcel constructor; otherwise it stays 0.
     */
    private int  profileId;
    /**
     * Kept as text and parsed only in getInetSocketAddress, so a non-numeric value fails there
     * rather than on assignment.
     */
    public String remotePort = "12345";
    public int localPort = 1080;
    public String route = "gfwlist";

    /**
     * Wrapper types, so these can be null when passed to the full constructor or read from a
     * Parcel holding null; the Boolean getters then return null, and unboxing that in a condition
     * throws NullPointerException.
     */
    public Boolean proxyApps = false;
    public Boolean bypass = false;
    public Boolean udpdns = false;
    public Boolean auth = false;
    public Boolean ipv6 = false;
    public Boolean fastopen = false;
    public String individual = "";

    public Long tx = 0L;
    public Long rx = 0L;
    public Long userOrder = null;

    public ConnectDto() {
    }

    public ConnectDto(int profileId, String name, String host, String password, String method, String remotePort,String protocol_type,String stream_type,String obfs_param) {
        this.profileId = profileId;
        this.name = name;
        this.host = host;
        this.password = password;
        this.method = method;
        this.remotePort = remotePort;
        this.protocol_type = protocol_type;
        this.stream_type = stream_type;
        this.obfs_param = obfs_param;
    }


    /**
     * Leaves profileId at 0 and every protocol, DNS and routing field at its default.
     */
    public ConnectDto(String name, String host, String password, String method, String remotePort) {
        this.name = name;
        this.host = host;
        this.password = password;
        this.method = method;
        this.remotePort = remotePort;
    }

    public String getName() {
        return this.name;
    }

    public String getHost() {
        return this.host;
    }

    public String getPassword() {
        return this.password;
    }

    public String getMethod() {
        return this.method;
    }
    public String getProtocol_type() {
        return this.protocol_type;
    }
    public String getStream_type() {
        return this.stream_type;
    }
    public String getRemotePort() {
        return this.remotePort;
    }
    /**
     * Integer.parseInt throws NumberFormatException on an empty or non-numeric remotePort, and
     * InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535; given a
     * hostname it also attempts a DNS lookup, which can block.
     */
    public InetSocketAddress getInetSocketAddress(){
        return new InetSocketAddress(this.host,Integer.parseInt(this.remotePort));
    }

    public String getDns() {
        return dns;
    }

    public String getChina_dns() {
        return china_dns;
    }

    public String getRoute() {
        return route;
    }

    public Boolean isProxyApps() {
        return proxyApps;
    }

    public Boolean isBypass() {
        return bypass;
    }

    public Boolean isUdpdns() {
        return udpdns;
    }

    public Boolean isAuth() {
        return auth;
    }

    public Boolean isIpv6() {
        return ipv6;
    }

    public String getIndividual() {
        return individual;
    }

    public int getLocalPort() {
        return localPort;
    }


    public Long getUserOrder() {
        return userOrder;
    }

    public Long getTx() {
        return tx;
    }

    public Long getRx() {
        return rx;
    }


    public int getProfileId() {
        return profileId;
    }

    public ConnectDto(int profileId, String name, String host, String password, String method, String protocol_type, String stream_type, String obfs_param, String dns, String china_dns, String remotePort, int localPort, String route, Boolean proxyApps, Boolean bypass, Boolean udpdns, Boolean auth, Boolean ipv6, Boolean fastopen, String individual, Long tx, Long rx, Long userOrder) {
        this.profileId = profileId;
        this.name = name;
        this.host = host;
        this.password = password;
        this.method = method;
        this.protocol_type = protocol_type;
        this.stream_type = stream_type;
        this.obfs_param = obfs_param;
        this.dns = dns;
        this.china_dns = china_dns;
        this.remotePort = remotePort;
        this.localPort = localPort;
        this.route = route;
        this.proxyApps = proxyApps;
        this.bypass = bypass;
        this.udpdns = udpdns;
        this.auth = auth;
        this.ipv6 = ipv6;
        this.fastopen = fastopen;
        this.individual = individual;
        this.tx = tx;
        this.rx = rx;
        this.userOrder = userOrder;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing a field on one side only shifts
     * every later read and yields wrong values or a cast failure.
     */
    public ConnectDto(Parcel source) {

        this.profileId = source.readInt();
        this.name = source.readString();
        this.host = source.readString();
        this.password = source.readString();
        this.method = source.readString();
        this.protocol_type = source.readString();
        this.stream_type = source.readString();
        this.obfs_param = source.readString();
        this.dns = source.readString();
        this.china_dns = source.readString();
        this.remotePort = source.readString();
        this.localPort = source.readInt();
        this.route = source.readString();
        this.proxyApps = (Boolean) source.readValue((Boolean.class.getClassLoader()));
        this.bypass = (Boolean) source.readValue((Boolean.class.getClassLoader()));
        this.udpdns = (Boolean) source.readValue((Boolean.class.getClassLoader()));
        this.auth = (Boolean) source.readValue((Boolean.class.getClassLoader()));
        this.ipv6 = (Boolean) source.readValue((Boolean.class.getClassLoader()));
        this.fastopen = (Boolean) source.readValue((Boolean.class.getClassLoader()));
        this.individual = source.readString();
        this.tx = (Long) source.readValue((Long.class.getClassLoader()));
        this.rx = (Long) source.readValue((Long.class.getClassLoader()));
        this.userOrder = (Long) source.readValue((Long.class.getClassLoader()));

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(profileId);
        dest.writeString(name);
        dest.writeString(host);
        dest.writeString(password);
        dest.writeString(method);
        dest.writeString(protocol_type);
        dest.writeString(stream_type);
        dest.writeString(obfs_param);
        dest.writeString(dns);
        dest.writeString(china_dns);
        dest.writeString(remotePort);
        dest.writeInt(localPort);
        dest.writeString(route);
        dest.writeValue(proxyApps);
        dest.writeValue(bypass);
        dest.writeValue(udpdns);
        dest.writeValue(auth);
        dest.writeValue(ipv6);
        dest.writeValue(fastopen);
        dest.writeString(individual);
        dest.writeValue(tx);
        dest.writeValue(rx);
        dest.writeValue(userOrder);
    }

    /**
     * Android finds this field by name to rebuild instances, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<ConnectDto> CREATOR = new Creator<ConnectDto>() {
        @Override
        public ConnectDto createFromParcel(Parcel source) {
            return new ConnectDto(source);
        }

        @Override
        public ConnectDto[] newArray(int size) {
            return new ConnectDto[size];
        }
    };

    @Override
    public String toString() {
        // encodes method:password@host:port
        return "ss://" + Base64.encodeToString(String.format(Locale.ENGLISH, "%s:%s%s@%s:%s", this.method, "", this.password, this.host, this.remotePort).getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
