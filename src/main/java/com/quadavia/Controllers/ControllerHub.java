/*
 * Turns a navigation choice into controller creation arguments, and creates or reuses controllers
 * from such JSON arguments through a static cache. Arguments with a "class" property are cached
 * under their full JSON text and built by reflection on a cache miss. Arguments without one only
 * look up an existing entry by "controller_id". Dialog controllers are kept in a separate set, get
 * increasing numbers on registration, and are found again by the fragment ID each one reports.
 */
package com.quadavia.Controllers;

import com.google.gson.JsonObject;
import com.quadavia.Utils.CmnUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ControllerHub
{
    public enum Views {
        Home, MyProfile, MyLists, Contacts, Settings
    }

    /**
     * Holds two kinds of key: the JSON text of "class" arguments, or a "controller_id" value added
     * through addController. This class never removes entries.
     */
    static HashMap<String, BaseController> controllerCache = new HashMap<>();

    public static JsonObject argumentsForMainView(Views selectedNavDrawerItem) {
        // Without a logged-in user no main view is offered, so callers get null.
        if (LoginController.getLoggedInUser() == null)
            return null;
        switch(selectedNavDrawerItem) {
            case Home:
                return HomeController.arguments();
            case MyProfile:
                return ProfileController.arguments(null);
            case MyLists:
                return ActivityController.argumentsForRootController();
            case Contacts:
                return ContactsController.arguments(false);
            case Settings:
                return SettingsController.arguments();
        }
        return null;
    }

    private static int dialogFragmentUIDCounter = 0;
    private static Set<BaseController> dialogControllers = new HashSet<>();


    public static int registerDialogFragment(BaseController controller) {
        // The counter is pre-incremented, so the first ID handed out is 1.
        int rt  = ++dialogFragmentUIDCounter;
        dialogControllers.add(controller);
        return rt;
    }

    public static BaseController getDialogControllerByFragmentID(int fragmentID) {
        // Linear scan that compares each controller's own getDialogFragmentID; it returns null
        // when none matches.
        for (BaseController controller: dialogControllers) {
            if (controller.getDialogFragmentID() == fragmentID)
                return controller;
        }
        return null;
    }

    public static BaseController getController(JsonObject createArgs) {
        if (createArgs == null)
            return null;
        if (createArgs.has("class")) {

            // Two argument objects share a controller only if their JSON text is identical, so the
            // same properties in a different order create a second instance.
            String key = createArgs.toString();

            BaseController rt = controllerCache.get(key);
            if (rt == null) {
                try {
                    // Needs a public constructor taking a JsonObject; on any failure rt stays
                    // null, nothing is cached, and the next call tries again.
                    rt = (BaseController)Class.forName(CmnUtils.attrAsString(createArgs, "class")).getConstructor(
                            JsonObject.class).newInstance(createArgs);
                    // Set only after construction, so constructors must use their parameter rather
                    // than this field.
                    rt.createArgs = createArgs;

                    addController(key, rt);

                } catch (Exception e) {
                    // must not happen, return null
                    CmnUtils.handleException(e);
                }
            }
            return rt;

        } else {
            // This branch never creates anything, so it returns null for an ID that was never
            // added.
            String key = CmnUtils.attrAsString(createArgs, "controller_id");
            return controllerCache.get(key);
        }
    }

    public static void addController(String key, BaseController controller) {
        // An existing entry under the same key is replaced.
        controllerCache.put(key, controller);
    }
}
