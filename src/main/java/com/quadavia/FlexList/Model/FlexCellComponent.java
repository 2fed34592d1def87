/*
 * Defines pluggable views for a list cell's right area: each subclass keeps the click listener
 * passed to its constructor and, in createView, inflates its own layout with the area as parent
 * and then attaches that listener to one button found by ID. No subclass here uses prevNestedView,
 * so each call builds a new view; if the layout lacks the button, the view is returned without a
 * listener.
 */
package com.quadavia.FlexList.Model;

import android.view.View;
import android.view.ViewGroup;

import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;

public abstract class FlexCellComponent {
    /**
     * A null listener leaves the button with no click handler.
     */
    public View.OnClickListener onClickListener = null;

    /**
     * Returns the view to place in the right area, or the previous one to keep it.
     */
    public abstract View createView(View prevNestedView, ViewGroup areaView, FlexCellDesc item);

    public static class SearchButton extends FlexCellComponent {
        public SearchButton(View.OnClickListener listener) {
            this.onClickListener = listener;
        }

        @Override
        public View createView(View prevNestedView, ViewGroup areaView, FlexCellDesc item) {
            View rview = CmnUtils.createViewFromXml(R.layout.listcell_area_search, areaView);
            View searchView = rview.findViewById(R.id.search_button);
            if (searchView != null) {
                searchView.setOnClickListener(onClickListener);
                // Tagging the button with the cell lets one listener shared by many rows read
                // which item was clicked through getTag.
                searchView.setTag(item);
            }
            return rview;
        }
    }

    public static class MoreButton extends FlexCellComponent {
        public MoreButton(View.OnClickListener listener) {
            this.onClickListener = listener;
        }

        @Override
        public View createView(View prevNestedView, ViewGroup areaView, FlexCellDesc item) {
            View rview = CmnUtils.createViewFromXml(R.layout.listcell_area_more, areaView);
            View moreView = rview.findViewById(R.id.more_button);
            if (moreView != null) {
                moreView.setOnClickListener(onClickListener);
                // Set for the same reason as in SearchButton: the shared listener finds the
                // clicked item through the tag.
                moreView.setTag(item);
            }
            return rview;
        }
    }

    public static class AddContactButton extends FlexCellComponent {
        public AddContactButton(View.OnClickListener listener) {
            this.onClickListener = listener;
        }

        @Override
        public View createView(View prevNestedView, ViewGroup areaView, FlexCellDesc item) {
            View rview = CmnUtils.createViewFromXml(R.layout.listcell_area_r_addcontact, areaView);
            View buttonView = rview.findViewById(R.id.contact_button);
            if (buttonView != null) {
                // Unlike the search and more buttons, no tag is set here, so the listener cannot
                // read an item from the clicked view.
                buttonView.setOnClickListener(onClickListener);
            }
            return rview;
        }
    }

    public static class InContactsButton extends FlexCellComponent {
        public InContactsButton(View.OnClickListener listener) {
            this.onClickListener = listener;
        }

        @Override
        public View createView(View prevNestedView, ViewGroup areaView, FlexCellDesc item) {
            View rview = CmnUtils.createViewFromXml(R.layout.listcell_area_r_incontacts, areaView);
            View buttonView = rview.findViewById(R.id.contact_button);
            if (buttonView != null) {
                // Same wiring as AddContactButton; only the inflated layout differs, and no tag is
                // set.
                buttonView.setOnClickListener(onClickListener);
            }
            return rview;
        }
    }

    public static class DeleteButton extends FlexCellComponent {
        public DeleteButton(View.OnClickListener listener) {
            this.onClickListener = listener;
        }

        @Override
        public View createView(View prevNestedView, ViewGroup areaView, FlexCellDesc item) {
            View rview = CmnUtils.createViewFromXml(R.layout.listcell_area_delete, areaView);
            View buttonView = rview.findViewById(R.id.delete_button);
            if (buttonView != null) {
                // No item tag is set here either, so the listener must know its target cell some
                // other way.
                buttonView.setOnClickListener(onClickListener);
            }
            return rview;
        }
    }
}
