/*
 * Exercises the answers of RuleManager's needProxy and isReject for a fixed five-section rule
 * text, and keyword lines in RuleManagerWithoutTrie. setUp gets the singleton, turns global mode
 * off and imports the rules before each test. tearDown turns global mode off again because the
 * singleton outlives the test.
 */
package com.evvivo.nthbe.android.core.pac;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrito.lib.kit.application.PuzzApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rule order the proxies ask: reject and direct domains before proxy ones, direct ranges before proxy ranges, global mode over all. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RuleManagerTest {

    private RuleManager rules;

    @Before
    public void setUp() {
        PuzzApplication.context = RuntimeEnvironment.getApplication();
        rules = RuleManager.getInstance();
        rules.setALL(false);
        // Read by these tests as five sections: proxy ranges, a direct range, reject domains,
        // proxy domains and direct domains. Domain lines start with "s," or "k,".
        rules.importRules("203.0.113.0/24\n198.51.0.0/16\n"
                + "***section***198.51.100.0/24\n"
                + "***section***s,ads\n"
                + "***section***s,proxied.test\nk,both\nwithout-prefix.test\n"
                + "***section***s,direct.test\nk,both\n");
    }

    @After
    public void tearDown() {
        rules.setALL(false);
    }

    @Test
    public void domainRulesMatchBySubstringInRejectDirectProxyOrder() {
        assertTrue(rules.needProxy("www.proxied.test", (String) null));
        // "both" is a keyword in both the proxy and the direct section, and direct is checked
        // first.
        assertFalse("direct wins over proxy", rules.needProxy("both.example", (String) null));
        // "loads.proxied.test" contains "ads", so the reject rule wins over the proxy rule for
        // "proxied.test".
        assertFalse("reject means no proxy", rules.needProxy("loads.proxied.test", (String) null));
        assertTrue(rules.isReject("loads.proxied.test"));
        assertFalse(rules.isReject("www.proxied.test"));
        assertFalse("a line without s, or k, is no rule", rules.needProxy("without-prefix.test", (String) null));
        assertFalse("no match, no proxy", rules.needProxy("elsewhere.test", (String) null));
    }

    @Test
    public void addressRangesSendDirectBeforeProxyAndGlobalModeProxiesAll() {
        assertTrue(rules.needProxy(null, "203.0.113.9"));
        assertTrue(rules.needProxy(null, "198.51.7.1"));
        assertFalse("the direct /24 inside the proxy /16", rules.needProxy(null, "198.51.100.20"));
        assertFalse(rules.needProxy(null, "192.0.2.1"));
        rules.setALL(true);
        // With global mode on, a name and an address that match no rule still get the proxy.
        assertTrue(rules.needProxy("elsewhere.test", "192.0.2.1"));
    }

    @Test
    public void theHashSetVariantReadsKeywordLinesAsKeywords() {
        RuleManagerWithoutTrie hashed = RuleManagerWithoutTrie.getInstance();
        // Two markers in a row leave the first two sections empty; the third holds "s,ads.test",
        // the fourth "s,exact.test" and "k,tube", the fifth "k,intranet".
        hashed.importRules("***section******section***s,ads.test\n"
                + "***section***s,exact.test\nk,tube\n***section***k,intranet\n");
        assertTrue(hashed.needProxy("exact.test", 0L));
        assertTrue("a keyword matches inside a name", hashed.needProxy("video.tube.example", 0L));
        assertTrue(hashed.isDirect("files.intranet.example"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void ruleTextWithoutFiveSectionsIsRefused() {
        // One marker splits the text into two sections, fewer than the five required.
        rules.importRules("203.0.113.0/24***section***");
    }
}
