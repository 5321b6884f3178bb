/*
 * Application class for the app; it adds nothing and takes all its behavior from BitApplication.
 */
package com.bit.mobilewaiter;

import bit.lib.common.BitApplication;

public class MyApplication extends BitApplication {

}
