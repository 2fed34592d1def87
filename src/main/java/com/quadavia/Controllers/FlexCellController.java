package com.quadavia.Controllers;

import com.google.gson.JsonObject;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.FlexList.Model.FlexCellViewHolder;
import com.quadavia.Utils.MyThreads;

/**
 * Click listener for flex cells that also supplies the controller owning the fragment and decides
 * when a cell is drawn as selected.
 */
public abstract class FlexCellController extends MyThreads.View_OnClickListener
{
    public abstract BaseController getFragmentController();
    public abstract boolean shouldShowSelected(FlexCellDesc cellDesc, FlexCellViewHolder cell, JsonObject transitionArguments);
}
