package com.allatra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * The permission name ends with the application id.
     */
    public static final String qoocotalk1108 = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.allatra.qoocotalk1108";
  }
}
