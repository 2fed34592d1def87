/*
 * Tests of ShareActivity receiving a link, an image, a share while signed out, a share of another
 * type, and a page with several images to choose from. The first constructor starts a local HTTP
 * server of shop pages that every later test reuses. Each test sends an ACTION_SEND intent to a
 * freshly built ShareActivity while MainActivity sits in the background, drives the dialogs it
 * shows, and checks the lists and pictures stored in WishDB.
 */
package com.quadavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.quadavia.Model.AttrIDs;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.Model.WishList;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShareInTest {
    /** Shop pages and their pictures, served on this machine: /product, /toys, /img/WxH.png. */
    static String pages;
    static int users;
    final AppHost host;
    /**
     * Null until shareIn runs, so tearDown winds the share activity down only if a test built it.
     */
    ActivityController<ShareActivity> share;

    public ShareInTest() throws Exception {
        host = new AppHost();
        if (pages == null) {
            // Port 0 lets the system pick a free port, which is read back below to form the base
            // address.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                // /img/WxH.png returns a blank PNG of exactly that size; /img/120x90.png, for
                // example, is 120 x 90.
                Matcher img = Pattern.compile("/img/(\\d+)x(\\d+)\\.png").matcher(path);
                byte[] out = null;
                if (img.matches()) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(Integer.parseInt(img.group(1)), Integer.parseInt(img.group(2)), BufferedImage.TYPE_INT_RGB), "png", png);
                    out = png.toByteArray();
                } else if (path.equals("/product")) {
                    // The product page gives its title, picture, price and currency only as meta
                    // properties, which is where the test's "Blue kettle" and "24.50 EUR" come
                    // from.
                    out = ("<html><head><title>Shop</title><meta property=\"og:title\" content=\"Blue kettle\">"
                            + "<meta property=\"og:image\" content=\"/img/120x90.png\"><meta property=\"product:price:amount\" content=\"24.50\">"
                            + "<meta property=\"product:price:currency\" content=\"EUR\"></head><body></body></html>").getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/toys")) {
                    // The toy page has no such meta data, only img tags of several sizes, the last
                    // one without alt text.
                    out = ("<html><head><title>Toy car</title></head><body><img src=\"/img/200x100.png\" alt=\"Front\">"
                            + "<img src=\"/img/60x60.png\" alt=\"Side\"><img src=\"/img/30x30.png\" alt=\"Tiny\"><img src=\"/img/150x60.png\" alt=\"Wide\">"
                            + "<img src=\"/img/80x80.png\" alt=\"Back\"><img src=\"/img/300x200.png\" alt=\"Box\"><img src=\"/img/10x10.png\">"
                            + "</body></html>").getBytes(StandardCharsets.UTF_8);
                }
                // Unknown paths get a 404, and a length of -1 tells the server to send no body.
                ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
                if (out != null)
                    ex.getResponseBody().write(out);
                ex.close();
            });
            http.start();
            pages = "http://127.0.0.1:" + http.getAddress().getPort();
        }
    }

    @After
    public void tearDown() throws Exception {
        if (share != null)
            share.pause().stop().destroy();
        host.close();
    }

    /** Signs in and sends the app to the background, where a share from another app finds it. */
    void signInInBackground() throws Exception {
        host.signInAtHome("share" + ++users); // a new user each test: the server keeps what others stored
        // Pausing and stopping MainActivity puts the signed-in app in the background before the
        // share arrives.
        host.controller.pause().stop();
    }

    void shareIn(Intent send) {
        share = Robolectric.buildActivity(ShareActivity.class, send).setup();
        host.idle();
    }

    /** The showing dialog that shows the text, or null. */
    static View dialogWith(CharSequence text) {
        // Only dialogs still showing count, and the first one whose view holds the text wins.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && AppHost.viewWithText(d.getWindow().getDecorView(), text) != null)
                return d.getWindow().getDecorView();
        return null;
    }

    View waitForDialogWith(CharSequence text) throws Exception {
        host.waitUntil(text.toString(), () -> dialogWith(text) != null);
        // The search runs again after the wait, because waitUntil gives back no view.
        return dialogWith(text);
    }

    void pressDialogButton(View dialogView, int which) {
        // The dialog is found by the identity of its decor view, and it must be an AlertDialog for
        // the cast.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.getWindow().getDecorView() == dialogView)
                ((AlertDialog) d).getButton(which).performClick();
        host.idle();
    }

    static WishBase onlyWishIn(ItemID listID) throws Exception {
        WishList list = listID.loadList();
        // The list must hold exactly one entry, whose wish is loaded and returned.
        assertEquals(1, list.content.size());
        return list.content.get(0).id.loadWishBase(false);
    }

    static Bitmap imageOf(WishBase wish) throws Exception {
        File jpg = WishDB.getMainFile_unchecked(wish.getImageItemID());
        return BitmapFactory.decodeFile(jpg.getPath());
    }

    @Test
    public void sharedLinkIsAnalysedAndAddedToTheChosenListThenShown() throws Exception {
        signInInBackground();
        WishBase kitchen = AppHost.addList(null, "Kitchen");
        // The shared text has words before the link, so the app must pick the URL out of the text.
        shareIn(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this " + pages + "/product"));
        View dialog = waitForDialogWith("Blue kettle");
        assertNotNull(AppHost.viewWithText(dialog, pages + "/product"));
        // Tapping the target row opens a chooser of lists; after Kitchen is picked, the add dialog
        // shows Kitchen as its target.
        host.click(dialog, host.activity.getString(R.string.title_root_list)); // the target: pick a list
        host.click(waitForDialogWith("Kitchen"), "Kitchen");
        dialog = waitForDialogWith("Kitchen");
        // The price row lies further down the dialog, so the test scrolls to it.
        assertNotNull(host.scrollTo(dialog, "24.50 EUR"));
        pressDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);

        WishBase wish = onlyWishIn(kitchen.id);
        assertEquals("Blue kettle", wish.getAttrValue(AttrIDs._title));
        assertEquals("24.50 EUR", wish.findAttrWithPattern(AttrIDs.pricePttrn).get("value").getAsString());
        assertEquals(pages + "/product", wish.findAttrWithPattern(AttrIDs.linkPttrn).get("value").getAsString());
        // The picture came from the page's meta image, which is 120 pixels wide.
        assertEquals(120, imageOf(wish).getWidth());

        pressDialogButton(waitForDialogWith(host.activity.getString(R.string.successful_added_wish)), DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog makes the share activity start MainActivity and finish.
        Intent main = shadowOf(share.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(share.get().isFinishing());
        // The intent reaches the background MainActivity as a new intent on restart, the way
        // Android hands it to a running activity.
        host.controller.restart().newIntent(main).resume();
        // This ActivityController is the app's controller class, written out in full because the
        // name clashes with Robolectric's imported class.
        host.waitUntil("the wish shown", () -> host.activity.getTopFragment().controller instanceof com.quadavia.Controllers.ActivityController
                && wish.id.equals(((com.quadavia.Controllers.ActivityController) host.activity.getTopFragment().controller).responseObject.id));
    }

    @Test
    public void sharedImageBecomesTheWishesPicture() throws Exception {
        signInInBackground();
        File png = new File(host.activity.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 64 x 48 PNG, shared as a file Uri in EXTRA_STREAM.
        shareIn(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)));
        View dialog = waitForDialogWith(host.activity.getString(R.string.add_to_new_list));
        // Confirming this dialog adds the wish to a new list under the root.
        pressDialogButton(dialog, DialogInterface.BUTTON_POSITIVE);
        WishList root = ItemID.rootItemID(null).loadList();
        // The new list is the root's first entry.
        WishBase wish = onlyWishIn(root.content.get(0).id); // in a new list
        assertEquals(host.activity.getString(R.string.unnamed), root.content.get(0).id.loadList().getAttrValue(AttrIDs._title));
        assertEquals(64, imageOf(wish).getWidth());
        // The negative button closes the share without opening the app.
        pressDialogButton(waitForDialogWith(host.activity.getString(R.string.successful_added_wish)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(share.get().isFinishing()); // back to surfing
    }

    @Test
    public void shareWhileSignedOutIsRefused() throws Exception {
        // No one is signed in for this test.
        shareIn(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, pages + "/product"));
        assertEquals(share.get().getString(R.string.error_unauthorized), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(share.get()).getNextStartedActivity().getComponent().getClassName());
        // The add dialog never appears.
        assertNull(dialogWith(share.get().getString(R.string.add_button_dlg)));
    }

    @Test
    public void aShareOfAnotherKindIsLeftAlone() throws Exception {
        signInInBackground();
        // Toasts from the sign-in are cleared so that only this share's toasts count.
        ShadowToast.reset();
        shareIn(new Intent(Intent.ACTION_SEND).setType("application/pdf"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherImagesOfThePageAreLoadedToChooseFrom() throws Exception {
        signInInBackground();
        shareIn(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, pages + "/toys"));
        View chooser = waitForDialogWith("200 x 100 - Front"); // largest first, the page's other images after them
        for (String card : new String[]{"150 x 60 - Wide", "80 x 80 - Back", "60 x 60 - Side", "300 x 200 - Box"})
            assertNotNull(card, host.scrollTo(chooser, card));
        assertNull(host.scrollTo(chooser, "30 x 30 - Tiny")); // too small
        // Picking a card makes that image the wish's picture, which the width of 300 confirms.
        host.click(chooser, "300 x 200 - Box");
        pressDialogButton(waitForDialogWith("Toy car"), DialogInterface.BUTTON_POSITIVE);
        WishList root = ItemID.rootItemID(null).loadList();
        assertEquals(300, imageOf(onlyWishIn(root.content.get(0).id)).getWidth());
    }
}
