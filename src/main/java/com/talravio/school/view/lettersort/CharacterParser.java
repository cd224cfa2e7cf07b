/*
 * Turns text into pinyin through one lazily made ICU Transliterator instance. Chinese characters
 * are written in Latin, tone marks are stripped to ASCII, and spaces are removed.
 */
package com.talravio.school.view.lettersort;

import android.icu.text.Transliterator;

/**
 * 汉字转拼音（用于按拼音筛选名字），例如"张三"得到"zhangsan"
 */
public class CharacterParser {

	private static CharacterParser instance;

	/**
	 * The compound ID runs Han-Latin first, then Latin-ASCII, which drops the tone marks.
	 */
	private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

	public static synchronized CharacterParser getInstance() {
		if (instance == null) {
			instance = new CharacterParser();
		}
		return instance;
	}

	/**
	 * Chinese characters become toneless pinyin syllables written together; other characters stay.
	 */
	public String toPinyin(String text) {
		// Null becomes "", so callers such as PinyinComparator sort a null name as empty.
		if (text == null) {
			return "";
		}
		// Every space is removed, including spaces that were already in the input.
		return transliterator.transliterate(text).replace(" ", "");
	}
}
