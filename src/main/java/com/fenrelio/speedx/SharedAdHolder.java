/*
 * Holds one FullScreenAdManager, created at class load and shared as a static field.
 */
package com.fenrelio.speedx;

final class SharedAdHolder
{

     private SharedAdHolder()
     {
     }

     public static final FullScreenAdManager instance = new FullScreenAdManager();

}
