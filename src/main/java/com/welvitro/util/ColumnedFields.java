package com.welvitro.util;

import com.welvitro.collections.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for output made of "key: value" fields.
 */
public class ColumnedFields {

	/** The keys of the pairs, in order. */
	public static <K, V> List<K> getKeys(List<Pair<K, V>> pairs) {
		List<K> keys = new ArrayList<K>(pairs.size());
		for (Pair<K, V> pair : pairs) {
			keys.add(pair.getKey());
		}
		return keys;
	}
}
