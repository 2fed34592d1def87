/*
 * Placeholder controller for the flex list fragment that shows a single text hint cell instead of
 * list content, rebuilding it on every resume.
 */
package com.quadavia.Controllers;

import com.google.gson.JsonObject;
import com.quadavia.FlexList.Model.FlexCellDesc;
import com.quadavia.MainActivity;
import com.quadavia.R;
import com.quadavia.Views.FlexListViewFragment;

public class EmptyViewController extends BaseController<MainActivity, FlexListViewFragment>
{
    public static JsonObject arguments() {
        // Only "class" is set, so the JSON text is always the same and ControllerHub keeps a
        // single shared instance.
        JsonObject rt = new JsonObject();
        rt.addProperty("class", EmptyViewController.class.getName());
        return rt;
    }

    /**
     * The arguments are ignored; the title is the only setup.
     */
    public EmptyViewController(JsonObject createArgs) {
        titleID = R.string.empty;
    }

    @Override
    public void onResumeController() {
        super.onResumeController();
        refillView();
    }

    @Override
    public boolean refillView() {
        fragment.showCellAsAlternativeView(FlexCellDesc.cellWithText("Dieser View ist leer / Empty view", FlexCellDesc.Mode.text_block),
                "empty_hint");
        return true;
    }
}
