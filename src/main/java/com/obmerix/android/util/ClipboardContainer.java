package com.obmerix.android.util;

/**
 * What the user copied inside the app: slot 0 a file descriptor, slot 1 the peer that has it.
 */
public class ClipboardContainer {

    private Object[] _objs = new Object[0];

    public void setObjs(Object... objs) {
        _objs = objs;
    }

    public Object getObj(int index) {
        return _objs[index];
    }

    public boolean isEmpty() {
        return _objs.length == 0;
    }
}
