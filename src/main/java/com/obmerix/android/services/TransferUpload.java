package com.obmerix.android.services;

/**
 * An upload (skeleton).
 */
public class TransferUpload {
}
