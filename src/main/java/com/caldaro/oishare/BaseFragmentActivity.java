package com.caldaro.oishare;

/**
 * Name under which most screens extend the app's base activity; everything is in BaseActivity.
 */
public abstract class BaseFragmentActivity extends BaseActivity {
}
