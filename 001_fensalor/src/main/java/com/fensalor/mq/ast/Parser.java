/*
 * Parses selector text into a tree of operator, literal and identifier nodes in one pass. next is
 * the tokenizer and leaves the current token in kind, image and value. Each grammar method reads
 * that token through take, accept or expect, which advance only on a match, and then recurses one
 * precedence level down. BETWEEN, IN, unary signs and NOT forms are rewritten into the basic
 * operators, so no node exists for them. Errors report the 1-based position of the token being
 * read.
 */
package com.fensalor.mq.ast;

import com.fensalor.mq.selector.ParseException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Recursive-descent parser of JMS 1.1 message selectors, the SQL-92 conditional subset:
 * 
 * <pre>
 * or        := and (OR and)*
 * and       := not (AND not)*
 * not       := NOT not | predicate
 * predicate := sum [ (= | &lt;&gt; | &lt; | &lt;= | &gt; | &gt;=) sum | [NOT] BETWEEN sum AND sum
 *              | [NOT] IN '(' string (, string)* ')' | [NOT] LIKE string [ESCAPE string] | IS [NOT] NULL ]
 * sum       := product ((+ | -) product)*
 * product   := unary ((* | /) unary)*
 * unary     := (+ | -) unary | '(' or ')' | literal | identifier
 * </pre>
 * 
 * Keywords are case-insensitive, identifiers are not.
 */
public final class Parser {

	/**
	 * Token kinds. next upper-cases KEYWORD images, so take compares them against upper-case
	 * words.
	 */
	private static final int EOF = 0, IDENT = 1, KEYWORD = 2, OP = 3, LITERAL = 4;

	private static final List<String> KEYWORDS = Arrays.asList("AND", "OR", "NOT", "BETWEEN", "LIKE", "ESCAPE",
			"IN", "IS", "NULL");

	private final String text;
	private final AbstractNodeFactory factory;
	/**
	 * pos is the next unread character and start is where the current token begins.
	 */
	private int pos, start, kind;
	private String image;
	private Object value;

	private Parser(String text, AbstractNodeFactory factory) {
		this.text = text;
		this.factory = factory;
	}

	public static AbstractNode parse(String text) throws ParseException {
		return parse(text, null);
	}

	/**
	 * @param factory Creates the identifier nodes; null for plain ASTIdentifiers.
	 * @throws ParseException if the text is not a conditional expression of the selector syntax
	 */
	public static AbstractNode parse(String text, AbstractNodeFactory factory) throws ParseException {
		Parser p = new Parser(text, factory);
		// Loads the first token, because every grammar method expects one to be current already.
		p.next();
		AbstractNode n = p.or();
		if (p.kind != EOF) {
			throw p.error("unexpected " + p.image);
		}
		// The whole selector must be a condition. A literal must be TRUE or FALSE, and an
		// arithmetic node such as 1+2 is rejected, while identifiers and comparisons pass.
		if (n instanceof ASTLiteral ? !(((ASTLiteral) n).value instanceof Boolean)
				: n instanceof ASTOperator && ((ASTOperator) n).op >= ASTOperator.ADD) {
			throw p.error("the selector is not a conditional expression");
		}
		return n;
	}

	private AbstractNode or() throws ParseException {
		AbstractNode n = and();
		while (accept("OR")) {
			n = new ASTOperator(ASTOperator.OR, n, and());
		}
		return n;
	}

	private AbstractNode and() throws ParseException {
		AbstractNode n = not();
		while (accept("AND")) {
			n = new ASTOperator(ASTOperator.AND, n, not());
		}
		return n;
	}

	private AbstractNode not() throws ParseException {
		return accept("NOT") ? new ASTOperator(ASTOperator.NOT, not(), null) : predicate();
	}

	private AbstractNode predicate() throws ParseException {
		AbstractNode left = sum();
		// The index maps straight onto the operator code because EQ..GE follow this order: '<=' is
		// index 3, and EQ + 3 = LE.
		int i = take("=", "<>", "<", "<=", ">", ">=");
		if (i >= 0) {
			return new ASTOperator(ASTOperator.EQ + i, left, sum());
		}
		if (accept("IS")) {
			boolean not = accept("NOT");
			expect("NULL");
			return negate(not, new ASTOperator(ASTOperator.ISNULL, identifier(left, "IS"), null));
		}
		boolean not = accept("NOT");
		AbstractNode n;
		if (accept("BETWEEN")) {
			AbstractNode low = sum();
			expect("AND");
			// x BETWEEN 1 AND 5 becomes x >= 1 AND x <= 5, with the same left node shared by both
			// comparisons.
			n = new ASTOperator(ASTOperator.AND, new ASTOperator(ASTOperator.GE, left, low),
					new ASTOperator(ASTOperator.LE, left, sum()));
		} else if (accept("IN")) {
			identifier(left, "IN");
			expect("(");
			// x IN ('a','b') becomes (x = 'a') OR (x = 'b'), and every item must be a string
			// literal.
			n = new ASTOperator(ASTOperator.EQ, left, new ASTLiteral(string()));
			while (accept(",")) {
				n = new ASTOperator(ASTOperator.OR, n, new ASTOperator(ASTOperator.EQ, left, new ASTLiteral(string())));
			}
			expect(")");
		} else if (accept("LIKE")) {
			identifier(left, "LIKE");
			String pattern = string();
			n = new ASTOperator(ASTOperator.LIKE, left, null, like(pattern, accept("ESCAPE") ? string() : null));
		} else if (not) {
			throw error("BETWEEN, IN or LIKE expected");
		} else {
			return left;
		}
		return negate(not, n);
	}

	private AbstractNode sum() throws ParseException {
		AbstractNode n = product();
		for (int i; (i = take("+", "-")) >= 0;) {
			n = new ASTOperator(ASTOperator.ADD + i, n, product());
		}
		return n;
	}

	private AbstractNode product() throws ParseException {
		AbstractNode n = unary();
		for (int i; (i = take("*", "/")) >= 0;) {
			n = new ASTOperator(ASTOperator.MUL + i, n, unary());
		}
		return n;
	}

	private AbstractNode unary() throws ParseException {
		int i = take("+", "-");
		if (i >= 0) {
			// A sign becomes arithmetic on zero: -5 is 0 - 5, giving Long -5, and -2.5 takes the
			// double path to give -2.5.
			return new ASTOperator(ASTOperator.ADD + i, new ASTLiteral(0L), unary());
		}
		AbstractNode n;
		if (accept("(")) {
			n = or();
			expect(")");
			return n;
		}
		if (kind == LITERAL) {
			n = new ASTLiteral(value);
		} else if (kind == IDENT) {
			// A factory must return an ASTIdentifier, or this cast fails.
			ASTIdentifier id = factory == null ? new ASTIdentifier()
					: (ASTIdentifier) factory.create(AbstractNodeFactory.IDENTIFIER);
			id.name = image;
			n = id;
		} else {
			throw error("unexpected " + image);
		}
		// Literals and identifiers consume their token here, while the branches above have already
		// moved past theirs.
		next();
		return n;
	}

	private static AbstractNode negate(boolean not, AbstractNode n) {
		return not ? new ASTOperator(ASTOperator.NOT, n, null) : n;
	}

	private AbstractNode identifier(AbstractNode n, String keyword) throws ParseException {
		if (!(n instanceof ASTIdentifier)) {
			throw error(keyword + " needs an identifier on its left");
		}
		return n;
	}

	private String string() throws ParseException {
		if (!(value instanceof String) || kind != LITERAL) {
			throw error("string literal expected instead of " + image);
		}
		String s = (String) value;
		next();
		return s;
	}

	/** The LIKE pattern as a regular expression: _ is any character, % any sequence. */
	private Pattern like(String pattern, String escape) throws ParseException {
		if (escape != null && escape.length() != 1) {
			throw error("the ESCAPE string must be one character");
		}
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// The escape character makes the next character literal, so with ESCAPE '!' the
			// pattern 'a!%' matches only the text a%.
			if (escape != null && c == escape.charAt(0)) {
				if (++i == pattern.length()) {
					throw error("the LIKE pattern ends with its escape character");
				}
				re.append(Pattern.quote(pattern.substring(i, i + 1)));
			} else {
				// Ordinary characters are quoted, so regex metacharacters have no effect: 'a_%'
				// becomes a quoted a, then '.', then '.*'.
				re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets _ and % match line terminators, and matches means the whole value must fit
		// the pattern.
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}

	/** Moves past the current token if it is one of ops (operators or keywords); returns its index or -1. */
	private int take(String... ops) throws ParseException {
		// Only operator and keyword tokens can match, so a string literal '=' is never taken as an
		// operator.
		if (kind == OP || kind == KEYWORD) {
			for (int i = 0; i < ops.length; i++) {
				if (ops[i].equals(image)) {
					next();
					return i;
				}
			}
		}
		return -1;
	}

	private boolean accept(String op) throws ParseException {
		return take(op) == 0;
	}

	private void expect(String op) throws ParseException {
		if (!accept(op)) {
			throw error(op + " expected instead of " + image);
		}
	}

	private ParseException error(String message) {
		return new ParseException(message + " at position " + (start + 1) + " of selector: " + text);
	}

	/** Reads the next token into kind, image and value. */
	private void next() throws ParseException {
		int len = text.length();
		while (pos < len && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		start = pos;
		value = null;
		if (pos == len) {
			kind = EOF;
			image = "end of selector";
			return;
		}
		char c = text.charAt(pos);
		if (Character.isJavaIdentifierStart(c)) {
			while (pos < len && Character.isJavaIdentifierPart(text.charAt(pos))) {
				pos++;
			}
			image = text.substring(start, pos);
			String upper = image.toUpperCase(Locale.ROOT);
			// TRUE and FALSE, in any case, are boolean literals rather than keywords or
			// identifiers.
			if (upper.equals("TRUE") || upper.equals("FALSE")) {
				kind = LITERAL;
				value = Boolean.valueOf(upper);
			} else if (KEYWORDS.contains(upper)) {
				kind = KEYWORD;
				image = upper;
			} else {
				kind = IDENT;
			}
		} else if (c == '\'') {
			// a quote inside a string literal is written twice
			StringBuilder s = new StringBuilder();
			while (true) {
				if (++pos == len) {
					throw error("unterminated string literal");
				}
				if (text.charAt(pos) == '\'') {
					// Two quotes in a row stand for one, so 'it''s' gives it's; a lone quote ends
					// the literal.
					if (pos + 1 == len || text.charAt(pos + 1) != '\'') {
						break;
					}
					pos++;
				}
				s.append(text.charAt(pos));
			}
			pos++;
			kind = LITERAL;
			value = s.toString();
			image = text.substring(start, pos);
		} else if (Character.isDigit(c) || c == '.' && pos + 1 < len && Character.isDigit(text.charAt(pos + 1))) {
			number();
		} else {
			// Two-character operators are tried first, so <= is not read as < followed by =.
			pos += text.startsWith("<>", pos) || text.startsWith("<=", pos) || text.startsWith(">=", pos) ? 2 : 1;
			image = text.substring(start, pos);
			// Any single character outside this set is rejected, and the two-character tokens here
			// are always <>, <= or >=.
			if (image.length() == 1 && "=<>+-*/(),".indexOf(c) < 0) {
				throw error("unexpected character " + image);
			}
			kind = OP;
		}
	}

	/** An exact (Long) or approximate (Double) numeric literal, in Java's literal syntax. */
	private void number() throws ParseException {
		int len = text.length();
		boolean real = false;
		// Hex digits after 0x are read as a Long; the dot and exponent rules apply only to decimal
		// text.
		if (text.regionMatches(true, pos, "0x", 0, 2)) {
			for (pos += 2; pos < len && Character.digit(text.charAt(pos), 16) >= 0; pos++) {
			}
		} else {
			for (; pos < len && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'); pos++) {
				real |= text.charAt(pos) == '.';
			}
			if (pos < len && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
				real = true;
				if (++pos < len && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
					pos++;
				}
				while (pos < len && Character.isDigit(text.charAt(pos))) {
					pos++;
				}
			}
		}
		image = text.substring(start, pos);
		// A suffix is consumed but kept out of image. L keeps the value exact, and F or D makes it
		// a Double, so 10L gives 10 and 10d gives 10.0.
		if (pos < len && "lLfFdD".indexOf(text.charAt(pos)) >= 0) {
			real |= "lL".indexOf(text.charAt(pos++)) < 0;
		}
		kind = LITERAL;
		try {
			// Long.decode also reads a leading 0 as octal, so 010 gives 8. Text such as 1.2.3
			// fails to parse and becomes a ParseException.
			value = real ? (Object) Double.valueOf(image) : (Object) Long.decode(image);
		} catch (NumberFormatException e) {
			throw error("malformed number " + image);
		}
	}
}
