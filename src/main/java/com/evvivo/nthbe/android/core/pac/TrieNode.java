/*
 * Stores rule strings character by character in a tree of nodes, with a flag marking each node
 * that ends a rule. insert builds the path for a rule, and the lookups walk it in three ways.
 * match finds a rule equal to the whole string, matchPrefix finds a rule that starts the string,
 * and contains finds a rule appearing anywhere inside it. delete unmarks a rule and prunes nodes
 * left with no children and no mark, while getAllRules collects every stored rule.
 */
package com.evvivo.nthbe.android.core.pac;

import java.util.HashMap;
import java.util.Map;

public class TrieNode {
    private final char value;
    private boolean isEndOfRule;
    private final Map<Character, TrieNode> children;
    public TrieNode() {
        this.value = 0;
        this.isEndOfRule = false;
        this.children = new HashMap<>();
    }
    public boolean delete(String word) {
        return delete(this, word, 0);
    }
    private boolean delete(TrieNode parent, String word, int index) {
        // At the end of the word, the return value tells the parent whether to drop this node,
        // which happens only when the node held the rule and has no children.
        if (index == word.length()) {
            if (!parent.isEndOfRule) {
                return false;
            }
            parent.isEndOfRule = false;
            return parent.children.isEmpty();
        }
        char ch = word.charAt(index);
        TrieNode child = parent.children.get(ch);
        if (child == null) {
            return false;
        }
        // The top-level result says whether the root itself ended up empty, not whether the word
        // was found: deleting "ab" while "abc" stays returns false.
        boolean shouldDeleteCurrentNode = delete(child, word, index + 1);
        if (shouldDeleteCurrentNode) {
            parent.children.remove(ch);
            return parent.children.isEmpty() && !parent.isEndOfRule;
        }
        return false;
    }
    private TrieNode(char value) {
        this.value = value;
        this.isEndOfRule = false;
        this.children = new HashMap<>();
    }

    public static TrieNode createNode(char value) {
        return new TrieNode(value);
    }

    public boolean contains(String domain) {
        // Restarts the walk at every position i, so a rule that appears anywhere is found: the
        // rule "ads" matches "myads.com" from i = 2. The root's own flag is never read here, so an
        // empty rule never matches.
        for (int i = 0; i < domain.length(); i++) {
            TrieNode node = this;
            for (int j = i; j < domain.length(); j++) {
                char ch = domain.charAt(j);
                if (!node.children.containsKey(ch)) {
                    break;
                }
                node = node.children.get(ch);
                if (node.isEndOfRule) {
                    return true;
                }
            }
        }
        return false;
    }
    public void getAllRules(StringBuilder newRule, TrieNode newTrieNode, Map<String, Boolean> ruleMap) {
        if(newTrieNode.isEndOfRule){
            ruleMap.put(newRule.toString(),true);
        }
        for(Map.Entry<Character,TrieNode> entry : newTrieNode.children.entrySet()){
            // Appends the edge character before descending and removes it afterwards, so newRule
            // is back to its starting text when the call returns and the caller can reuse it.
            newRule.append(entry.getKey());
            getAllRules(newRule, entry.getValue(),ruleMap);
            newRule.deleteCharAt(newRule.length() - 1);
        }
    }
    public void insert(String word) {
        TrieNode node = this;
        for (char ch : word.toCharArray()) {
            // An empty word marks the root itself, which then satisfies match("") but never
            // contains or matchPrefix.
            node = node.children.computeIfAbsent(ch, k -> TrieNode.createNode((char)k));
        }
        node.isEndOfRule = true;
    }
    public boolean match(String word) {
        TrieNode node = this;
        for (char ch : word.toCharArray()) {
            if (!node.children.containsKey(ch)) {
                return false;
            }
            node = node.children.get(ch);
        }
        return node.isEndOfRule;
    }
    public boolean matchPrefix(String word) {
        TrieNode node = this;
        for (char ch : word.toCharArray()) {
            if (!node.children.containsKey(ch)) {
                return false;
            }
            node = node.children.get(ch);
            // Returns at the first rule that is a prefix of word, so with the rule "ab" the word
            // "abc" gives true.
            if (node.isEndOfRule) {
                return true;
            }
        }
        return false;
    }
}
