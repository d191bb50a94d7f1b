package com.obmerix.android.core;

/**
 * (skeleton)
 */
public class CoreLibrarian {
}
