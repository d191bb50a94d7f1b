/*
 * Carries the address of a native function object as an opaque long, set once at construction and
 * never read or released within this class.
 */
package com.obmerix.jlibtorrent.swig;

public class SWIGTYPE_p_std__functionT_std__unique_ptrT_libtorrent__disk_interface_t_fio_context_R_libtorrent__counters_RF_t {
    private transient long swigCPtr;

    /**
     * The boolean argument is ignored; only the address is kept.
     */
    protected SWIGTYPE_p_std__functionT_std__unique_ptrT_libtorrent__disk_interface_t_fio_context_R_libtorrent__counters_RF_t(long cPtr, boolean futureUse) {
        swigCPtr = cPtr;
    }

    protected SWIGTYPE_p_std__functionT_std__unique_ptrT_libtorrent__disk_interface_t_fio_context_R_libtorrent__counters_RF_t() {
        swigCPtr = 0;
    }
}
