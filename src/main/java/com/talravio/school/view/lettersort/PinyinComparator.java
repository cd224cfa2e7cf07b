/*
 * Orders strings by their pinyin, ignoring case, through the shared CharacterParser; a null string
 * compares as "".
 */
package com.talravio.school.view.lettersort;

import java.util.Comparator;

/**
 * 按名字的拼音排序
 */
public class PinyinComparator implements Comparator<String> {

	@Override
	public int compare(String a, String b) {
		CharacterParser parser = CharacterParser.getInstance();
		return parser.toPinyin(a).compareToIgnoreCase(parser.toPinyin(b));
	}
}
