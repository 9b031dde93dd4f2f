/*
 * Keeps one table from cipher name to implementing class name, filled once at class load from six
 * cipher families, and builds cipher objects from it by reflection. get passes the looked-up class
 * name to getObj with (String.class, name, String.class, password) pairs, so the chosen class is
 * created through its public two-String constructor. Any failure comes back as null.
 * getSupportedCiphers and isCipherExisted only read the same table.
 */
package com.evvivo.nthbe.android.core.tunnel.ss.crypt;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CryptFactory {

    /**
     * Cipher name to fully qualified class name, later handed to Class.forName.
     */
    private static final Map<String, String> crypts;
    private static Logger logger;

    static {
        CipherMap ciphers1 = new CipherMap();
        ciphers1.putAll(AesCrypt.getCiphers());
        ciphers1.putAll(CamelliaCrypt.getCiphers());
        ciphers1.putAll(BlowFishCrypt.getCiphers());
        ciphers1.putAll(SeedCrypt.getCiphers());
        ciphers1.putAll(Chacha20Crypt.getCiphers());
        ciphers1.putAll(Rc4Md5Crypt.getCiphers());
        crypts = ciphers1;

        logger = Logger.getLogger(CryptFactory.class.getName());
    }


    public static ICrypt get(String name, String password) {
        try {
            // getObj catches its own exceptions and returns null, so an unknown name or a failing
            // constructor yields null here without reaching this catch.
            return (ICrypt) CryptFactory.getObj(crypts.get(name), String.class, name, String.class, password);
        } catch (Exception e) {
            logger.info(e.getMessage());
            return null;
        }
    }


    // Arguments are passed as alternating (Class, value) pairs.
    public static Object getObj(String classname, Object... args) {

        Object obj = null;

        try {

            Class cls = Class.forName(classname);
            if (args.length == 0) {
                obj = cls.newInstance();
            } else {
                // An odd count cannot form (Class, value) pairs, so obj stays null and nothing is
                // printed. Example: (String.class, n, String.class, p) gives parameter types
                // [String, String] and values [n, p].
                if ((args.length & 1) == 0) {
                    Class[] argsClass = new Class[(int) (args.length / 2)];
                    for (int i = 0, j = 0; i < args.length; i += 2, j++) {
                        argsClass[j] = (Class) args[i];
                    }

                    // Only a public constructor whose parameter types match the listed classes
                    // exactly is found.
                    Constructor constructor = cls.getConstructor(argsClass);
                    Object[] argsObj = new Object[(int) (args.length / 2)];
                    for (int i = 1, j = 0; i < args.length; i += 2, j++) {
                        argsObj[j] = args[i];
                    }

                    obj = constructor.newInstance(argsObj);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }


    public static List<String> getSupportedCiphers() {
        List<String> ciphers = new ArrayList<String>(crypts.keySet());
        // Sorts a fresh copy, so callers can change the list without touching the table.
        Collections.sort(ciphers);
        return ciphers;
    }

    public static boolean isCipherExisted(String name) {
        return crypts.get(name) != null;
    }

}
