package fr.lordania.tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class Misc {

	private Misc() {
	}

	/**
	 * The strings joined with sep.
	 */
	public static String joinStrings(String sep, String... strings) {
		return joinToString(sep, (Object[]) strings);
	}

	/**
	 * The objects (String.valueOf) joined with sep.
	 */
	public static String joinToString(String sep, Object... objects) {
		StringBuilder sb = new StringBuilder();
		if (objects != null)
			for (int i = 0; i < objects.length; i++) {
				if (i > 0)
					sb.append(sep);
				sb.append(String.valueOf(objects[i]));
			}
		return sb.toString();
	}

	/**
	 * The elements (String.valueOf) joined with sep.
	 */
	public static String joinToString(String sep, Iterable<?> objects) {
		StringBuilder sb = new StringBuilder();
		if (objects != null) {
			boolean first = true;
			for (Object o : objects) {
				if (first)
					first = false;
				else
					sb.append(sep);
				sb.append(String.valueOf(o));
			}
		}
		return sb.toString();
	}

	/**
	 * Splits s on sep, where a doubled sep stands for one literal sep ("a;;b;c" gives "a;b" and
	 * "c"); empty items are dropped. A null s gives an empty array.
	 */
	public static String[] splitDobleSep(String sep, String s) {
		List<String> res = new ArrayList<String>();
		if (s == null)
			return new String[0];
		StringBuilder item = new StringBuilder();
		int i = 0;
		final int n = s.length(), l = sep.length();
		while (i < n) {
			if (l > 0 && s.startsWith(sep, i)) {
				if (s.startsWith(sep, i + l)) {
					item.append(sep);
					i += 2 * l;
					continue;
				}
				if (item.length() > 0)
					res.add(item.toString());
				item.setLength(0);
				i += l;
			} else {
				item.append(s.charAt(i));
				i++;
			}
		}
		if (item.length() > 0)
			res.add(item.toString());
		return res.toArray(new String[res.size()]);
	}

	/**
	 * Removes in place the later duplicates of list (first occurrences kept in their order) and
	 * returns it.
	 */
	public static <T> List<T> filterUniq(List<T> list) {
		if (list == null)
			return null;
		Set<T> seen = new HashSet<T>();
		for (Iterator<T> it = list.iterator(); it.hasNext();)
			if (!seen.add(it.next()))
				it.remove();
		return list;
	}
}
