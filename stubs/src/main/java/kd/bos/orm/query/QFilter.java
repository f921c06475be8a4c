/*
 * Filters here are checked against in-memory rows, and no query text is built. `of` reads a single
 * comparison with one regex; any other expression throws. `and` and `or` add to this filter and
 * return it. `test` checks this filter, then each joined filter in the order it was added, with no
 * precedence between them: a.or(b).and(c) gives (a || b) && c. `compare` orders numbers, numeric
 * text and dates by value, and other values as text.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform's query filter: a field (a dotted path follows referenced rows)
 * compared with a value by =, <>, !=, >, >=, <, <=, in, not in, like; filters join with and/or.
 * {@link #of} reads a plain expression such as "1=1", "number = ?" or "id <> basedatafield.id".
 */
public class QFilter {

    private static final Pattern EXPRESSION = Pattern.compile("\\s*([\\w.]+|'[^']*'|\\?)\\s*(<>|!=|>=|<=|=|>|<)\\s*([\\w.]+|'[^']*'|\\?)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean valueIsField;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean valueIsField) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.valueIsField = valueIsField;
    }

    /** A filter from a plain expression "left op right", each side a field, a number, a 'text' or "?". */
    public static QFilter of(String expression, Object... params) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("QFilter stand-in cannot read: " + expression);
        }
        int[] next = {0};
        Object left = literal(matcher.group(1), params, next);
        Object right = literal(matcher.group(3), params, next);
        if (left instanceof Field) {
            return new QFilter(((Field) left).name, matcher.group(2), right instanceof Field ? ((Field) right).name : right, right instanceof Field);
        }
        // A constant condition such as 1=1.
        return new QFilter(null, compare(left, right, matcher.group(2)) ? "true" : "false", null);
    }

    private static Object literal(String text, Object[] params, int[] next) {
        if ("?".equals(text)) {
            return params[next[0]++];
        }
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text);
        }
        return new Field(text);
    }

    private static final class Field {
        private final String name;

        private Field(String name) {
            this.name = name;
        }
    }

    public QFilter and(QFilter other) {
        joined.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        joined.add(new Object[] {"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Stand-in only: whether the row passes the filter, the joined ones taken left to right. */
    public boolean test(DynamicObject row) {
        boolean passes = testSelf(row);
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).test(row);
            passes = "and".equals(join[0]) ? passes && other : passes || other;
        }
        return passes;
    }

    private boolean testSelf(DynamicObject row) {
        if (property == null) {
            return "true".equals(cp);
        }
        Object actual = value(row.get(property));
        Object expected = valueIsField ? value(row.get((String) value)) : value;
        switch (cp) {
            case "in":
                return values(expected).stream().anyMatch(v -> compare(actual, v, "="));
            case "not in":
                return values(expected).stream().noneMatch(v -> compare(actual, v, "="));
            case "like":
                String pattern = Pattern.quote(String.valueOf(expected)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && String.valueOf(actual).matches(pattern);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                return compare(actual, expected, cp);
        }
    }

    private static Object value(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return List.of(value);
    }

    /** Numbers (and dates) compare by value, everything else as text. */
    private static boolean compare(Object left, Object right, String cp) {
        int order;
        if (left == null || right == null) {
            boolean same = Objects.equals(left, right);
            return "=".equals(cp) ? same : ("<>".equals(cp) || "!=".equals(cp)) && !same;
        }
        if (left instanceof Date && right instanceof String || right instanceof Date && left instanceof String) {
            left = left instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(left) : left;
            right = right instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(right) : right;
        }
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        order = leftNumber != null && rightNumber != null ? leftNumber.compareTo(rightNumber) : String.valueOf(left).compareTo(String.valueOf(right));
        switch (cp) {
            case "=":
                return order == 0;
            case "<>":
            case "!=":
                return order != 0;
            case ">":
                return order > 0;
            case ">=":
                return order >= 0;
            case "<":
                return order < 0;
            case "<=":
                return order <= 0;
            default:
                throw new UnsupportedOperationException("QFilter stand-in: " + cp);
        }
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        if (value instanceof Number || value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(value.toString());
        }
        return null;
    }
}
