package com.caldaro.oishare.view;

/** Another name of {@link ToastHelper}: makeText(Context, text or resource id, duration). */
public abstract class MessageToast extends ToastHelper {
}
