package com.caldaro.oishare.remocon;

/**
 * Remote-control screen for cameras with remote protocol 2.00 and other versions not listed. It
 * works like the 2.10 live-view screen.
 */
public class RemoconV20Activity extends RemoconV21Activity {
}
