package com.talbemex.discover.utils;

/**
 * The app's account with the resolver, handed to ResolverService.init.
 */
public class TalbemexUser {
  private static final String USER = "appcoin";
  private static final String KEY = "appcoin-resolver-key";

  public static String getUser() {
    return USER;
  }

  public static String getKey() {
    return KEY;
  }
}
