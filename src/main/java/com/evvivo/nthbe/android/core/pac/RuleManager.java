/*
 * Decides whether a connection should go through the proxy, based on a domain, an IPv4 address, or
 * both. importRules parses one five-section rule string into three character tries (reject, proxy
 * and direct domains) and two maps of address ranges. The single instance from getInstance loads
 * the stored "rules" string once, when it is built. needProxy tries its caches first, then the
 * domain tries, then the address ranges, and caches each answer that came from a matching rule.
 * While setALL(true) is in effect, every needProxy call returns true.
 */
package com.evvivo.nthbe.android.core.pac;

import android.util.LruCache;

import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.core.ipstack.header.CommonMethods;
import com.evvivo.nthbe.android.core.log.PZLogger;

import java.util.TreeMap;

public class RuleManager {
    private static RuleManager instance;
    private final TrieNode domainRejectTrie = new TrieNode();
    private final TrieNode domainProxyTrie = new TrieNode();
    private final TrieNode domainDirectTrie = new TrieNode();
    /**
     * Each entry maps the first address of a range to its last, so a lookup needs only one
     * floorKey call; a second range with the same start replaces the first.
     */
    private final TreeMap<Long, Long> ipListProxy = new TreeMap<>();
    private final TreeMap<Long, Long> ipListDirect = new TreeMap<>();
    /**
     * Each cache holds up to 1000 recent answers, and only answers from a matching rule are
     * stored, so a miss is recomputed on every call. domainCache also holds isReject answers,
     * under the key domain plus "-rej".
     */
    private final LruCache<String, Boolean> ipCache = new LruCache<>(1000);
    private final LruCache<String, Boolean> domainCache = new LruCache<>(1000);
    private boolean isALL = false;

    public boolean needProxy(String domain, String ip) {
        if (isALL) return true;
        if (domain != null && domainCache.get(domain) != null)
            return domainCache.get(domain);//hash lookup
        if (ip != null && ipCache.get(ip) != null) return ipCache.get(ip);//hash lookup
        // Domain rules are substring matches and are checked before any address, so a domain hit
        // wins even when ip falls in a listed range. Reject and direct both give false, and both
        // are checked before proxy.
        if (domain != null) {//can be null
            if(domainRejectTrie.contains(domain)) return cacheResult(domain, false);
            if(domainDirectTrie.contains(domain)) return cacheResult(domain, false);
            if(domainProxyTrie.contains(domain)) return cacheResult(domain, true);
        }
        if (ip != null) {
            if(isIPInRange(ipListDirect, ip)) return cacheIPResult(ip, false);
            if(isIPInRange(ipListProxy, ip)) return cacheIPResult(ip, true);
        }
        return false;
    }

    public boolean needProxy(String domain, int ip) {
        return needProxy(domain, CommonMethods.ipIntToString(ip));
    }

    private RuleManager() {
        String strRule = PZKey.valueForKey("rules");
        if(strRule != null && !strRule.trim().isEmpty()){
            try {
                importRules(strRule);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                // Keep the defaults if the cached rules can't be parsed.
                PZLogger.error("Ignoring an invalid cached rule set", e);
            }
        }
    }

    /**
     * Expects "a.b.c.d/n"; a missing "/n" throws ArrayIndexOutOfBoundsException, which the
     * constructor catches.
     */
    private void addIPRange(TreeMap<Long, Long> map, String range) {
        String[] parts = range.split("/");

        long start = CommonMethods.ipStringToInt(parts[0]);

        long prefixLength = 32 - Integer.parseInt(parts[1]);
        long subnetMask = (1L << prefixLength) - 1;

        long rangeStart = start & ~subnetMask;
        long rangeEnd = start | subnetMask;

        map.put(rangeStart, rangeEnd);
    }

    private boolean cacheIPResult(String ip, boolean result){
        ipCache.put(ip, result);
        return result;
    }

    private boolean cacheResult(String domain, boolean result){
        domainCache.put(domain, result);
        return result;
    }

    public static synchronized RuleManager getInstance() {
        if (instance == null) {
            instance = new RuleManager();
        }
        return instance;
    }

    private boolean isIPInRange(TreeMap<Long, Long> ipList, String ip) {
        long address = CommonMethods.ipStringToInt(ip);
        // Only the range with the greatest start at or below the address is tested.
        Long entry = ipList.floorKey(address);
        if (entry == null) return false;
        return address <= ipList.get(entry);
    }

    public void importRules(String s) {
        // String.split drops trailing empty strings, so an empty last section leaves fewer than
        // five parts and the string is rejected. New rules add to those already loaded, because
        // nothing is cleared first.
        String[] parts = s.split("\\*\\*\\*section\\*\\*\\*");
        if (parts.length != 5)
            throw new IllegalArgumentException("Invalid rule string format");

        // part 0: ip proxy rules
        for (String ip : parts[0].split("\n")) {
            if(!ip.trim().isEmpty()) addIPRange(ipListProxy, ip.trim());
        }

        // part 1: ip direct rules
        for (String ip : parts[1].split("\n")) {
            if(!ip.trim().isEmpty()) addIPRange(ipListDirect, ip.trim());
        }

        // part 2: domain reject list
        for (String domain : parts[2].split("\n")) {
            // Only lines that begin exactly with "s," or "k," count, so a line with leading spaces
            // is skipped. Both tags go into the same trie and are matched the same way.
            if(domain.startsWith("s,") || domain.startsWith("k,")) domainRejectTrie.insert(domain.substring(2).trim());
        }

        // part 3: domain proxy list
        for (String domain : parts[3].split("\n")) {
            if(domain.startsWith("s,") || domain.startsWith("k,")) domainProxyTrie.insert(domain.substring(2).trim());
        }

        // part 4: domain direct list
        for (String domain : parts[4].split("\n")) {
            if(domain.startsWith("s,") || domain.startsWith("k,")) domainDirectTrie.insert(domain.substring(2).trim());
        }
    }

    public boolean isDirect(String domain) {
        return domainDirectTrie.match(domain);
    }

    public boolean isProxy(String domain) {
        return domainProxyTrie.match(domain);
    }

    public boolean isReject(String domain) {
        // Unlike isDirect, this uses the substring test, and it caches only true answers, so false
        // is recomputed each time.
        if (domainCache.get(domain+"-rej") != null)
            return domainCache.get(domain+"-rej");
        return domain != null && domainRejectTrie.contains(domain) ? cacheResult(domain+"-rej", true) : false;
    }

    public boolean isRejected(String domain) {
        return domainRejectTrie.match(domain);
    }

    public void setALL(boolean isALL){
        this.isALL = isALL;
    }
}
