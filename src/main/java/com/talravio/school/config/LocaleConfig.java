/*
 * Holds the app-wide language code as a mutable static, defaulting to "zh".
 */
package com.talravio.school.config;

/**
 * 语言设定
 */
public final class LocaleConfig
{
    public static String language = "zh";
}
