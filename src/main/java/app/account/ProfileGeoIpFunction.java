/*
 * A Function with two modes fixed by the constructor. Variant 0 takes a Long and applies the GeoIP
 * settings to the account's saved configuration through its engine. Variant 1 takes a
 * NativeProfile and writes it to the target file with NativeVersionClient.writeProfile. Both modes
 * pass the same configured, value and kind.
 */
package app.account;

import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeVersionClient;

import java.io.File;
import java.util.function.Function;

// 为已保存的配置设置 GeoIP，或把配置写入文件
public final class ProfileGeoIpFunction implements Function {

    public final int variant; // 0：账户；1：文件
    public final Object target; // 账户或文件
    public final boolean configured;
    public final String value;
    public final int kind; // 类型

    // 作用于账户
    public ProfileGeoIpFunction(
            AccountCore deployment, 
            boolean configured, String value, int kind
    ) {
        this.variant = 0;
        this.target = deployment;
        this.configured = configured;
        this.value = value;
        this.kind = kind;
    }

    // 作用于文件
    public ProfileGeoIpFunction(boolean configured, String value, int kind, File file) {
        this.variant = 1;
        this.configured = configured;
        this.value = value;
        this.kind = kind;
        this.target = file;
    }

    @Override
    public Object apply(Object input) {
        // The input must match the variant: a Long for the account and a NativeProfile for the
        // file. Otherwise the cast throws ClassCastException.
        switch (variant) {
            case 0: {
                AccountCore deployment = (AccountCore) target;
                return deployment.engine.configureSavedGeoIP(
                        (Long) input, deployment.accountKey, deployment.configKey,
                        configured, value, kind);
            }
            default:
                return NativeVersionClient.writeProfile(
                        configured, value, kind, (File) target, (NativeProfile) input);
        }
    }
}
