/*
 * Describes one row of a flexible RecyclerView list and binds it to views. A Mode chooses the
 * inner layout, and the header fields (switch, title, gripper, right component) choose the outer
 * layout. Static factories fill the mode and content for common row kinds, and setters that return
 * this let callers chain header settings onto them. refreshViews then fills a FlexCellViewHolder,
 * picking which views to touch by mode. The ImgData subclasses load a row image from a URL, a
 * bitmap, a resource, generated initials or a local item file. User edits come back through
 * onEditFieldChanged, which updates Subtitle and sets editFieldChanged.
 */
package com.quadavia.FlexList.Model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.mikepenz.iconics.Iconics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quadavia.Controllers.Sync.WishUser;
import com.quadavia.Model.AttrIDs;
import com.quadavia.Model.ItemID;
import com.quadavia.Model.WishBase;
import com.quadavia.Model.WishDB;
import com.quadavia.R;
import com.quadavia.Utils.CmnUtils;
import com.quadavia.Utils.ImageUtils;
import com.quadavia.Utils.StringUtils;
import com.quadavia.WishExploreApp;

import java.io.File;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;

public class FlexCellDesc
{
    public static enum OuterViewMode
    {
        outerview_empty, // without switch/title header
        outerview_1,
        outerview_end
    }

    /**
     * outerview_end, and any value not listed, falls back to the empty outer layout.
     */
    static int getOuterViewID(OuterViewMode mode)
    {
        switch (mode)
        {
            case outerview_empty:
                return R.layout.listcell_outerview_empty;
            case outerview_1:
                return R.layout.listcell_outerview;
        }
        return R.layout.listcell_outerview_empty;
    }

    public static enum Mode
    {
        img_text_small,
        img_text_subtext,
        img_text_subtext_profile,
        subtext_text, // strucure: text1, text2
        subtext_edit, // strucure: text1 + edittext
        subtext_spinner,
        button,
        text,
        text_centered,
        text_large,
        text_block,
        img_card,
        img_big,
        progress,
        webview,
        separator,
        landingPad,
        searchImposter,
        searchProducts,
        innerview_end
    }

    /**
     * Every mode except innerview_end has a layout; innerview_end, which is also the default mode,
     * returns 0.
     */
    static int getInnerViewID(Mode mode)
    {
        switch (mode)
        {
            case img_text_small:
                return R.layout.listcell_image_text_small;
            case img_text_subtext:
                return R.layout.listcell_image_text_subtext;
            case img_text_subtext_profile:
                return R.layout.listcell_image_text_subtext_profile;
            case subtext_text:
                return R.layout.listcell_subtext_text;
            case subtext_edit:
                return R.layout.listcell_subtext_edit;
            case subtext_spinner:
                return R.layout.listcell_text_spinner;
            case button:
                return R.layout.listcell_button;
            case text:
                return R.layout.listcell_text;
            case text_centered:
                return R.layout.listcell_text_centred;
            case text_large:
                return R.layout.listcell_text_large;
            case text_block:
                return R.layout.listcell_text_block;
            case img_card:
                return R.layout.listcell_image_text_card;
            case img_big:
                return R.layout.listcell_image;
            case progress:
                return R.layout.listcell_progress_text_subtext;
            case webview:
                return R.layout.listcell_webview;
            case separator:
                return R.layout.listcell_separator;
            case landingPad:
                return R.layout.listcell_landing_pad;
            case searchImposter:
                return R.layout.listcell_search_imposter;
            case searchProducts:
                return R.layout.listcell_search_products;
        }
        return 0;
    }

    public FlexCellDesc()
    {
    }

    public FlexCellDesc(Mode mode)
    {
        this.mode = mode;
    }

    /**
     * Caller-defined payload for the row. The typed getters below return null instead of throwing
     * when the tag is null or of another type.
     */
    private Object tag = null;

    public void setTag(Object val)
    {
        tag = val;
    }

    public Object getTag()
    {
        return tag;
    }

    public WishUser getTagAsUser()
    {
        if (tag instanceof WishUser)
            return (WishUser) tag;
        return null;
    }

    public ItemID getTagAsID()
    {
        if (tag instanceof ItemID)
            return (ItemID) tag;
        return null;
    }

    public String getTagAsString()
    {
        if (tag instanceof String)
            return (String) tag;
        return null;
    }

    /**
     * Defaults to innerview_end, which getInnerViewID maps to 0, so a cell needs a real mode from
     * the constructor or a factory.
     */
    public Mode mode = Mode.innerview_end;
    public CharSequence Title = null;
    public CharSequence Subtitle = null;
    /**
     * Shown as the edit field's hint in subtext_edit and searchProducts modes.
     */
    public String SubtitleHint = null;
    /**
     * Set to true by onEditFieldChanged when the edit field's text differs from Subtitle; this
     * class never sets it back to false.
     */
    public boolean editFieldChanged = false;

    public String getTitleString()
    {
        if (Title == null)
            return null;
        return Title.toString();
    }

    public String getSubtitleString()
    {
        if (Subtitle == null)
            return null;
        return Subtitle.toString();
    }

    /**
     * Banner text paired with an ARGB color; the presets below all use a fully opaque alpha byte.
     */
    public static class BannerData
    {
        public BannerData(String text, int color)
        {
            this.text = text;
            this.color = color;
        }

        public String text;
        public int color;

        public static int Red = 0xFFE91E63;
        public static int Blue = 0xFF03A9F4;
        public static int Green = 0xFF03F4A9;
    }

    /**
     * loadInto does the real load, and loadForLayout puts up an immediate image such as a
     * placeholder. onShowImage receives the shown drawable and its view, for example one of the
     * resizers below.
     */
    public abstract static class ImgData
    {
        public abstract void loadInto(ImageView img);

        public abstract void loadForLayout(ImageView img);

        public Action2<Drawable, View> onShowImage;
    }

    public static class RemoteImgData extends ImgData
    {
        /**
         * An empty URL is stored as null, so the loader is always given either a real string or
         * null.
         */
        public RemoteImgData(String url, boolean round, boolean allowCache)
        {
            this.url = url;
            this.round = round;
            this.allowCache = allowCache;

            if (TextUtils.isEmpty(this.url))
                this.url = null;
        }

        String url;
        boolean round;
        boolean allowCache;

        public void loadInto(ImageView imageView)
        {
            try
            {
                ImageUtils.MyImageViewAware aware = new ImageUtils.MyImageViewAware(imageView);
                aware.makeRound = round;
                aware.onShowImage = onShowImage;
                // Without caching, opts stays null so the loader uses its configured defaults;
                // with caching, the defaults are cloned and disk caching is switched on.
                DisplayImageOptions opts = null;
                if (allowCache)
                    opts = new DisplayImageOptions.Builder()
                            .cloneFrom(CmnUtils.getDefaultDisplayImageOptions())
                            .cacheOnDisk(allowCache)
                            .build();
                CmnUtils.getImageLoader().displayImage(url, aware, opts);
            }
            catch (Throwable ex)
            {
                // Load errors are passed to handleException instead of escaping into the list
                // binding.
                CmnUtils.handleException(ex);
            }
        }

        public void loadForLayout(ImageView imageView)
        {
            // Shows only the loading placeholder; the remote fetch happens in loadInto.
            imageView.setImageResource(R.drawable.ph_load);
        }
    }

    public static class DirectImgData extends ImgData
    {
        public DirectImgData(Bitmap bitmap)
        {
            this.bitmap = bitmap;
        }

        Bitmap bitmap;

        public void loadInto(ImageView imageView)
        {
            imageView.setImageBitmap(bitmap);
        }

        public void loadForLayout(ImageView imageView)
        {
            loadInto(imageView);
        }
    }

    public static class ResImgData extends ImgData
    {
        public ResImgData(int resID)
        {
            this.drawable = resID;
        }

        int drawable;

        public void loadInto(ImageView imageView)
        {
            imageView.setImageResource(drawable);
        }

        public void loadForLayout(ImageView imageView)
        {
            loadInto(imageView);
        }
    }

    public static class TextImgData extends ImgData
    {
        public TextImgData(String text)
        {
            // Null becomes empty so that trim and the scans below work; empty text yields a "?"
            // badge.
            if (text == null)
                text = "";

            fullText = text.trim();
        }

        String fullText;
        /**
         * When set, overrides the color that ColorGenerator.MATERIAL picks from the text; that
         * generated color depends on the text, so the same name always gets the same color.
         */
        public Integer fixedColor = null;
        /**
         * Shared by every instance and created lazily on the first load, as a round 60 dp square.
         */
        static TextDrawable.IBuilder builder;

        public void loadInto(ImageView imageView)
        {
            try
            {
                ColorGenerator generator = ColorGenerator.MATERIAL;
                int color = fixedColor != null ? fixedColor : generator.getColor(fullText);

                if (builder == null)
                {
                    int size = (int) CmnUtils.dpToPx(60);
                    builder = TextDrawable
                            .builder()
                            .beginConfig()
                            .width(size)
                            .height(size)
                            .endConfig()
                            .round();
                }

                // Skips leading separators; i ends at the first real character or at the length
                // when there is none.
                int i = 0;
                for (; i < fullText.length(); i++)
                    if (!ignoreChar(fullText.charAt(i)))
                        break;

                String firstChar = "?";
                if (i < fullText.length())
                    firstChar = fullText.substring(i, i + 1);

                // Scans backward from the end. Trailing separators are skipped until a real
                // character is found; after that, each real character overwrites lastChar until
                // the next separator stops the loop. lastChar therefore ends as the first letter
                // of the last word. For "John Smith": i = 0, j walks h, t, i, m, S, stops at the
                // space with j = 4, and lastChar is "S".
                String lastChar = null;
                int j = fullText.length() - 1;
                for (; j >= i; j--)
                {
                    if (ignoreChar(fullText.charAt(j)))
                    {
                        if (lastChar != null)
                            break;
                    }
                    else
                        lastChar = fullText.substring(j, j + 1);
                }

                String s = firstChar;
                // A second initial is added only when the last word starts after the first
                // character, so "John Smith" gives J + zero-width non-joiner + S, while "Anna" or
                // "(Anna)" end with j <= i and show just "A".
                if (j > i)
                    s += "\u200c" + lastChar;

                TextDrawable drawable = builder.build(s, color);

                if (drawable != null)
                {
                    imageView.setImageDrawable(drawable);

                    if (onShowImage != null)
                        onShowImage.call(drawable, imageView);
                }
            }
            catch (Throwable ex)
            {
                CmnUtils.handleException(ex);
            }
        }

        boolean ignoreChar(char ch)
        {
            // Characters treated as word separators when picking the initials.
            return ch == ' ' || ch == ' ' || ch == '(' || ch == ')' || ch == '.'
                    || ch == ',' || ch == ';' || ch == '-';
        }

        /**
         * Initials are generated locally at once, so layout uses the full load.
         */
        public void loadForLayout(ImageView imageView)
        {
            loadInto(imageView);
        }
    }

    /**
     * Loads an item's main JPG file through the image loader, drawing profile JPGs round. When
     * there is no such file and a fallback is set, the fallback image is shown instead.
     */
    public static abstract class LocalImgData extends ImgData
    {
        public ItemID itemID;
        ImgData emptyImg;

        public void loadInto(ImageView imageView)
        {
            try
            {
                boolean round = false;
                File file = null;

                // A file is used only for a JPG id whose file exists; every other case leaves
                // pathStr null.
                if (itemID != null && itemID.isJpgID() && itemID.fileExists())
                    file = WishDB.getMainFile_unchecked(itemID);

                String pathStr = null;
                if (file != null)
                {
                    Uri uri = Uri.fromFile(file);
                    pathStr = uri.toString();
                }

                // Without a fallback, the loader is still called, with the null path.
                if (TextUtils.isEmpty(pathStr) && emptyImg != null)
                {
                    // The callback is copied to the fallback so resizers apply to it as well.
                    emptyImg.onShowImage = onShowImage;
                    emptyImg.loadInto(imageView);
                    return;
                }

                // Profile JPGs are rounded; a null itemID leaves round false.
                if (itemID != null)
                    round = itemID.isProfileJpg();
                ImageUtils.MyImageViewAware aware = new ImageUtils.MyImageViewAware(imageView);
                aware.makeRound = round;
                aware.onShowImage = onShowImage;
                CmnUtils.getImageLoader().displayImage(pathStr, aware);
            }
            catch (Throwable ex)
            {
                CmnUtils.handleException(ex);
            }
        }

        public void loadForLayout(ImageView imageView)
        {
            imageView.setImageResource(R.drawable.ph_load);
        }
    }

    public static class LocalItemImgData extends LocalImgData
    {
        /**
         * backIdent is the drawable resource shown when the item has no image file.
         */
        public LocalItemImgData(ItemID itemID, int backIdent)
        {
            this.itemID = itemID;
            this.emptyImg = new ResImgData(backIdent);
        }

        public LocalItemImgData(ItemID itemID, ItemID listID)
        {
            this.itemID = itemID;

            // The fallback is no_list64 for list ids and no_wish64 otherwise; a null listID leaves
            // no fallback.
            if (listID != null)
                this.emptyImg = new ResImgData(listID.isListID() ? R.drawable.no_list64 : R.drawable.no_wish64);
        }
    }

    public static class LocalUserImgData extends LocalImgData
    {
        public LocalUserImgData(ItemID itemID, ImgData backdrop)
        {
            this.itemID = itemID;
            this.emptyImg = backdrop;
        }
    }

    /**
     * Holds the header switch's on state and the action for it. The constructor is
     * package-private, so code elsewhere goes through setSwitch.
     */
    public static class SwitchHeaderData
    {
        SwitchHeaderData(boolean isOn, Action0 listener)
        {
            this.isOn = isOn;
            this.listener = listener;
        }

        public boolean isOn;
        Action0 listener;
    }

    /**
     * Callbacks that receive the cell together with the holder it is shown in or recycled from.
     */
    public interface FlexCellVisibilityListener
    {
        void onRecycled(FlexCellDesc fcd, FlexCellViewHolder flexCellViewHolder);

        void onShowed(FlexCellDesc fcd, FlexCellViewHolder flexCellViewHolder);
    }

    /**
     * In this class it matters only for subtext_edit: 1 selects a single-line input type, and any
     * other value adds the multi-line flag.
     */
    public int maxTitleLines = 10;
    /**
     * Applied to spannable text_block titles, and to subtext_text subtitles when it is not the
     * default; linkCallBack is passed along in both cases.
     */
    public CmnUtils.LinkHandling linkHandling = CmnUtils.LinkHandling.defaultHandling;
    public Action1 linkCallBack;

    public View.OnClickListener cellController = null;
    public View.OnLongClickListener longClickListener = null;

    public String headerTitle = null;
    public SwitchHeaderData headerSwitch = null;
    public View.OnTouchListener onGripperTouch = null;
    public FlexCellComponent rightComponent = null;
    public BannerData banner = null;

    public FlexCellVisibilityListener visibilityListener;

    /**
     * Defaults to 16 dp; setBorderless sets it to 0.
     */
    public int borderWidthDP = 16; // 0 for fill-width

    /**
     * Only loaded by refreshViews in the image modes listed in setImage.
     */
    ImgData imgData = null;
    /**
     * Pixel height for the whole inner view including its vertical margins; 0 keeps the layout's
     * own height. The separator and landing pad factories set it.
     */
    public int requestedHeight = 0;

    /**
     * Called from the holder's text watcher after every change. The equality check ignores the
     * echo caused when refreshViews sets Subtitle into the field itself, so only a real edit sets
     * editFieldChanged.
     */
    void onEditFieldChanged(Editable editable)
    {
        String newVal = editable.toString();

        if (TextUtils.equals(newVal, Subtitle))
            return;

        Subtitle = newVal;
        editFieldChanged = true;
    }

    public static FlexCellDesc cellWithText(CharSequence text)
    {
        return cellWithText(text, Mode.text);
    }

    public static FlexCellDesc cellWithText(CharSequence text, Mode mode)
    {
        FlexCellDesc fcd = new FlexCellDesc();
        fcd.mode = mode;
        fcd.Title = text;
        return fcd;
    }

    public static FlexCellDesc separator(int height)
    {
        FlexCellDesc fcd = new FlexCellDesc();
        fcd.mode = Mode.separator;
        fcd.requestedHeight = height;
        return fcd;
    }

    public static FlexCellDesc landingPadCell(int height)
    {
        FlexCellDesc fcd = new FlexCellDesc();
        fcd.mode = Mode.landingPad;
        fcd.requestedHeight = height;
        return fcd;
    }

    public static FlexCellDesc imageCardCell(ImgData imgData, CharSequence title)
    {
        FlexCellDesc fcd = new FlexCellDesc();
        fcd.mode = Mode.img_card;
        fcd.imgData = imgData;
        fcd.Title = title;
        return fcd;
    }

    /**
     * A null listener leaves cellController null, so the row does not respond to clicks.
     */
    public static FlexCellDesc imageBigCell(ImgData imgData,View.OnClickListener listener)
    {
        FlexCellDesc fcd = new FlexCellDesc();
        fcd.mode = Mode.img_big;
        fcd.imgData = imgData;

        if (listener != null)
            fcd.cellController = listener;

        return fcd;
    }

    public static FlexCellDesc webViewCell(String url)
    {
        FlexCellDesc fcd = new FlexCellDesc();
        fcd.mode = Mode.webview;
        // The URL is kept in Subtitle, and refreshViews loads it into the web view.
        fcd.Subtitle = url;
        return fcd;
    }

    public static FlexCellDesc progressCell(String title, String url)
    {
        FlexCellDesc fcd = new FlexCellDesc();
        fcd.mode = Mode.progress;
        fcd.Title = title;
        // For progress cells, Subtitle holds the URL and is shown as the second line.
        fcd.Subtitle = url;
        return fcd;
    }

    /**
     * The tag string identifies the spinner's row.
     */
    public static FlexCellDesc spinnerCell(String tag, String title)
    {
        FlexCellDesc fcd = new FlexCellDesc();
        fcd.mode = Mode.subtext_spinner;
        fcd.setTag(tag);
        fcd.Title = title;
        return fcd;
    }

    /**
     * editable picks subtext_edit or subtext_text. The tag names the attribute; when its
     * lowercased value starts with AttrIDs.notePttrn, a read-only subtitle is allowed to wrap.
     */
    public static FlexCellDesc attrCell(String tag, String key, String val, boolean editable)
    {
        FlexCellDesc fcd = new FlexCellDesc();
        fcd.mode = editable ? Mode.subtext_edit : Mode.subtext_text;
        fcd.setTag(tag);
        fcd.Title = key;
        fcd.Subtitle = val;
        return fcd;
    }

    /**
     * Returns null for a null object. The image fallback depends on whether obj.id is a list id,
     * and the tag is set to obj.id so getTagAsID returns it.
     */
    public static FlexCellDesc objectCell(WishBase obj)
    {
        if (obj == null)
            return null;

        String title = obj.getAttrValue(AttrIDs._title);
        FlexCellDesc desc = FlexCellDesc.cellWithImgTextAndSubtext(
                new FlexCellDesc.LocalItemImgData(obj.getImageItemID(), obj.id),
                title,
                null);
        desc.setTag(obj.id);
        return desc;
    }

    public static FlexCellDesc cellWithImgTextSmall(ImgData imgData, String text)
    {
        FlexCellDesc fcd = new FlexCellDesc();
        fcd.mode = Mode.img_text_small;
        fcd.imgData = imgData;
        fcd.Title = text;
        return fcd;
    }

    public static FlexCellDesc cellWithImgTextAndSubtext(ImgData imgData, String title, String subtitle)
    {
        FlexCellDesc fcd = new FlexCellDesc();
        fcd.mode = Mode.img_text_subtext;
        fcd.imgData = imgData;
        fcd.Title = title;
        fcd.Subtitle = subtitle;
        return fcd;
    }

    /**
     * Only these modes load imgData in refreshViews, so the mode must be set before the image.
     */
    public void setImage(ImgData imgData)
    {
        CmnUtils.Assert(
                mode == Mode.img_card || mode == Mode.img_big
                        || mode == Mode.img_text_subtext
                        || mode == Mode.img_text_small
                        || mode == Mode.img_text_subtext_profile, "FCD.si");

        this.imgData = imgData;
    }

    public void setImage(int drawableId)
    {
        setImage(new ResImgData(drawableId));
    }

    public void setBorderless()
    {
        borderWidthDP = 0;
    }

    /**
     * Keeps only the first non-empty line, followed by "...", and only when at least one line
     * follows it. Lines ["", "Foo", "Bar"] give "Foo...", while ["Foo"] is left unchanged. The new
     * Title is a plain String, so any spans are dropped.
     */
    public void truncateTitleLines()
    {
        String[] lines = StringUtils.splitLines(getTitleString());
        if (lines == null)
            return;

        for (int i = 0; i < lines.length - 1; i++)
        {
            String line = lines[i];
            if (line.length() > 0)
            {
                Title = line + "...";
                return;
            }
        }
    }

    /**
     * Returns this so header setters can be chained after a factory call.
     */
    public FlexCellDesc setSwitchAdapter(SwitchHeaderData switchAdapter)
    {
        headerSwitch = switchAdapter;
        return this;
    }

    public FlexCellDesc setSwitch(boolean isOn, Action0 listener)
    {
        return setSwitchAdapter(new SwitchHeaderData(isOn, listener));
    }

    public FlexCellDesc setHeaderTitle(String title)
    {
        headerTitle = title;
        return this;
    }

    /**
     * Resolves the string resource through the application context.
     */
    public FlexCellDesc setHeaderTitle(@StringRes int resStringID)
    {
        return setHeaderTitle(WishExploreApp.getApp().getString(resStringID));
    }

    /**
     * Any header element needs the header outer layout; banner and mode do not affect the choice.
     */
    OuterViewMode getOuterViewMode()
    {
        return (headerSwitch == null && headerTitle == null &&
                onGripperTouch == null && rightComponent == null) ? OuterViewMode.outerview_empty
                : OuterViewMode.outerview_1;
    }

    /**
     * Equals the number of real inner modes (19), one past the last mode that has a layout.
     */
    public static final int innerModeMax = Mode.innerview_end.ordinal();

    /**
     * Scales the image to the smaller of 90% of the parent width and the intrinsic width converted
     * from dp, keeping its aspect ratio. With a 1000 px parent, a 400x300 image and a density of
     * 2: min(900, 800) gives 800 wide and 800 * 0.75 gives 600 high. Nothing is changed while the
     * parent is not yet measured.
     */
    public static Action2<Drawable, View> bigImgResizer = new
            Action2<Drawable, View>()
            {
                public void call(Drawable drawable, View imageView)
                {
                    if (!(imageView.getParent() instanceof View))
                        return;

                    View parentView = ((View) imageView.getParent());
                    int parentWidth = parentView.getWidth();
                    if (parentWidth <= 0)
                        return;

                    float ratio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    layoutParams.width = (int) Math.min((double) parentWidth * 0.9, CmnUtils.dpToPx(drawable.getIntrinsicWidth()));
                    layoutParams.height = (int) (layoutParams.width * ratio);
                    imageView.setLayoutParams(layoutParams);
                }
            }
            ;

    /**
     * Fills the parent width, capping the height ratio at 2/3 and the height at 300 dp. With a 900
     * px parent and a square image, the ratio drops to 2/3, giving 600 px; at a density of 3, the
     * cap of 900 px leaves it at 600.
     */
    public static Action2<Drawable, View> bigImgFullWidthResizer = new
            Action2<Drawable, View>()
            {
                public void call(Drawable drawable, View imageView)
                {
                    if (!(imageView.getParent() instanceof View))
                        return;

                    View parentView = ((View) imageView.getParent());
                    int parentWidth = parentView.getWidth();
                    if (parentWidth <= 0)
                        return;

                    float ratio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();

                    if (ratio > 2 / 3f)
                        ratio = 2 / 3f;

                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    layoutParams.width = parentWidth;
                    layoutParams.height = (int) Math.min((double) (parentWidth * ratio), CmnUtils.dpToPx(300));
                    imageView.setLayoutParams(layoutParams);
                }
            }
            ;

    /**
     * Rebinds a possibly recycled holder. The steps run in order: listeners, image, text by mode,
     * profile background, then height.
     */
    public void refreshViews(FlexCellViewHolder holder)
    {
        View outerView = holder.getOuterView();

        holder.innerView.setOnClickListener(cellController);
        holder.innerView.setOnLongClickListener(longClickListener);

        if (mode == Mode.img_card || mode == Mode.img_big
                || mode == Mode.img_text_subtext
                || mode == Mode.img_text_small
                || mode == Mode.img_text_subtext_profile)
        {
            // Clears the previous row's bitmap so a recycled view does not show it while the new
            // image loads.
            holder.image.setImageBitmap(null);
            if (mode == Mode.img_text_subtext)
                holder.image.setVisibility(imgData == null ? View.GONE : View.VISIBLE);

            if (imgData != null)
                imgData.loadInto(holder.image);
        }

        // Big images have no text to bind.
        if (mode == Mode.img_big)
        {
        }
        else if (mode == Mode.img_card || mode == Mode.img_text_small
                || mode == Mode.text || mode == Mode.text_centered || mode == Mode.text_large || mode == Mode.subtext_spinner)
        {
            holder.text1.setText(Title);
        }
        else if (mode == Mode.text_block)
        {
            if (Title instanceof Spannable)
            {
                Spannable sequence = (Spannable) Title;
                // Iconics replaces icon markup in the spannable, the link spans are rewritten, and
                // LinkMovementMethod makes the links tappable. A title that is not spannable is
                // set as plain text.
                Spannable str = (Spannable) new Iconics.IconicsBuilder().ctx(outerView.getContext()).on(sequence).build();
                CmnUtils.changeLinkHandling(str, linkHandling, linkCallBack);
                holder.text1.setMovementMethod(LinkMovementMethod.getInstance());
                holder.text1.setText(str);
            }
            else
                holder.text1.setText(Title);
        }
        else if (mode == Mode.img_text_subtext || mode == Mode.img_text_subtext_profile)
        {
            holder.text1.setText(Title);
            holder.text2.setText(Subtitle);
        }
        else if (mode == Mode.subtext_text
                || mode == Mode.progress)
        {
            holder.text1.setText(Title);
            holder.text2.setText(Subtitle);

            // A lowercased tag that starts with AttrIDs.notePttrn marks a note, and notes are
            // allowed to wrap over several lines.
            boolean tagIsNote = tag instanceof String && ((String) tag).toLowerCase().startsWith(AttrIDs.notePttrn);

            holder.text2.setSingleLine(!tagIsNote);

            // Rewrites the spans of text2's own stored text after it has been set.
            if (mode == Mode.subtext_text && linkHandling != CmnUtils.LinkHandling.defaultHandling)
                CmnUtils.changeLinkHandling(holder.text2.getText(), linkHandling, linkCallBack);
        }
        else if (mode == Mode.subtext_edit || mode == Mode.searchProducts)
        {
            // These layouts need not contain text1.
            if (holder.text1 != null)
                holder.text1.setText(Title);

            // only replace the text when it differs, keeping the cursor at the end
            String fullText = holder.editText.getText().toString();
            // A null or non-String Subtitle never equals the current text, so the field is reset.
            // The resulting change event is ignored by onEditFieldChanged, because the text then
            // equals Subtitle.
            if (!fullText.equals(Subtitle))
            {
                holder.editText.setText(Subtitle);
                holder.editText.setSelection(holder.editText.length());
            }

            holder.editText.setHint(SubtitleHint);

            if (mode == Mode.subtext_edit)
            {
                // A maxTitleLines of 1 gives a single-line keyboard; any other value allows
                // newlines.
                if (maxTitleLines == 1)
                    holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
                else
                    holder.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }

        }
        else if (mode == Mode.webview)
        {
            // Reloads the URL stored in Subtitle on every bind.
            holder.webView.loadUrl(getSubtitleString());
        }
        else if (mode == Mode.button)
        {
            // The button gets the same click listener as the whole row.
            Button uButton = holder.innerView.findViewById(R.id.btn);
            uButton.setText(Title);
            uButton.setOnClickListener(cellController);
        }

        // Profile rows paint the outer view with the primary color.
        if (mode == Mode.img_text_subtext_profile)
            outerView.setBackgroundColor(CmnUtils.getPrimaryColor());

        // The margins are subtracted so the row's total height matches: 100 px with 8 px top and
        // bottom margins gives an inner height of 84 px.
        if (requestedHeight > 0)
        {
            ViewGroup.LayoutParams lp = holder.innerView.getLayoutParams();
            lp.height = requestedHeight;
            if (lp instanceof ViewGroup.MarginLayoutParams)
            {
                lp.height -= ((ViewGroup.MarginLayoutParams) lp).topMargin;
                lp.height -= ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
            }
            holder.innerView.setLayoutParams(lp);
        }
    }
}
