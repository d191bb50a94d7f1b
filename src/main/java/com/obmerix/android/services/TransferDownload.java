package com.obmerix.android.services;

/**
 * A download (skeleton).
 */
public class TransferDownload {
}
