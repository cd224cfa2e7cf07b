/*
 * Single-method test that answers whether a given int passes.
 */
package com.talravio.school.listener;

public interface IntChecker {
    boolean accept(int no);
}
