package com.caldaro.oishare;

import app.util.CompleteListener;

/**
 * The name part of the callers use for {@link CompleteListener}: onComplete(status, body).
 */
public interface CompletionCallback extends CompleteListener {
}
