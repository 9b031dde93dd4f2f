/*
 * Makes the same proxy decision as the trie version, using hash sets of exact domains, sets of
 * keywords matched as substrings, and maps of address ranges. Every rule collection is static, so
 * all instances share it. getInstance hands out one lazily built instance, whose constructor loads
 * the stored "rules" string through importRules. importRules turns each section line into an
 * addRule call, and addRule sends the value to the collection for its type, turning address ranges
 * into start-to-end entries. needProxy, isDirect, isProxy and isRejected only read these
 * collections.
 */
package com.evvivo.nthbe.android.core.pac;

import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.core.log.PZLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.TreeMap;

public class RuleManagerWithoutTrie {
    private static RuleManagerWithoutTrie instance;
    private static final HashSet<String> domainProxyRules = new HashSet<>();
    private static final HashSet<String> domainDirectRules = new HashSet<>();
    private static final HashSet<String> domainRejectRules = new HashSet<>();
    private static final HashSet<String> keywordProxyRules = new HashSet<>();
    private static final HashSet<String> keywordDirectRules = new HashSet<>();
    private static final TreeMap<Long, Long> ipProxyRules = new TreeMap<>();
    private static final TreeMap<Long, Long> ipDirectRules = new TreeMap<>();

    public boolean needProxy(String domain, String ip) {
        // ipToLong parses the string through InetAddress.getByName, so a bad address throws
        // IllegalArgumentException.
        return needProxy(domain, ipToLong(ip));
    }

    public boolean needProxy(String domain, long ip) {
        // Exact domain rules come first (proxy, then direct, then reject), then keywords. All
        // proxy keywords are tried before any direct keyword, so a domain containing both kinds is
        // proxied.
        if (domain != null) {
            if(domainProxyRules.contains(domain)) return true;
            if(domainDirectRules.contains(domain)) return false;
            if(domainRejectRules.contains(domain)) return false;
            for (String keyword : keywordProxyRules) {
                if (domain.contains(keyword)) return true;
            }
            for (String keyword : keywordDirectRules) {
                if (domain.contains(keyword)) return false;
            }
        }
        // Address ranges are consulted only when no domain rule has decided. An address in a proxy
        // range returns true, and every other case ends in false.
        if(ipMatches(ipProxyRules, ip)) return true;
        return ipMatches(ipDirectRules, ip) && false;
    }

    /**
     * A null stored rule string is skipped here, so the instance starts with no rules; one that
     * can't be parsed is logged and ignored.
     */
    private RuleManagerWithoutTrie() {
        String rules = PZKey.valueForKey("rules");
        if (rules == null) return;
        // Parse failures from addIpRule (a bad address, a non-numeric prefix or a missing "/") are
        // all IllegalArgumentException, so they land here. Rules added before the failing line
        // stay in place.
        try {
            importRules(rules);
        } catch (IllegalArgumentException e) {
            // Keep the defaults if the cached rules can't be parsed.
            PZLogger.error("Ignoring an invalid cached rule set", e);
        }
    }

    private void addIpRule(TreeMap<Long, Long> rules, String cidr) {
        String[] parts = cidr.split("/");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid IP range: " + cidr);
        }

        long baseIp = ipToLong(parts[0]);
        int mask = Integer.parseInt(parts[1]);
        long subnetMask = ~(0xFFFFFFFFL >>> mask);

        long start = baseIp & subnetMask;
        long end = start + (~subnetMask);

        rules.put(start, end);
    }

    public static synchronized RuleManagerWithoutTrie getInstance() {
        if (instance == null) {
            instance = new RuleManagerWithoutTrie();
        }
        return instance;
    }

    private boolean ipMatches(TreeMap<Long, Long> rules, long ip) {
        // floorKey picks the range with the greatest start at or below ip, and the address matches
        // only if it is no later than that range's end.
        Long key = rules.floorKey(ip);
        return key != null && ip <= rules.get(key);
    }

    private long ipToLong(String ip) {
        try {
            byte[] bytes = InetAddress.getByName(ip).getAddress();
            long result = 0;
            for (byte b : bytes) {
                result = (result << 8) | (b & 0xFF);
            }
            return result;
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Invalid IP address: " + ip, e);
        }
    }

    public synchronized void addRule(String type, String value) {
        // A type outside the seven listed throws IllegalArgumentException. Duplicate values leave
        // the sets unchanged, and an address range with an existing start replaces the old end.
        switch (type) {
            case "domain-proxy":
                domainProxyRules.add(value);
                break;
            case "domain-direct":
                domainDirectRules.add(value);
                break;
            case "domain-reject":
                domainRejectRules.add(value);
                break;
            case "keyword-proxy":
                keywordProxyRules.add(value);
                break;
            case "keyword-direct":
                keywordDirectRules.add(value);
                break;
            case "ip-proxy":
                addIpRule(ipProxyRules, value);
                break;
            case "ip-direct":
                addIpRule(ipDirectRules, value);
                break;
            default:
                throw new IllegalArgumentException("Unknown rule type: " + type);
        }
    }

    public synchronized void importRules(String rules) {
        // The section index decides the rule type: 0 is proxy ranges, 1 is direct ranges, 2 is
        // reject domains, 3 is proxy domains or keywords, and 4 is direct domains or keywords.
        // Sections past 4 are ignored, and missing sections add nothing.
        String[] parts = rules.split("\\*\\*\\*section\\*\\*\\*");
        for (int i = 0; i < parts.length; i++) {
            for (String line : parts[i].split("\n")) {
                if (line.trim().isEmpty()) continue;
                // Splits once, at the first comma, into a tag and a value, and the value is not
                // trimmed. In the two address sections a line without a comma is taken whole as
                // the value, trimmed; in the other sections such a line is skipped.
                String[] splits = line.split(",", 2);
                if (splits.length == 1 && i < 2) splits = new String[]{"", line.trim()};
                if (splits.length == 2) {
                    switch (i) {
                        case 0:
                            addRule("ip-proxy", splits[1]);
                            break;
                        case 1:
                            addRule("ip-direct", splits[1]);
                            break;
                        case 2:
                            // Any tag counts here, so a reject line is always an exact domain and
                            // never a keyword.
                            addRule("domain-reject", splits[1]);
                            break;
                        // "k," lines are keywords; other lines are domains.
                        case 3:
                            addRule("k".equals(splits[0]) ? "keyword-proxy" : "domain-proxy", splits[1]);
                            break;
                        case 4:
                            addRule("k".equals(splits[0]) ? "keyword-direct" : "domain-direct", splits[1]);
                            break;
                    }
                }
            }
        }
    }

    public boolean isDirect(String domain) {
        // Check explicit mappings first
        if (domainDirectRules.contains(domain)) return true;

        // Check keywords
        for (String keyword : keywordDirectRules) {
            if (domain.contains(keyword)) return true;
        }
        return false;
    }

    public boolean isProxy(String domain) {
        if(domainProxyRules.contains(domain)) return true;
        for (String keyword : keywordProxyRules) {
            if (domain.contains(keyword)) return true;
        }
        return false;
    }

    public boolean isRejected(String domain) {
        // Reject rules are exact domains only; keywords play no part.
        return domainRejectRules.contains(domain);
    }
}
