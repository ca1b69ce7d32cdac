/*
 * Stand-in (test only): the little SQL a phone's content providers would run for the device
 * stand-ins ContactsStandIn and CallLogStandIn, over rows kept in memory. It answers a projection,
 * a selection of simple terms joined by AND/OR ("col = ?", "col LIKE ?", "?", "1", numbers or
 * quoted literals), the old ") GROUP BY (col" suffix some callers append to a selection, and a
 * "col [ASC|DESC], ..." sort order. Anything else is rejected with SQLiteException, as SQLite
 * would reject bad SQL.
 */
package standin;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InMemoryTable {

	private static final Pattern TERM = Pattern.compile("(\\w+)\\s*(=|==|!=|<>|LIKE)\\s*(\\?|'[^']*'|-?\\d+)", Pattern.CASE_INSENSITIVE);

	private InMemoryTable() {
	}

	/** Rows are column-to-value maps; columns lists every column a null projection returns. */
	public static Cursor query(List<Map<String, Object>> rows, String[] columns, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] cols = projection != null ? projection : columns;
		for (String c : cols)
			if (!Arrays.asList(columns).contains(c))
				throw new IllegalArgumentException("Invalid column " + c);

		String where = selection, groupBy = null;
		if (selection != null) {
			Matcher g = Pattern.compile("\\)\\s*GROUP BY\\s*\\(\\s*(\\w+)\\s*$", Pattern.CASE_INSENSITIVE).matcher(selection);
			if (g.find()) {
				where = selection.substring(0, g.start());
				groupBy = g.group(1);
			}
		}
		List<List<Object[]>> condition = parse(where, selectionArgs);

		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Set<String> groups = new HashSet<String>();
		for (Map<String, Object> row : rows)
			if (matches(row, condition) && (groupBy == null || groups.add(String.valueOf(row.get(groupBy)))))
				result.add(row);
		sort(result, sortOrder);

		MatrixCursor cursor = new MatrixCursor(cols);
		for (Map<String, Object> row : result) {
			Object[] values = new Object[cols.length];
			for (int i = 0; i < cols.length; i++)
				values[i] = row.get(cols[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	/** OR of ANDs; each term is {column or null, operator, value}. */
	private static List<List<Object[]>> parse(String where, String[] args) {
		List<List<Object[]>> ors = new ArrayList<List<Object[]>>();
		if (where == null || where.trim().length() == 0)
			return ors;
		int arg = 0;
		for (String or : where.trim().split("(?i)\\s+OR\\s+")) {
			List<Object[]> ands = new ArrayList<Object[]>();
			for (String term : or.trim().split("(?i)\\s+AND\\s+")) {
				term = term.trim();
				Matcher m = TERM.matcher(term);
				if (m.matches()) {
					String value = m.group(3);
					if (value.equals("?"))
						value = args[arg++];
					else if (value.startsWith("'"))
						value = value.substring(1, value.length() - 1);
					ands.add(new Object[] { m.group(1), m.group(2).toUpperCase(), value });
				} else if (term.equals("?")) {
					ands.add(new Object[] { null, "CONST", args[arg++] });
				} else if (term.matches("-?\\d+")) {
					ands.add(new Object[] { null, "CONST", term });
				} else {
					throw new SQLiteException("near \"" + term + "\": syntax error");
				}
			}
			ors.add(ands);
		}
		return ors;
	}

	private static boolean matches(Map<String, Object> row, List<List<Object[]>> condition) {
		if (condition.isEmpty())
			return true;
		for (List<Object[]> ands : condition) {
			boolean all = true;
			for (Object[] t : ands)
				all &= holds(row, t);
			if (all)
				return true;
		}
		return false;
	}

	private static boolean holds(Map<String, Object> row, Object[] term) {
		String op = (String) term[1], value = (String) term[2];
		if (op.equals("CONST"))
			return value != null && !value.matches("-?0*(\\.0*)?");
		if (!row.containsKey(term[0]))
			throw new SQLiteException("no such column: " + term[0]);
		Object cell = row.get(term[0]);
		if (cell == null || value == null)
			return false;
		if (op.equals("LIKE"))
			return like(cell.toString(), value);
		boolean equal = compare(cell, value) == 0;
		return op.startsWith("=") ? equal : !equal;
	}

	/** SQL LIKE: % any run, _ one character, ASCII letters case-insensitive. */
	static boolean like(String text, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
	}

	/** Numbers compare as numbers, anything else as text ignoring case; null sorts first. */
	private static int compare(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		String sa = a.toString(), sb = b.toString();
		if (sa.matches("-?\\d+(\\.\\d+)?") && sb.matches("-?\\d+(\\.\\d+)?"))
			return Double.compare(Double.parseDouble(sa), Double.parseDouble(sb));
		// Text sorts ignoring case first, so "a" comes before "B"; SQLite's default binary
		// collation puts "B" first.
		int c = sa.compareToIgnoreCase(sb);
		return c != 0 ? c : sa.compareTo(sb);
	}

	private static void sort(List<Map<String, Object>> rows, String sortOrder) {
		if (sortOrder == null || sortOrder.trim().length() == 0)
			return;
		final List<String[]> keys = new ArrayList<String[]>();
		for (String part : sortOrder.split(",")) {
			String[] words = part.trim().split("\\s+");
			if (!words[0].matches("\\w+"))
				throw new SQLiteException("bad sort order: " + sortOrder);
			keys.add(new String[] { words[0], words[words.length - 1].equalsIgnoreCase("DESC") ? "DESC" : "ASC" });
		}
		Collections.sort(rows, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				for (String[] k : keys) {
					int c = InMemoryTable.compare(a.get(k[0]), b.get(k[0]));
					if (c != 0)
						return k[1].equals("DESC") ? -c : c;
				}
				return 0;
			}
		});
	}
}
