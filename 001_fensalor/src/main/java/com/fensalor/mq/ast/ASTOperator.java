/*
 * Evaluates one node of a parsed selector and checks its operand types. eval reads operand a first
 * and settles the logical, IS NULL and LIKE operators from it (AND/OR read b only when a does not
 * decide). For the rest it then evaluates b, and a null on either side gives null; otherwise it
 * does arithmetic or compares. check works bottom-up over the tree and returns the class the node
 * yields.
 */
package com.fensalor.mq.ast;

import com.fensalor.mq.selector.ParseException;

import java.util.regex.Pattern;

/**
 * An operator of a selector, evaluated with SQL's three-valued logic: null is unknown. BETWEEN
 * and IN are built by the parser from comparisons, AND and OR.
 */
final class ASTOperator extends AbstractNode {

	/**
	 * The codes are ordered so range tests work: op <= NOT is logical, op <= NE accepts any
	 * operand types, and op >= ADD is arithmetic.
	 */
	static final int OR = 0, AND = 1, NOT = 2, ISNULL = 3, LIKE = 4;
	/** In the order of Parser's comparison operators: = <> < <= > >= */
	static final int EQ = 5, NE = 6, LT = 7, LE = 8, GT = 9, GE = 10;
	/** Arithmetic, in the order + - * / */
	static final int ADD = 11, SUB = 12, MUL = 13, DIV = 14;

	final int op;
	private final AbstractNode a, b;
	/**
	 * The compiled LIKE pattern; the three-argument constructor leaves it null, and a LIKE node
	 * has no b.
	 */
	private final Pattern like;

	ASTOperator(int op, AbstractNode a, AbstractNode b) {
		this(op, a, b, null);
	}

	ASTOperator(int op, AbstractNode a, AbstractNode b, Pattern like) {
		this.op = op;
		this.a = a;
		this.b = b;
		this.like = like;
	}

	@Override
	public Object eval(Object msg) {
		Object x = a.eval(msg);
		switch (op) {
		case OR:
		case AND:
			// TRUE decides an OR, FALSE an AND, whatever the other side is
			Boolean decides = op == OR;
			// Example: NULL AND FALSE goes on to y, which is FALSE and decides; NULL AND TRUE
			// reaches the last line and gives null.
			if (decides.equals(x)) {
				return decides;
			}
			Object y = b.eval(msg);
			if (decides.equals(y)) {
				return decides;
			}
			return x instanceof Boolean && y instanceof Boolean ? !decides : null;
		case NOT:
			return x instanceof Boolean ? !(Boolean) x : null;
		case ISNULL:
			return x == null;
		case LIKE:
			return x instanceof String ? like.matcher((String) x).matches() : null;
		}
		Object y = b.eval(msg);
		if (x == null || y == null) {
			return null;
		}
		if (op >= ADD) {
			return x instanceof Number && y instanceof Number ? arith((Number) x, (Number) y) : null;
		}
		int c;
		if (x instanceof Number && y instanceof Number) {
			// Two integral values compare exactly as longs, and any other number pair as doubles,
			// so 3 = 3.0 is true.
			c = integral(x) && integral(y) ? Long.compare(((Number) x).longValue(), ((Number) y).longValue())
					: Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
		} else if (x.getClass() == y.getClass() && op <= NE) {
			// Equal non-number classes get here only for = and <>, comparing strings or booleans
			// by equals.
			c = x.equals(y) ? 0 : 1;
		} else {
			// values of unlike types, and strings or booleans ordered, compare false
			return false;
		}
		switch (op) {
		case EQ:
			return c == 0;
		case NE:
			return c != 0;
		case LT:
			return c < 0;
		case LE:
			return c <= 0;
		case GT:
			return c > 0;
		default:
			return c >= 0;
		}
	}

	private Object arith(Number x, Number y) {
		if (integral(x) && integral(y)) {
			long p = x.longValue(), q = y.longValue();
			// Integer division by zero gives null, while the double branch below yields an
			// infinity or NaN.
			if (op == DIV && q == 0) {
				return null;
			}
			return op == ADD ? p + q : op == SUB ? p - q : op == MUL ? p * q : p / q;
		}
		double p = x.doubleValue(), q = y.doubleValue();
		return op == ADD ? p + q : op == SUB ? p - q : op == MUL ? p * q : p / q;
	}

	private static boolean integral(Object n) {
		return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
	}

	@Override
	public Object check() throws ParseException {
		Object x = a.check(), y = b == null ? null : b.check();
		if (op <= NOT) {
			need(x, Boolean.class);
			need(y, Boolean.class);
		} else if (op <= NE) {
			// Only = and <> reach this test: two known, different operand classes, such as number
			// against string, are rejected here.
			if (op > LIKE && x != null && y != null && x != y) {
				throw new ParseException("cannot compare " + name(x) + " with " + name(y));
			}
		} else {
			need(x, Number.class);
			need(y, Number.class);
		}
		return op >= ADD ? Number.class : Boolean.class;
	}

	private static void need(Object type, Class<?> wanted) throws ParseException {
		if (type != null && type != wanted) {
			throw new ParseException(name(wanted) + " expected where the selector has a " + name(type));
		}
	}

	private static String name(Object type) {
		return ((Class<?>) type).getSimpleName().toLowerCase();
	}
}
