package com.soldavio.lianya.Liveview;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

/**
 * Changes constraints of a ConstraintLayout's children in code. begin() copies the layout's
 * current constraints into a ConstraintBegin; its calls edit that copy and commit() applies it to
 * the layout. The layout's own id may be given as a target and means the parent.
 */
public class ConstraintUtil {

    private final ConstraintLayout mConstraintLayout;

    public ConstraintUtil(ConstraintLayout constraintLayout) {
        mConstraintLayout = constraintLayout;
    }

    public ConstraintBegin begin() {
        ConstraintSet set = new ConstraintSet();
        set.clone(mConstraintLayout);
        return new ConstraintBegin(set);
    }

    public class ConstraintBegin {

        private final ConstraintSet mSet;

        ConstraintBegin(ConstraintSet set) {
            mSet = set;
        }

        /**
         * Drops every constraint and the size of the view. Size not set again afterwards is 0,
         * which is match-constraint: the view spans between its constraints.
         */
        public ConstraintBegin clear(int viewId) {
            mSet.clear(viewId);
            return this;
        }

        public ConstraintBegin Start_toStartOf(int startId, int endId) {
            mSet.connect(startId, ConstraintSet.START, target(endId), ConstraintSet.START);
            return this;
        }

        public ConstraintBegin End_toEndOf(int startId, int endId) {
            mSet.connect(startId, ConstraintSet.END, target(endId), ConstraintSet.END);
            return this;
        }

        public ConstraintBegin Top_toTopOf(int startId, int endId) {
            mSet.connect(startId, ConstraintSet.TOP, target(endId), ConstraintSet.TOP);
            return this;
        }

        public ConstraintBegin Top_toBottomOf(int startId, int endId) {
            mSet.connect(startId, ConstraintSet.TOP, target(endId), ConstraintSet.BOTTOM);
            return this;
        }

        public ConstraintBegin Bottom_toBottomOf(int startId, int endId) {
            mSet.connect(startId, ConstraintSet.BOTTOM, target(endId), ConstraintSet.BOTTOM);
            return this;
        }

        /**
         * ratio as in layout XML, for example "h,16:10": the height follows the width.
         */
        public ConstraintBegin setDimensionRatio(int viewId, String ratio) {
            mSet.setDimensionRatio(viewId, ratio);
            return this;
        }

        public ConstraintBegin setHeight(int viewId, int height) {
            mSet.constrainHeight(viewId, height);
            return this;
        }

        /**
         * Applies the edited constraints. The ConstraintBegin stays usable, and a later commit
         * applies all edits again.
         */
        public void commit() {
            mSet.applyTo(mConstraintLayout);
        }

        private int target(int id) {
            return id == mConstraintLayout.getId() ? ConstraintSet.PARENT_ID : id;
        }
    }
}
