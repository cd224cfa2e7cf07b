/*
 * Lazily created singleton holding one token string, empty until setToken replaces it.
 */
package com.easemob.redpacketsdk.utils;

/**
 * Holds the auth token of the signed-in user.
 */
public class TokenManager {
  private static TokenManager instance;
  private String token = "";

  public static synchronized TokenManager getInstance() {
    if (instance == null) {
      instance = new TokenManager();
    }
    return instance;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
