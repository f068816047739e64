package com.fensalor.mq.ast;

/**
 * A string, numeric (Long or Double) or boolean literal.
 */
final class ASTLiteral extends AbstractNode {

	final Object value;

	ASTLiteral(Object value) {
		this.value = value;
	}

	@Override
	public Object eval(Object msg) {
		return value;
	}

	@Override
	public Object check() {
		// Long and Double both report Number.class, so check lets them be compared with each
		// other.
		return value instanceof Number ? Number.class : value.getClass();
	}
}
