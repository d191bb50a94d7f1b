/*
 * Wraps a native address as an opaque handle that Java code can pass along but cannot use
 * directly.
 */
package com.obmerix.jlibtorrent.swig;

public class SWIGTYPE_p_io_context {
    private transient long swigCPtr;

    protected SWIGTYPE_p_io_context(long cPtr, boolean futureUse) {
        swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_io_context() {
        swigCPtr = 0;
    }
}
