/*
 * Keeps a native address in a long so Java code can hold and pass the handle.
 */
package com.obmerix.jlibtorrent.swig;

public class SWIGTYPE_p_std__unique_ptrT_libtorrent__disk_interface_t {
    /**
     * Being transient keeps the raw address out of Java serialization.
     */
    private transient long swigCPtr;

    protected SWIGTYPE_p_std__unique_ptrT_libtorrent__disk_interface_t(long cPtr, boolean futureUse) {
        swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_std__unique_ptrT_libtorrent__disk_interface_t() {
        swigCPtr = 0;
    }
}
