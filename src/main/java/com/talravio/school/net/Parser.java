/*
 * Abstract serializable base whose parser method maps a value to one of the same type.
 */
package com.talravio.school.net;

import java.io.Serializable;

/**
 * 字符串解析器的抽象类
 */
public abstract class Parser implements Serializable
{
    public abstract <T> T parser(T data);
}
