/*
 * Shows one image full-screen and lets the user swipe through the other images in its folder, with
 * a tap menu to delete, rotate or save a dated copy. The constructor lists and sorts the folder's
 * images into files and finds idx for the opened file. advance() then loads the bitmap, fits
 * imageRect to the screen and sets the image on the view. Swipes arrive through onUserEvent: a
 * touch-up slides the current image off screen, and the later slide-finished event calls advance
 * to bring the neighbour in from the other side. files, idx, image and imageRect are shared by all
 * these paths, and ctx must be a MainActivity because several steps cast it.
 */
package fennenix.pix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import fennenix.lib.InteractiveImageView;
import fennenix.lib.KBitmap;
import fennenix.lib.KDialog;
import fennenix.lib.KFile;
import fennenix.lib.KLayout;

//--------------------------------------------------------------------------
public class PictView extends InteractiveImageView
{
    /**
     * Shows s as a short splash over ctx; the rotate and save paths use it to report failures.
     */
    public void dbt(String s)
    {
        KDialog.splash(ctx, s, 1.5, true);
    }

    //----------------------------------------------------------------------
    public PictView(Context c, File file)
    {
        super(c);
        ctx = c;

        // Get image files, and find idx of this file...
        String imageFile = file.getAbsolutePath();
        files = new ArrayList<File>();
        // The parent folder is everything before the last slash, so /a/b/c.jpg lists /a/b;
        // listFiles refills files with only that folder's images, sorted by name.
        listFiles(imageFile.substring(0, imageFile.lastIndexOf("/")), files);
        // Linear search for the opened file; if it is not in the list, idx stops at files.size()
        // and the advance(0, 0) below returns false without showing anything.
        idx = 0;
        while (idx < files.size())
        {
            if (files.get(idx).getAbsolutePath().equals(imageFile)) break;
            idx++;
        }

        // This rect is filled in by advance()
        imageRect = new Rect(0, 0, 0, 0);

        // Start displaying the image
        advance(0, 0);

        // Navigation takes two stages: a touch-up after a swipe starts the outgoing slide, and the
        // later slide-finished event (msg 77) loads the neighbour through advance.
        this.setListener((new InteractiveImageViewListener()
        {
            @Override
            public boolean onDraw(Canvas c, Paint p, Rect s, Rect d, Bitmap b)
            {
                return false;
            }

            @Override
            public void onUserEvent(int msg, Point loc, int zDir)
            {
            // msg 1: touch up, msg 77: slide finished; zDir 76: slid left, 82: slid right
            if ((msg == 1) && (zDir == 76))
            {
                // Slide to the next pic...
                if (idx == files.size()-1)
                {
                    // At the last pic; just bounce back...
                    move(imageRect);
                }
                else
                {
                    // Slide to the next pic...
                    Rect fromRect = new Rect(imageRect);
                    // The target sits fully off the left edge: right at -1 and left one
                    // image-width further, so a 1080-wide rect becomes -1081..-1.
                    fromRect.right = -1;
                    fromRect.left = fromRect.right - imageRect.width();
                    // Once this slide finishes, the msg 77 branch below with zDir 76 calls
                    // advance(+1, 82), so the next image enters from the right.
                    move(fromRect, 76);
                }
            }
            else if ((msg == 1) && (zDir == 82))
            {
                // Slide to the previous pic...
                if (idx == 0)
                {
                    // At the first pic; just bounce back...
                    move(imageRect);
                }
                else
                {
                    // Slide to the previous pic...
                    Point screenSize = KLayout.getScreenSize((MainActivity)ctx);
                    Rect fromRect = new Rect(imageRect);
                    // Mirror of the left case: the rect starts one pixel past the right screen
                    // edge, so the current image leaves to the right and the previous one later
                    // enters from the left.
                    fromRect.left = screenSize.x + 1;
                    fromRect.right = fromRect.left + imageRect.width();
                    move(fromRect, 82);
                }
            }
            else if (msg == 1)
            {
                // A touch-up with no swipe direction but with a location counts as a tap; in
                // either case the image snaps back to imageRect.
                if ((loc != null))
                {
                    // Not slide; must be a tap...
                    // Show menu...
                    showMenu();
                }
                move(imageRect);
            }
            else if (msg == 77)
            {
                // The outgoing direction picks both the step and the opposite entry side; advance
                // does nothing if the step would leave the list.
                if (zDir == 76) advance(+1, 82);
                if (zDir == 82) advance(-1, 76);
            }

            return;
            }}));
    }

    //----------------------------------------------------------------------
    private void showMenu()
    {
        // Show image options via KDialog
        KDialog.dlg(ctx, null,
            files.get(idx).getName(),
            new String[]{"Delete", "Rotate", "Save as Flashback Photo...", "Cancel"},
            true, new KDialog.OnClickListener()
            {
            @Override
            public void onClick(int which)
            {
                // which is the button index in the order given above; 3 (Cancel) and any other
                // value do nothing.
                switch (which)
                {
                    case 0: deleteCurrentFile(); break;
                    case 1: rotate(); break;
                    case 2: copyAsFlashbackPhoto(); break;
                }
            }});
    }

    //----------------------------------------------------------------------
    private void rotate()
    {
        try
        {
            ExifInterface exif = new ExifInterface(files.get(idx).getPath());
            // Each call turns the stored orientation a further 90 degrees clockwise: 90 to 180,
            // 180 to 270, 270 to normal; normal and every other value, including flipped and
            // undefined, become 90.
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            String newO = String.format("%d",
                (o == ExifInterface.ORIENTATION_ROTATE_90) ? ExifInterface.ORIENTATION_ROTATE_180 :
                ((o == ExifInterface.ORIENTATION_ROTATE_180) ? ExifInterface.ORIENTATION_ROTATE_270 :
                ((o == ExifInterface.ORIENTATION_ROTATE_270) ? ExifInterface.ORIENTATION_NORMAL :
                ExifInterface.ORIENTATION_ROTATE_90)));
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, newO);
            // saveAttributes rewrites the file's EXIF in place, then advance(0, 0) reloads the
            // same index with no slide; any exception is shown through dbt.
            exif.saveAttributes();
            advance(0, 0);
        }
        catch (Exception e) {dbt(e.toString());}
    }

    //----------------------------------------------------------------------
    private void deleteCurrentFile()
    {
        KDialog.dlg(ctx, null,
            files.get(idx).getName(),
            null, "Delete", null, "Cancel", true,
            new KDialog.OnClickListener()
            {
            @Override
            public void onClick(int which)
            {
                switch (which)
                {
                    // This block has no break after it and runs on into case 1, whose break ends
                    // the switch.
                    case 0:
                    {
                        // Delete...
                        boolean deleted = false;
                        // An exception from delete is treated like a false return, so the list
                        // changes only when the file is really gone.
                        try {deleted = files.get(idx).delete();}
                        catch (Exception x) {}
                        if (!deleted)
                        {
                            KLayout.msgBox(ctx, "Delete failed!");
                            break;
                        }
                        files.remove(idx);
                        // Keeps idx on the file that followed the deleted one, or on the new last
                        // file; deleting the only file leaves idx at -1, advance(0, 0) fails and
                        // the activity goes back.
                        if (idx >= files.size()) --idx;
                        if (!advance(0, 0)) ((MainActivity)ctx).onBackPressed();
                    }
                    case 1:
                    {
                        break;    // Cancel
                    }
                }
            }});
    }

    //----------------------------------------------------------------------
    private void copyAsFlashbackPhoto()
    {
        final Dialog dlg = new Dialog(ctx);
        dlg.setTitle("Flashback Photo");
        dlg.setCancelable(true);
        final KLayout L = new KLayout(ctx, "Vertical");
        final EditText et = L.addEditText(69, "");
        // The prefill comes from the saved folder preference with only its last path segment kept,
        // so /sdcard/Pics/Beach suggests Beach; the default folder name or an empty value suggests
        // nothing.
        String photoFolder =
            ctx.getSharedPreferences(ctx.getString(R.string.app_name), 0)
            .getString("folder", "");
        if (photoFolder != null)
        {
            photoFolder = photoFolder.substring(photoFolder.lastIndexOf('/')+1);
        }
        if ((photoFolder != null) && photoFolder.contentEquals(FolderActivity.defaultDir))
        {
            photoFolder = null;
        }
        if ((photoFolder != null) && !photoFolder.isEmpty())
        {
            et.setText(photoFolder);
            // Selecting the whole prefill lets the first keystroke replace it.
            et.setSelection(0, photoFolder.length());
        }
        L.addDivider(68, null, 0, 20);
        TextView tv = L.addTextView(0, new int[]{3, 68, 9, 94}, 0,0,"[Save]");
        tv.setTextSize(20);
        tv.setTextColor(0xff00ff00);
        tv.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Obtain the text for the Model tag...
                String S = et.getText().toString();
                // The dialog closes before the save work, which then runs inside this click
                // handler.
                dlg.dismiss();

                // Build the dated target path and create its folder...
                Calendar C = Calendar.getInstance();
                // Calendar.MONTH is zero-based, hence +1. The shape is
                // <root>/(FennenixZone)/(Photos)/<year>/<year>.<MM>.<DD>.jpg. There is one file per
                // day, so saving again on the same day overwrites it.
                String f = String.format("%s/(KaimanaZone)/(Photos)/%d/%d.%02d.%02d.jpg",
                    KFile.getRootFolder(), C.get(Calendar.YEAR),
                    C.get(Calendar.YEAR), C.get(Calendar.MONTH)+1, C.get(Calendar.DAY_OF_MONTH));
                (new File(f.substring(0, f.lastIndexOf("/")))).mkdirs();

                // Save copy...
                Bitmap bm = KBitmap.loadImageFile(files.get(idx).getPath(), 1, "autoRotate");
                // The copy is decoded again with autoRotate and re-encoded as JPEG at quality 80,
                // so it is a new file rather than a byte copy of the source.
                try (FileOutputStream out = new FileOutputStream(new File(f)))
                {
                    bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.flush();
                    if (S == null) return;
                }
                catch (Exception ex)
                {
                    // A failed open or compress ends here, so no Model tag is written.
                    dbt("Failed to save file!");
                    return;
                }

                // Add Model tag to file...
                try
                {
                    // The typed text goes into the EXIF Model tag of the new copy; failures here
                    // are ignored and the saved image stays.
                    ExifInterface exif = new ExifInterface(f);
                    exif.setAttribute(ExifInterface.TAG_MODEL, S);
                    exif.saveAttributes();
                }
                catch (Exception ex) {}
            }});
        tv = L.addTextView(0, new int[]{3, 68, 11, 94}, 0,0,"[Cancel]");
        tv.setTextSize(20);
        tv.setTextColor(0xffff0000);
        tv.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dlg.dismiss();
            }});
        dlg.setContentView(L);

        // showDlg needs an Activity, so ctx is cast; the keyboard then opens on the name field.
        KDialog.showDlg ((Activity)ctx, dlg);
        KLayout.showKeyboard(ctx, et);
    }

    //----------------------------------------------------------------------
//--------------------------------------------------------------------------
private boolean isImageFile(File f)
{
    // Space-separated lower-case extensions, each including its dot, matched against the
    // lower-cased name.
    String extensions = ".jpg .jpeg .png .gif";

    String name = f.getName().toLowerCase();
    int dot = name.lastIndexOf(".");
    // Directories and dot-named hidden files are rejected; the extension is the text from the last
    // dot, so IMG_01.JPG matches .jpg while archive.tar.gz is checked as .gz and fails.
    return (!f.isDirectory() &&
        !name.startsWith(".") && (dot >= 0) &&
            Arrays.asList(extensions.split(" ")).contains(name.substring(dot)));
}

//--------------------------------------------------------------------------
// Input: path
// Output: files (image files in path, sorted by name)
//
private int listFiles(String path, ArrayList<File> files)
{
    // The caller's list is cleared first, so an unreadable or missing folder leaves it empty
    // rather than stale.
    files.clear();

    File[] list = null;

    try
    {
        // File.listFiles returns null when path is not a readable directory; both that case and
        // any exception skip the sort and leave files empty.
        list = (new File(path)).listFiles();
    }
    catch (Exception x)
    {}

    if (list != null)
    {
        // Sort by filename...
        Arrays.sort(list, new Comparator<File>()
        {
        @Override
        public int compare(File f1, File f2)
        {
            // Case-insensitive name order sets the swipe order, so Img2 sits between img1 and
            // IMG3.
            return f1.getName().compareToIgnoreCase(f2.getName());
        }});

        for (File f : list)
            if (isImageFile(f))
                files.add(f);
    }

    return files.size();
}


    //----------------------------------------------------------------------
    private boolean advance(int step, int slideDir)
    {
        boolean ret;
        // Out-of-range targets return false before anything changes; this refuses swipes past
        // either end and an emptied list.
        if ((idx+step < 0) || (idx+step >= files.size()))
        {
            ret = false;
        }
        else
        {
            Bitmap bm = KBitmap.loadImageFile(files.get(idx+step).getAbsolutePath(),
                1, "autoRotate");
            // A failed decode also returns false and leaves idx and image on the previous file.
            if (bm == null)
            {
                ret = false;
            }
            else
            {
                image = bm;

                // idx moves only after a successful load.
                idx += step;

                // Remember the current file in the activity...
                ((MainActivity)ctx).indirectFile = files.get(idx).getAbsolutePath();

                // Fill imageRect...
                Point screenSize = KLayout.getScreenSize((MainActivity)ctx);
                int W = screenSize.x;
                int H = screenSize.y;

                // Set image rectangle...
                imageRect.left = 0;
                imageRect.right = W-1;
                imageRect.top = 0;
                imageRect.bottom = H-1;
                // Fits the image inside the screen with its aspect ratio kept, using integer
                // division. Example: for a 1080x1920 screen and a 4000x3000 image, the fitted
                // width 4000*1920/3000 = 2560 exceeds 1080, so the second branch uses height
                // 3000*1080/4000 = 810, top (1920-810)/2 = 555 and bottom 1365.
                if (W > (image.getWidth()*H)/image.getHeight())
                {
                    imageRect.left = (W-(image.getWidth()*H)/image.getHeight())/2;
                    imageRect.right = imageRect.left + (image.getWidth()*H)/image.getHeight();
                }
                else if (H > (image.getHeight()*W)/image.getWidth())
                {
                    imageRect.top = (H-(image.getHeight()*W)/image.getWidth())/2;
                    imageRect.bottom = imageRect.top + (image.getHeight()*W)/image.getWidth();
                }

                // Set & animate image...
                if (slideDir == 82)
                {
                    // Slide in from right edge...
                    Rect fromRect = new Rect(imageRect);
                    // Entry from the right: the image starts just past the screen edge and is then
                    // animated to imageRect.
                    fromRect.left = screenSize.x + 1;
                    fromRect.right = fromRect.left + imageRect.width();
                    setImage(fromRect, image);
                    move(imageRect);
                }

                else if (slideDir == 76)
                {
                    // Slide in from left edge...
                    Rect fromRect = new Rect(imageRect);
                    // Entry from the left: same width, ending one pixel before the left edge.
                    fromRect.right = -1;
                    fromRect.left = fromRect.right - imageRect.width();
                    setImage(fromRect, image);
                    move(imageRect);
                }
else    {setImage(imageRect, image);}
                setStyle("hMove");
                invalidate();
                ret = true;
            }
        }
        return ret;
    }

    //----------------------------------------------------------------------
    Context ctx;
    /**
     * The folder's images in sorted order; deleteCurrentFile removes entries so the list stays in
     * step with the disk.
     */
    ArrayList<File> files;
    /**
     * Screen-fitted target for the current image, updated in place by advance; the listener copies
     * it before building slide rects.
     */
    Rect imageRect;
    /**
     * Index into files of the shown image; it can be files.size() or -1 when no valid file is
     * shown.
     */
    int idx;
    /**
     * Bitmap last passed to setImage by advance.
     */
    Bitmap image;
}
