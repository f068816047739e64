/*
 * Checks selector parsing and evaluation against one fixed property map. The cases cover
 * comparison, arithmetic, BETWEEN, IN, LIKE with ESCAPE, and three-valued logic where a missing
 * property or a division by zero is unknown. Malformed selectors must be refused with
 * ParseException. assertSelects passes the selector text as the assertion message, so a failing
 * case names itself.
 */
package com.fensalor.mq.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Message selectors as the broker makes them (JmsUtils.createMessageSelector) and applies them to
 * a message's property map (what MappedSelector.isSelected does with WireMessage.toMap()).
 */
public class SelectorTest {

	/**
	 * The initializer fills the map anew for each test instance, with Integer, Double and String
	 * values.
	 */
	private final Map<String, Object> message = new HashMap<String, Object>();
	{
		message.put("JMSPriority", 4);
		message.put("JMSDeliveryMode", "PERSISTENT");
		message.put("color", "red");
		message.put("size", 5);
		message.put("weight", 2.5d);
		message.put("code", "AB_12");
	}

	private void assertSelects(boolean expected, String selector) throws ParseException {
		assertEquals(selector, expected, JmsUtils.createMessageSelector(selector).getAdaptedSelector().isSelected(message));
	}

	@Test
	public void comparisonArithmeticBetweenIn() throws ParseException {
		assertSelects(true, "JMSPriority BETWEEN 3 AND 5 AND color IN ('blue', 'red')");
		assertSelects(true, "size * 2 + 1 = 11 AND weight / 2 < 1.5 AND JMSDeliveryMode <> 'NON_PERSISTENT'");
		assertSelects(false, "size NOT BETWEEN 1 AND 9");
		assertSelects(false, "color IN ('green', 'blue') OR size - 5 <> 0");
	}

	@Test
	public void missingPropertyIsUnknown() throws ParseException {
		assertSelects(false, "missing > 1");
		// NOT of unknown is still unknown, so this is not selected either.
		assertSelects(false, "NOT (missing > 1)");
		// NOT IN on a missing property is unknown, and unknown AND true stays unknown, so it is
		// not selected.
		assertSelects(false, "missing NOT IN ('a') AND color = 'red'");
		// OR with a true side is true even when the other side is unknown.
		assertSelects(true, "missing > 1 OR color = 'red'");
		assertSelects(true, "missing IS NULL AND color IS NOT NULL");
	}

	@Test
	public void integerDivisionByZeroIsUnknown() throws ParseException {
		// size is an Integer, so 5 / 0 is integer division; it must give unknown rather than
		// throw.
		assertSelects(false, "size / 0 = 1");
		assertSelects(true, "size / 0 = 1 OR color = 'red'");
	}

	@Test
	public void likeWithEscape() throws ParseException {
		// The escaped underscore is literal. So A, then any one character (B), then _, then
		// anything matches AB_12. The next pattern needs _ straight after A, but B is there.
		assertSelects(true, "code LIKE 'A_!_%' ESCAPE '!'");
		assertSelects(false, "code LIKE 'A!_%' ESCAPE '!'");
		assertSelects(false, "code NOT LIKE 'AB%'");
	}

	@Test
	public void malformedSelectorIsRefused() {
		// The cases are, in turn: an unterminated string, BETWEEN without AND, arithmetic with no
		// comparison, and a string literal compared with a number.
		for (String selector : new String[] { "color = 'red", "size BETWEEN 1", "size + 1", "'red' = 1" }) {
			assertThrows(selector, ParseException.class, () -> JmsUtils.createMessageSelector(selector));
		}
	}
}
