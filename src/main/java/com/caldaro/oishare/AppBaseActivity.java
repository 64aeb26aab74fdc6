package com.caldaro.oishare;

/**
 * Name under which the remote control screens extend the app's base activity; everything is in
 * BaseActivity.
 */
public abstract class AppBaseActivity extends BaseFragmentActivity {
}
