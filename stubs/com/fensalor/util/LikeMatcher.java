// Stand-in for the host application server's class com.fensalor.util.LikeMatcher:
// matches names against LIKE patterns with a many-character and a one-character wildcard.
package com.fensalor.util;

public class LikeMatcher {
    private final char anyMany;
    private final char anyOne;

    /** The third argument is the host's option word; the callers pass -1 (none). */
    public LikeMatcher(char anyMany, char anyOne, int options) {
        this.anyMany = anyMany;
        this.anyOne = anyOne;
    }

    /** True when the whole name matches the pattern; escape makes the next pattern character literal. */
    public boolean match(String pattern, String name, char escape) {
        if (pattern == null || name == null)
            return false;
        return match(pattern, 0, name, 0, escape);
    }

    private boolean match(String p, int pi, String s, int si, char escape) {
        while (pi < p.length()) {
            char c = p.charAt(pi);
            if (c == escape && pi + 1 < p.length()) {
                if (si >= s.length() || s.charAt(si) != p.charAt(pi + 1))
                    return false;
                pi += 2;
                si++;
            } else if (c == anyMany) {
                for (int k = si; k <= s.length(); k++)
                    if (match(p, pi + 1, s, k, escape))
                        return true;
                return false;
            } else if (c == anyOne) {
                if (si >= s.length())
                    return false;
                pi++;
                si++;
            } else {
                if (si >= s.length() || s.charAt(si) != c)
                    return false;
                pi++;
                si++;
            }
        }
        return si == s.length();
    }
}
