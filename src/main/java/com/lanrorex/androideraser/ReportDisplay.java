/*
 * Shows one saved erase report as a scrollable document and builds a PDF of it for sharing.
 * onCreate reads the report index from the launching intent and loads the report. The recycler
 * then gets a header with the report id and a QR image, plus an outer single-item adapter that
 * hosts an inner list of report rows. After the first layout pass, a one-shot listener draws the
 * list into a PDF in Downloads and wraps its content URI in a send intent. The intent and the
 * toolbar share provider can become ready in either order, so both paths call
 * attachShareIntentAction.
 */
package com.lanrorex.androideraser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrorex.androideraser.shredder.report.Report;
import com.lanrorex.androideraser.shredder.report.ReportRow;
import com.lanrorex.androideraser.utils.HeaderDecoration;
import com.lanrorex.androideraser.utils.Language;
import com.lanrorex.androideraser.utils.TinyDB;
import com.lanrorex.androideraser.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.glxn.qrgen.android.QRCode;

@SuppressWarnings("unused")
public class ReportDisplay extends AppCompatActivity {

    /**
     * Intent extra key for the report's position in the stored report list; ReportHistory puts it,
     * and onCreate reads it with -1 as the default when it is absent.
     */
    public static final String Pass_key = "Report";
    private RecyclerView mRecyclerView;
    private Report mReport;
    /**
     * Send intent for the generated PDF; stays null until the layout listener has written the
     * file, and any later prepare call replaces it.
     */
    private Intent shareIntent;
    /**
     * Share provider of the toolbar's share item; null until onCreateOptionsMenu runs.
     */
    private ShareActionProvider mShareActionProvider;

    /*****Share as image*****/
    private Bitmap getBitmapFromView(View view, int totalHeight, int totalWidth) {
        // Renders a view into a new ARGB_8888 bitmap of the given size: the view's background
        // drawable is painted first, or plain white when there is none, then the view itself is
        // drawn on top.
        Bitmap returnedBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        } else {
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return returnedBitmap;
    }

    private void initOnCreate() {
        this.mRecyclerView = findViewById(R.id.mRecyclerView);

        initRecyclerView();
    }

    private void initRecyclerView() {
        // The header is inflated without a parent and handed to HeaderDecoration below rather than
        // added as a list item.
        View header = LayoutInflater.from(this).inflate(R.layout.report_display_header, null);
        ((TextView) header.findViewById(R.id.report_id)).setText(mReport.getId());
        // QR failures are caught and only printed, so the report still shows without its image.
        try {
            float density = this.getResources().getDisplayMetrics().density;
            ImageView qr = header.findViewById(R.id.report_image);
            // The QR text combines a localized label, the report id and a second localized line.
            String qr_code_report = getString(R.string.cb_qr_report_id) + ": " + mReport.getId() + "\n\n" + getString(R.string.cb_qr_officialy);
            QRCode qrbase = QRCode.from(qr_code_report).withColor(0xFFBD3A3A, 0x00FFFFFF);
            // Converts 130 dp to pixels, rounding to nearest: at density 2.0, 130 * 2.0 + 0.5 =
            // 260.5, which truncates to a 260 px square.
            int dpsqr = (int) ((130 * density) + 0.5f);
            qr.setImageBitmap(qrbase.withSize(dpsqr, dpsqr).bitmap());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Waits for the first layout so that the list's first child exists and has a measured size
        // before the PDF page is sized and drawn.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        try {
                            PrintAttributes printAttrs = new PrintAttributes.Builder().setColorMode(
                                    PrintAttributes.COLOR_MODE_COLOR).
                                    setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                            PrintedPdfDocument pdfdoc = new PrintedPdfDocument(getApplicationContext(), printAttrs);

                            // Page size comes from the first child, which is the single main item
                            // holding the whole report, plus 40 extra in width and 600 in height;
                            // e.g. a 1080 x 2000 child gives a 1120 x 2600 page numbered 1.
                            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                                    mRecyclerView.getChildAt(0).getWidth() + 40,
                                    mRecyclerView.getChildAt(0).getHeight() + 600, 1).create();

                            PdfDocument.Page page = pdfdoc.startPage(pageInfo);

                            // Draws the recycler as currently rendered, including what its item
                            // decorations paint, onto the page canvas.
                            mRecyclerView.draw(page.getCanvas());

                            pdfdoc.finishPage(page);
                            // Writes to a fixed name in the public Downloads folder, so each
                            // opened report overwrites the previous file.
                            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            File file = new File(dir, "AndroidEraser_Report.pdf");
                            // The document is closed in finally so it is released even when
                            // writing fails.
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                pdfdoc.writeTo(out);
                            } finally {
                                pdfdoc.close();
                            }
                            // The authority is the package name plus ".provider"; the content URI
                            // lets the receiving app read the file.
                            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                            prepareSharePdfIntent(uri);
                            // Pushes the new intent to the share provider if the menu already
                            // exists; otherwise onCreateOptionsMenu does it later.
                            attachShareIntentAction();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Removed outside the try so the PDF is built at most once, even when an
                        // attempt throws.
                        mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new HeaderDecoration(header, false, 0.3f, 0f));
        // Report.create turns the report into the row list; the outer adapter has one item that
        // hosts a nested list of those rows.
        mRecyclerView.setAdapter(new ReportDisplayMainAdapter(this, Report.create(this, mReport)));
        // Scrolls back to the top 100 ms later, after the adapter has had time to lay out.
        mRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.scrollToPosition(0);
            }
        }, 100);
    }

    // Call to update the share intent being provided by the ShareActionProvider for our action
    // item.
    public void attachShareIntentAction() {
        // Does nothing until both the menu's provider and the PDF intent exist; it is called from
        // both sides, so whichever becomes ready last completes the link.
        if (mShareActionProvider != null && shareIntent != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    //Share as image
    public Uri getBitmapUri(Bitmap bmp) {
        // Stays null, and is returned as null, when writing the file throws.
        Uri bmpUri = null;
        try {
            // A timestamped name under the app's own Pictures folder keeps earlier shared images
            // from being overwritten.
            File file = new File(this.getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES), "share_image_"
                    + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                bmpUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            } else {
                bmpUri = Uri.fromFile(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_display);

        setTitle(getString(R.string.report));

        TinyDB tinyDB = new TinyDB(this);
        // Applies the saved language choice, defaulting to "en".
        Language.load(this, tinyDB.getString("cb_language", "en"));
        // Any failure while loading the report or building the list shows an error toast and
        // closes the screen.
        try {
            Intent intent = getIntent();
            // The index comes from the report history list, or is -1 when the extra is missing.
            this.mReport = Report.get(this, intent.getIntExtra(Pass_key, -1));
            initOnCreate();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
            finish();
        }

        // On Android 15 and later, the content view is padded top and bottom by the system bar
        // insets so the report clears the status and navigation bars; left and right padding is
        // zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(0, insets.top, 0, insets.bottom);
                return windowInsets;
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_report, menu);


        MenuItem shareItem = menu.findItem(R.id.menu_item_share);

        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

        // The PDF may already be written before the menu exists, so the pending intent is attached
        // here too.
        attachShareIntentAction();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow closes this screen and returns to the previous one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void prepareShareIntent(Bitmap bitmap) {
        // Builds an image send intent from the PNG saved by getBitmapUri; it replaces any PDF
        // intent and still needs attachShareIntentAction to reach the provider.
        Uri uri = getBitmapUri(bitmap);

        this.shareIntent = new Intent();
        this.shareIntent.setAction(Intent.ACTION_SEND);
        this.shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        this.shareIntent.setType("image/*");
    }

    public void prepareSharePdfIntent(Uri uri) {
        // Replaces any previous share intent; the URI points at the PDF written by the layout
        // listener.
        this.shareIntent = new Intent();
        this.shareIntent.setAction(Intent.ACTION_SEND);
        this.shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        this.shareIntent.setType("application/pdf");
    }

    /**
     * Inner list adapter: one view per ReportRow, where the row's type decides which of three
     * layouts is used.
     */
    private static class ReportDisplayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater mInflater;
        private ArrayList<ReportRow> mReportRow;
        private int padding;

        //////////////////// CONSTRUCTOR ////////////////////
        private ReportDisplayAdapter(Context context, ArrayList<ReportRow> mReportRow) {
            this.mInflater = LayoutInflater.from(context);
            this.mReportRow = mReportRow;
            // 10 dp of bottom padding, applied only to the last row.
            this.padding = Utility.dpToInt(context, 10.0);
        }

        ///////////////////// INHERITED METHODS /////////////////////
        @Override
        public int getItemCount() {
            return mReportRow.size();
        }

        @Override
        public int getItemViewType(int position) {
            super.getItemViewType(position);
            // The view type is the row type's int value, which onCreateViewHolder compares against
            // ReportRow.ID_SECTION and ID_SPACER.
            return mReportRow.get(position).getType().toInt();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ReportRow row = mReportRow.get(position);
            // Spacer rows match no case and need no binding.
            switch (row.getType()) {
                case Section:
                    SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                    sectionViewHolder.title.setText(row.getTitle());
                    break;
                case Row:
                    RowViewHolder rowViewHolder = (RowViewHolder) holder;
                    rowViewHolder.title.setText(row.getTitle() + ":");
                    rowViewHolder.content.setText(row.getInfo());
                    // Only the final row gets bottom padding, which leaves 10 dp of space at the
                    // end of the list.
                    if (position == getItemCount() - 1) {
                        rowViewHolder.title.setPadding(0, 0, 0, padding);
                        rowViewHolder.content.setPadding(0, 0, 0, padding);
                    }
                    break;
            }
        }

        ////////////////////// RECYCLER METHODS //////////////////////
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ReportRow.ID_SECTION) {
                return new SectionViewHolder(mInflater.inflate(R.layout.report_display_section, parent, false));
            } else if (viewType == ReportRow.ID_SPACER) {
                return new SpacerViewHolder(mInflater.inflate(R.layout.report_display_spacer, parent, false));
            } else {
                // Any type that is neither section nor spacer falls back to the row layout.
                return new RowViewHolder(mInflater.inflate(R.layout.report_display_row, parent, false));
            }
        }

        private class SectionViewHolder extends RecyclerView.ViewHolder {
            private TextView title;

            private SectionViewHolder(View itemView) {
                super(itemView);
                this.title = itemView.findViewById(R.id.title);
            }
        }

        private class RowViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private TextView content;

            private RowViewHolder(View itemView) {
                super(itemView);
                this.title = itemView.findViewById(R.id.title);
                this.content = itemView.findViewById(R.id.content);
            }
        }

        private class SpacerViewHolder extends RecyclerView.ViewHolder {

            private SpacerViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Outer adapter with exactly one item, the report body, which hosts the inner row list; this
     * single child is what the PDF page is sized from.
     */
    private static class ReportDisplayMainAdapter extends RecyclerView.Adapter<ReportDisplayMainAdapter.ViewHolder> {
        private Context context;
        private LayoutInflater mInflater;
        private ArrayList<ReportRow> mReportRow;

        private ReportDisplayMainAdapter(Context context, ArrayList<ReportRow> mReportRow) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.mReportRow = mReportRow;
        }

        ///////////////////// INHERITED METHODS /////////////////////
        @Override
        public int getItemCount() {
            return 1;
        }

        /**
         * Nothing to bind, because the inner list is set up once when the holder is created.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
        }

        ////////////////////// RECYCLER METHODS //////////////////////
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(mInflater.inflate(R.layout.report_display_main, parent, false));
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private RecyclerView mRecyclerView;

            private ViewHolder(View itemView) {
                super(itemView);
                this.mRecyclerView = itemView.findViewById(R.id.mRecyclerView);

                this.mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                // Nested scrolling is off so that the outer recycler does the scrolling.
                this.mRecyclerView.setNestedScrollingEnabled(false);
                this.mRecyclerView.setAdapter(new ReportDisplayAdapter(context, mReportRow));
            }
        }
    }
}
