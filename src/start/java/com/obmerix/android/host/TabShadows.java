/*
 * Robolectric shadows that let the framework's own tab code run, with tab activities hosted as
 * ActivityControllers. The empty shadows add no method bodies of their own.
 * ControllerActivityManager keeps one controller per tab id plus the current id and a flag for
 * whether the host is resumed. Its dispatch methods mirror the host's lifecycle onto the children,
 * and startActivity switches the current child.
 */
package com.obmerix.android.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tabs whose content is an activity, under Robolectric (robolectric.properties names these
 * shadows). Robolectric's own TabHost and TabActivity shadows keep the tabs as bare records and its
 * ActivityThread cannot start a child activity; here the real TabHost, TabSpec, ActivityGroup and
 * TabActivity run, and LocalActivityManager starts each tab's activity with an ActivityController:
 * created when first shown, resumed while it is the shown tab of a resumed host.
 */
public final class TabShadows {

    private TabShadows() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class ControllerActivityManager {

        /**
         * Insertion order means stop and destroy visit children in the order their tabs were first
         * shown.
         */
        private final Map<String, ActivityController<? extends Activity>> _children = new LinkedHashMap<String, ActivityController<? extends Activity>>();
        private String _current;
        private boolean _resumed;

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // When a different tab is shown while the host is resumed, the old child pauses first,
            // so at most one child is resumed at a time.
            if (_resumed && _current != null && !_current.equals(id)) {
                _children.get(_current).pause();
            }
            ActivityController<? extends Activity> child = _children.get(id);
            if (child == null) {
                // The child's class is named by the intent's component; if that class is missing,
                // ClassNotFoundException propagates. Creation happens only on a tab's first
                // showing, and later switches reuse the same controller.
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                child = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
                _children.put(id, child);
            }
            // Reselecting the current tab leaves it untouched. Before the host resumes, a child
            // only reaches started, and dispatchResume resumes it later.
            if (_resumed && !id.equals(_current)) {
                child.resume();
            }
            _current = id;
            return child.get().getWindow();
        }

        /**
         * Children are created on demand in startActivity, so nothing happens when the host is
         * created.
         */
        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        @Implementation
        protected void dispatchResume() {
            _resumed = true;
            if (_current != null) {
                _children.get(_current).resume();
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            // The _resumed check keeps a second pause from reaching a child that is already
            // paused.
            if (_resumed && _current != null) {
                _children.get(_current).pause();
            }
            _resumed = false;
        }

        @Implementation
        protected void dispatchStop() {
            for (ActivityController<?> child : _children.values()) {
                child.stop();
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<?> child : _children.values()) {
                child.destroy();
            }
            // Forgetting the controllers means a later startActivity for the same id builds a new
            // child.
            _children.clear();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return _current == null ? null : _children.get(_current).get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<?> child = _children.get(id);
            return child == null ? null : child.get();
        }
    }
}
