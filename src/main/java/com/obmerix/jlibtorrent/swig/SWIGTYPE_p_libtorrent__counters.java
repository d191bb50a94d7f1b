/*
 * Holds a native pointer as a plain long, set only by its constructors; the no-argument
 * constructor stores zero instead.
 */
package com.obmerix.jlibtorrent.swig;

public class SWIGTYPE_p_libtorrent__counters {
    private transient long swigCPtr;

    protected SWIGTYPE_p_libtorrent__counters(long cPtr, boolean futureUse) {
        swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_libtorrent__counters() {
        swigCPtr = 0;
    }
}
