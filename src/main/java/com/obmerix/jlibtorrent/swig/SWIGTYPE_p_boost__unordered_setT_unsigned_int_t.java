/*
 * Wraps a native pointer, kept as a long, in an opaque Java type whose value the package reads
 * back through getCPtr.
 */
package com.obmerix.jlibtorrent.swig;

public class SWIGTYPE_p_boost__unordered_setT_unsigned_int_t {
  private long swigCPtr;

  protected SWIGTYPE_p_boost__unordered_setT_unsigned_int_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_boost__unordered_setT_unsigned_int_t() {
    swigCPtr = 0L;
  }

  protected static long getCPtr(SWIGTYPE_p_boost__unordered_setT_unsigned_int_t obj) {
    // A null wrapper gives 0L, the same value the no-argument constructor stores.
    return (obj == null) ? 0L : obj.swigCPtr;
  }
}
