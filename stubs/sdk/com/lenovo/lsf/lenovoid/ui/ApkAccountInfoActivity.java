/*
 * Stand-in for the sign-in SDK's account page of its stand-alone app mode
 * (com.lenovo.lsf.lenovoid.ui.ApkAccountInfoActivity).
 */
package com.lenovo.lsf.lenovoid.ui;

/** The same page as AccountInfoActivity: the stand-in has one account store for both modes. */
public class ApkAccountInfoActivity extends AccountInfoActivity {
}
