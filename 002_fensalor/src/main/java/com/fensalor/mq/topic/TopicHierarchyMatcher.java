/*
 * Matches dot-separated topic names against a pattern whose segments are literals, "*" for exactly
 * one segment, or "**" for any number of segments. The constructor splits the pattern into parts
 * with one type per part. matches then walks the request segment by segment through Input,
 * backtracking recursively at each "**".
 */
package com.fensalor.mq.topic;

/**
 * Matching of topic hierarchy.
 */
public class TopicHierarchyMatcher {

    static final int EXACT = 0;
    static final int ANY = 1;
    static final int MORE = 2;

    private String[] parts;
    private int[] types;

    /** Create a topic structure matcher. */
    public TopicHierarchyMatcher(String topic) {
	parts = topic.split("\\.");
	types = new int[parts.length];
	for (int i = 0; i < parts.length; i++) {
	    if (parts[i].equals("*")) {
		types[i] = ANY;
	    } else if (parts[i].equals("**")) {
		types[i] = MORE;
	    } else {
		types[i] = EXACT;
	    }
	}
    }

    /** Returns true if the request topic matches the pattern.  */
    public boolean matches(String request) {
	return doMatches(new Input(request), 0);
    }

    private boolean doMatches(Input request, int index) {
	while (index < parts.length) {
	    switch (types[index]) {
	    case EXACT:
		String next = request.next();
		if (next == null || !next.equals(parts[index])) {
		    return false;
		}
		index++;
		break;
	    case ANY:
		next = request.next();
		if (next == null) {
		    return false;
		}
		index++;
		break;
	    case MORE:
		// A trailing "**" accepts any remainder, even none, so "a.**" matches both "a" and
		// "a.b.c".
		if (index + 1 == parts.length) {
		    return true;
		}
		// The rest of the pattern is tried at each position, skipping zero segments first. For
		// "a.**.c" against "a.b.c", "c" fails against "b", the position is reset, "b" is skipped,
		// and then "c" matches.
		do {
		    int save = request.pos();
		    if (doMatches(request, index + 1)) {
			return true;
		    }
		    request.reset(save);
		} while (request.next() != null);
		return false;
	    }
	}
	return request.atEnd();
    }
    
    private static class Input {
	String input;
	int current;

	Input(String input) {
	    this.input = input;
	    current = 0;
	}

	int pos() {
	    return current;
	}

	void reset(int pos) {
	    current = pos;
	}

	String next() {
	    if (current >= input.length()) {
		return null;
	    }
	    int index = input.indexOf('.', current);
	    if (index == -1) {
		index = input.length();
	    }
	    String ret = input.substring(current, index);
	    // The position moves past the dot; atEnd treats any position at or beyond the length as
	    // finished.
	    current = index + 1;
	    return ret;
	}

	boolean atEnd() {
	    return current >= input.length();
	}
    }

    public static void main(String[] args) {
	TopicHierarchyMatcher matcher = new TopicHierarchyMatcher(args[0]);
	System.out.println(matcher.matches(args[1]));
    }
}
