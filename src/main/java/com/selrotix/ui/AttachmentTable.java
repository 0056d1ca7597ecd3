/*
 * Lays out attachment thumbnails in a grid of table rows, each cell a square whose side is the
 * table width divided by how many 70dp cells fit. setAttachments adds each attachment whose type
 * lacks "application"; each becomes an IconInfo that starts a thumbnail download and shows a
 * spinner until the image is saved to a file. When a download finishes, the spinner in the cell at
 * that icon's index is swapped for the image view. setWidth must run before icons are added so
 * cells get a size, and onSizeChanged recomputes the width and rebuilds the rows through refresh.
 */
package com.selrotix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.selrotix.helpers.DeviceHelper;
import com.selrotix.helpers.DialogHandler;
import com.selrotix.helpers.DrawablesFetchTaskSpawner;
import com.selrotix.helpers.ImageViewUrlPair;
import com.selrotix.helpers.IntentFactory;
import com.selrotix.helpers.ZLog;
import com.selrotix.helpers.async.BigDrawableFetchTask;
import com.selrotix.helpers.async.cb.IUploadCallback;
import com.selrotix.model.ModelAttachment;
import com.selrotix.model.ModelAttachmentCollection;
import com.selrotix.tr.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Displays table of attachments. (Logos of user's files) It also have listeners
 * that starts "View attachment" when user click on icon.
 */
public class AttachmentTable extends TableLayout {

    private static final String LOG = "AttachmentTable";
    private Context mContext;

    /**
     * Cells per row; 3 until setWidth recomputes it from the table width.
     */
    private int amountOfElementsPerRow = 3;
    /**
     * Target cell width in dp, used to decide how many cells fit in a row.
     */
    private int defaultWidthOfElementDP = 70;
    /**
     * Side of each square cell in pixels; it stays 0 until setWidth has run, so cells added
     * earlier get zero size.
     */
    private int widthOfElement;
    /**
     * Last width passed to setWidth; 0 means none yet, and passing an equal width makes setWidth
     * do nothing.
     */
    private int widthOfTable = 0;
    /**
     * Rows in display order; changeViewAt relies on row y here being the table's child y.
     */
    private Vector<TableRow> rowsArray;
    /**
     * Icons in attachment order; an icon's position here is its iconNr, which is used to find its
     * cell.
     */
    private Vector<IconInfo> iconArray;
    private int marginOfElement;

    public AttachmentTable(Context context) {
        super(context);
        rowsArray = new Vector<TableRow>();
        iconArray = new Vector<IconInfo>();
        inConstructor(context);
    }

    public AttachmentTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowsArray = new Vector<TableRow>();
        iconArray = new Vector<IconInfo>();
        inConstructor(context);
    }

    public static void inject(Context context, Activity activity, ViewGroup destView,
            ModelAttachmentCollection attachments) {
        AttachmentTable attachmentTable = new AttachmentTable(context);
        // Table width is the screen width less 80dp; for example, a 480px screen at density 1.5
        // gives 480 - 120 = 360px.
        attachmentTable.setWidth(activity.getWindowManager().getDefaultDisplay().getWidth()
                - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, activity
                        .getResources().getDisplayMetrics()));
        // The width is set before the attachments so the cells being added get a non-zero size.
        attachmentTable.setAttachments(attachments);
        destView.addView(attachmentTable);
    }

    private void inConstructor(Context context) {
        mContext = context;
        // Starts with one empty row because addImageView always appends to the last row.
        newRow();
        // Cell padding of 5dp converted to pixels and applied on every side of each view.
        marginOfElement = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                mContext.getResources().getDisplayMetrics());
    }

    /**
     * Adds new row to table.
     */
    private TableRow newRow() {
        // Each new row is both kept in rowsArray and attached to the table, so the two stay in the
        // same order.
        rowsArray.add(new TableRow(mContext));
        addView(rowsArray.lastElement());
        return (rowsArray.lastElement());
    }

    /**
     * Reconstructs view.
     */
    public void refresh() {
        // Detaches every cell from its row and drops all rows before rebuilding, so each view can
        // be re-added without still having a parent.
        for (TableRow row : rowsArray) {
            row.removeAllViews();
        }
        rowsArray.removeAllElements();
        removeAllViews();
        TableRow actualRow = null;
        int index = 0;
        // refreshImage may start a download for an icon that has no file yet; getView then picks
        // the spinner or the image by state.
        for (IconInfo icon : iconArray) {
            icon.refreshImage();
            View att = icon.getView();
            // index cycles from 0 to perRow-1, so a new row begins every amountOfElementsPerRow
            // icons; with 3 per row, icons 0, 3 and 6 each open a row.
            if (index == 0) {
                actualRow = newRow();
            }
            att.setPadding(marginOfElement, marginOfElement, marginOfElement, marginOfElement);
            actualRow.addView(att, widthOfElement, widthOfElement);
            index = (index + 1) % amountOfElementsPerRow;
        }
    }

    /**
     * When re-layout is needed!
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Do not recalculate size if w or h equals 0
        if (w != 0 && h != 0 && setWidth(w)) {
            removeAllViews();
            refresh();
        }
    }

    /**
     * Sets new width and recalculate some useful params.
     */
    public boolean setWidth(int width) {
        if (widthOfTable == width) {
            return (false);
        }
        widthOfTable = width;
        // Cells per row is the width divided by 70dp in pixels, at least 1; for example, 360px at
        // density 1.5 gives 360 / 105 = 3 and cells of 360 / 3 = 120px, and a width below one cell
        // still gives one per row.
        amountOfElementsPerRow = Math.max(1, widthOfTable
                / (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultWidthOfElementDP,
                        mContext.getResources().getDisplayMetrics()));
        widthOfElement = width / amountOfElementsPerRow;
        return true;
    }

    public void addAttachment(ModelAttachment attachment) {
        ImageView imgView = new ImageView(mContext);
        // The number is taken before the icon is added, so it equals the icon's index in
        // iconArray; the constructor already starts the download.
        IconInfo icon = new IconInfo(attachment, iconArray.size(), imgView);
        ImageViewUrlPair pair = new ImageViewUrlPair(imgView, attachment.getThumbnail());
        // The same thumbnail URL is also queued with DrawablesFetchTaskSpawner for this image
        // view, apart from the icon's own download.
        DrawablesFetchTaskSpawner.enqueue(pair);

        iconArray.add(icon);
        // Placed at the end of the grid; while the download runs, this view is the spinner.
        addImageView(icon.getView());
    }

    public void setAttachments(ModelAttachmentCollection attachments) {
        // Skip non-image attachments
        for (ModelAttachment attachment : attachments) {
            // Only attachments whose type string lacks "application" become icons.
            if (!attachment.getType().contains("application")) {
                addAttachment(attachment);
            }
        }

        // Flushes the queued thumbnail fetches, then rebuilds the rows with the current cell size.
        DrawablesFetchTaskSpawner.forceFetch();
        refresh();
    }

    public void addImageView(View imgView) {
        TableRow actRow = rowsArray.lastElement();
        // Opens a new row once the last one already holds amountOfElementsPerRow views.
        if (actRow.getChildCount() >= amountOfElementsPerRow) {
            actRow = newRow();
        }
        imgView.setPadding(marginOfElement, marginOfElement, marginOfElement, marginOfElement);

        actRow.addView(imgView, widthOfElement, widthOfElement);
    }

    /**
     * Maps a flat icon index to row y and column x; with 3 per row, location 4 is row 1, column 1.
     * The view there is replaced at the same position and cell size, which holds only if the rows
     * were filled in iconArray order with the current amountOfElementsPerRow.
     */
    private void changeViewAt(int location, View view) {
        int x = location % amountOfElementsPerRow;
        int y = location / amountOfElementsPerRow;

        TableRow row = (TableRow) getChildAt(y);
        row.removeViewAt(x);
        row.addView(view, x, new TableRow.LayoutParams(widthOfElement, widthOfElement));
    }

    /**
     * In-table class that provides some controls over icons and shows them 1st
     * progress bar and then ImageView.
     * 
     * Have listener for clicking one of them - it will run "View attachment"
     * activity.
     */
    private class IconInfo implements IUploadCallback {
        /**
         * An icon moves from BEGINNING to DOWNLOADING while its thumbnail fetch runs, then to
         * DOWNLOADED once the image is saved to a file.
         */
        private static final int STATE_DOWNLOADING = 1;
        private static final int STATE_DOWNLOADED = 2;
        private static final int STATE_BEGINNING = 0;

        private ModelAttachment attachment;
        /**
         * Clicks on either the spinner or the image open the preview for this attachment.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = IntentFactory.imagePreview(mContext, attachment);
                mContext.startActivity(i);
            }
        };
        private int iconNr;
        /**
         * Path of the saved JPEG thumbnail; null until a download succeeds.
         */
        private String filePath;
        private ImageView imageView;
        private ProgressBar progressBar;
        private int iconState = STATE_BEGINNING;

        public IconInfo(ModelAttachment attachment, int nr, ImageView imgView) {
            this.attachment = attachment;
            iconNr = nr;
            filePath = null;
            imageView = imgView;
            progressBar = new ProgressBar(mContext);

            imageView.setOnClickListener(clickListener);
            progressBar.setOnClickListener(clickListener);
            // With no file yet, this starts the download right away, so a new icon is already
            // DOWNLOADING.
            refreshImage();
        }

        public void refreshImage() {
            // Does nothing while a download runs, so repeated refreshes never start a second
            // fetch.
            if (iconState != STATE_DOWNLOADING) {
                if (filePath == null) {
                    downloadIcon();
                } else {
                    // Decodes the saved file on each refresh, since the downloaded bitmap is
                    // recycled after saving.
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    imageView.setImageBitmap(bitmap);
                    imageView.setPadding(marginOfElement, marginOfElement, marginOfElement, marginOfElement);
                    imageView.setMaxWidth(widthOfElement);
                    imageView.setMinimumWidth(widthOfElement);
                }
                imageView.invalidate();
            }
        }

        public View getView() {
            // The spinner stands in for the icon in every state except DOWNLOADED.
            return iconState != IconInfo.STATE_DOWNLOADED ? progressBar : imageView;
        }

        private void downloadIcon() {
            // Set before the task starts, so any refreshImage calls in the meantime skip this
            // icon.
            iconState = IconInfo.STATE_DOWNLOADING;
            BigDrawableFetchTask taskBigD = new BigDrawableFetchTask(this) {
                @Override
                protected void onPostExecute(Bitmap result) {
                    super.onPostExecute(result);
                    try {
                        // On a null bitmap the state stays DOWNLOADING, so refreshImage never
                        // retries and the spinner remains.
                        if (result == null) {
                            ZLog.w("BigDrawableFetchTask", "Got null result at downloadIcon()");
                        } else {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            // Compresses to JPEG at quality 90 in memory, then writes the bytes to
                            // attIcon plus the hash plus .jpeg; createNewFile does nothing if the
                            // file exists, and the stream then overwrites it.
                            result.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                            File f = new File(DeviceHelper.getZadaneDirectory() + "/attIcon"
                                    + attachment.getHash() + ".jpeg");
                            f.createNewFile();
                            FileOutputStream fo = new FileOutputStream(f);
                            try {
                                fo.write(bytes.toByteArray());
                            } finally {
                                // Closed in finally so the stream is released even if the write
                                // fails.
                                fo.close();
                            }
                            result.recycle();
                            // filePath and the state must be set before refreshImage runs, or it
                            // would start another download or skip the icon.
                            filePath = f.getAbsolutePath();
                            iconState = IconInfo.STATE_DOWNLOADED;
                            refreshImage();
                            // Swaps the spinner in this icon's cell for the now-filled image view.
                            changeViewAt(iconNr, imageView);
                        }
                    } catch (IOException e) {
                        // An IO failure shows an error dialog and leaves the icon DOWNLOADING with
                        // its spinner.
                        DialogHandler.handleError(mContext,
                                mContext.getResources().getString(R.string.exception_io));
                    }
                }
            };

            taskBigD.execute(attachment.getThumbnail());
        }

        /**
         * The progress callbacks of IUploadCallback are left empty, so the spinner shows no
         * progress.
         */
        @Override
        public void setMax(int max) {
        }

        @Override
        public void onChange(int size) {
        }
    }
}
