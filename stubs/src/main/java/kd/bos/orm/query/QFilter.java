// Stand-in for the kd.bos platform: a filter on a property path, joined with others by and/or from left to right.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nest = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nest.add(new Object[] { "and", filter });
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nest.add(new Object[] { "or", filter });
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Every property path this filter and the ones joined to it read. */
	public List<String> properties() {
		List<String> result = new ArrayList<>();
		result.add(property);
		for (Object[] n : nest) {
			result.addAll(((QFilter) n[1]).properties());
		}
		return result;
	}

	/** Whether a row passes, the resolver giving each property path's value on that row. */
	public boolean test(Function<String, Object> resolver) {
		// Rows are matched here in Java, with values compared as numbers, dates or trimmed text.
		// The platform's QFilter is turned into SQL, and the database does the matching.
		boolean result = compare(resolver.apply(property));
		for (Object[] n : nest) {
			boolean next = ((QFilter) n[1]).test(resolver);
			result = "and".equals(n[0]) ? result && next : result || next;
		}
		return result;
	}

	private boolean compare(Object actual) {
		switch (cp) {
		case "=":
			return same(actual, value);
		case "!=":
			return actual != null && !same(actual, value);
		case "in":
			return values().stream().anyMatch(v -> same(actual, v));
		case "not in":
			return values().stream().noneMatch(v -> same(actual, v));
		case "is null":
			return actual == null || actual instanceof Number && ((Number) actual).longValue() == 0L;
		default:
			if (actual == null || value == null) {
				return false;
			}
			int c = order(actual, value);
			return "<".equals(cp) ? c < 0 : "<=".equals(cp) ? c <= 0 : ">".equals(cp) ? c > 0 : c >= 0;
		}
	}

	private Collection<?> values() {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		return Collections.singletonList(value);
	}

	private static Object plain(Object v) {
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	private static BigDecimal number(Object v) {
		if (v instanceof Number) {
			return new BigDecimal(String.valueOf(v));
		}
		try {
			return new BigDecimal(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static boolean same(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = number(a);
			BigDecimal y = number(b);
			return x != null && y != null && x.compareTo(y) == 0;
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		return String.valueOf(a).trim().equals(String.valueOf(b).trim());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int order(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a instanceof Number || b instanceof Number) {
			return number(a).compareTo(number(b));
		}
		return ((Comparable) a).compareTo(b);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value);
		for (Object[] n : nest) {
			s.append(' ').append(n[0]).append(' ').append(n[1]);
		}
		return s.append(')').toString();
	}
}
