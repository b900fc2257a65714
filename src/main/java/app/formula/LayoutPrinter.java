/*
 * Turns stored form records into a data sheet that follows a saved print layout, and outputs it as
 * HTML for the system print service, a PDF file, or ZPL label text. printLayout picks the layout,
 * directly when exactly one matches and otherwise from a dialog, then runs a PrintTask on the
 * thread pool. The task's background step expands the layout into a flat list of output items and
 * fills each copy through fillLayoutItem and formatPrintValue. It then walks that list once,
 * building the HTML and the ZPL side by side. The pdfMode and zplMode fields it sets steer
 * rendering and the output route in onPostExecute; printJob, set by printWithPrintManager, is read
 * through checkPrintJob and hasPrintJob.
 */
package app.formula;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import app.core2.AnalyticsEvents;
import app.core2.FileUtils;
import app.core2.SettingsManager;
import app.dataset.FormController;
import app.dataset.GeoLocation;
import app.entity.Attribute;
import app.entity.AttributeDefinition;
import app.entity.DataSetItem;
import app.entity.IconSetting;
import app.entity.Inspection;
import app.entity.LayoutFilter;
import app.entity.Profile;
import app.entity.Property;
import app.lims.query.OptionBuilder;
import app.printer.support.ZplGraphicEncoder;
import app.store2.DatabaseManager;
import app.util.Logger;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorker;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.itextpdf.tool.xml.html.Tags;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.css.CSSResolver;
import com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline;
import com.itextpdf.tool.xml.pipeline.end.PdfWriterPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipelineContext;
import com.welvavex.mobile.android.util.AdvancedBarcodeManager;
import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.zebrautils.ZebraPrintActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.ExpressionBuilder;

public class LayoutPrinter
{
    /**
     * Log tag for the error entries that PrintTask.onPostExecute writes when barcode generation or
     * PDF output fails.
     */
    private static final String TAG = "s";

    /**
     * Kept separately from context because the ZPL route must call startActivityForResult, which
     * only an Activity offers.
     */
    private Activity activity;
    /**
     * Starts as the same object as activity, but each PrintTask constructor replaces it with the
     * context it was given, and every later step of that task uses this field.
     */
    private Context context;
    /**
     * Set only when PrintManager.print accepts a job in printWithPrintManager. printLayout clears
     * it at the start of each run, and checkPrintJob(true) clears it after reading.
     */
    private PrintJob printJob = null;

    /**
     * Set per run from the layout region in doInBackground. When true, images go into the sheet
     * without the centering div, and onPostExecute renders the HTML to a PDF file instead of
     * sending it to a printer.
     */
    private boolean pdfMode = false;
    /**
     * Set per run from the layout region. When true, doInBackground returns the ZPL text instead
     * of the HTML sheet, and onPostExecute hands that text to the ZPL print activity.
     */
    private boolean zplMode = false;
    /**
     * Source for layouts, layout items, record values, lookup values and attachments.
     * doInBackground reacquires it if it is null.
     */
    private DatabaseManager dataStore;



    /**
     * Binds both activity and context to the caller, and fetches the shared DatabaseManager
     * instance for it.
     */
    public LayoutPrinter(Activity activity)
    {
        this.activity = activity;
        this.context = activity;
        this.dataStore = DatabaseManager.getInstance(activity);
    }

    /**
     * Returns false whenever no job is tracked. Otherwise it returns the job's isCompleted state,
     * and with removeJob true it also forgets the job. After checkPrintJob(true), both hasPrintJob
     * and later checkPrintJob calls report false until another job is printed.
     */
    public boolean checkPrintJob(boolean removeJob)
    {
        boolean isComplete = false;

        if (printJob == null)
            return  isComplete;

        isComplete = printJob.isCompleted();
        if (removeJob)
            printJob = null;

        return isComplete;
    }

    /**
     * True from a successful PrintManager.print call until the next printLayout call or a
     * checkPrintJob(true) call.
     */
    public boolean hasPrintJob()
    {
        return (printJob != null);
    }

    /**
     * Splits the layout items into sections keyed by table group, and keeps them in order of first
     * appearance through a LinkedHashMap. The null key is the main section. A tagged item joins
     * the table its bracket references name. An item with no tag, or whose references pick no
     * table, joins the section of the most recent table-matched item, or the main section before
     * any match.
     */
    private HashMap<Property, ArrayList<IconSetting>> groupItemsByTable(List<Property> groups, ArrayList<IconSetting> items)
    {
        // Index from a group's subtitle to the group, for looking up the prefix before the dot in
        // a [TABLE.FIELD] reference. When two groups share a subtitle, the later one wins.
        HashMap<String, Property> propertyHashMap = new HashMap<String, Property>();
        for (Property property : groups)
            propertyHashMap.put(property.getSubtitle(), property);

        HashMap<Property, ArrayList<IconSetting>> groupedItems = new LinkedHashMap<Property, ArrayList<IconSetting>>();
        // Putting the null key first makes the main section iterate first. It also ensures
        // groupedItems.get(lastfound) finds a list while lastfound is still null.
        groupedItems.put(null, new ArrayList<IconSetting>()); // Always include 1st table  group

        // The table chosen for the latest matched item. Untagged items and unmatched items are
        // filed under it, so labels placed after a table's fields stay in that table's section.
        Property lastfound = null;

        // Go through each layout item and attempt to find the table group that the item belongs to
        for (IconSetting item: items)
        {
            String tag = item.getTag();

            // If layout item is not associated with any table
            if (tag == null || tag.equals(""))
            {
                // An item with an empty tag, such as a divider or static image, never starts a
                // section of its own.
                groupedItems.get(lastfound).add(item);
                continue;
            }

            // group(1) is used as the text inside one bracket reference, which the SUM check below
            // depends on.
            Pattern pattern = Pattern.compile(PlaceholderResolver.RegexPatterns.getBracketPattern());
            Matcher matcher = pattern.matcher(tag);

            int index = -1;
            String subtitle = "";

            // Table group found for this layout item
            Property tableFound = null;
            // Restarting one character after the previous match start, with index starting at -1,
            // visits each reference in the tag once from the beginning. Example: for "[A.x] +
            // [B.y]", where A is an ungrouped table and B a grouped one, A is taken first and then
            // replaced by B. If both were grouped, the scan stops with the main section.
            while (matcher.find(index + 1))
            {
                index = matcher.start();
                subtitle = matcher.group(1);
                Property property = null;

                /*
                 * If SUM Function is present, then its not necessary that the referenced field include
                 * the Table name, so just consider the main table group.
                 */
                if (tag.contains("SUM([" + subtitle + "])"))
                    property = null;
                else if (subtitle.contains("."))
                    property = propertyHashMap.get(subtitle.substring(0, subtitle.indexOf(".")));

                // property stays null for a reference inside SUM(...), a reference without a dot,
                // or a prefix that names no group; such references never change the choice.
                if (property != null)
                {
                    // If we already found a group for this item before
                    if (tableFound != null)
                    {
                        // If this is the same as last one found or NOT grouped, then ignore
                        if (property == tableFound || !property.getGroup().equalsIgnoreCase("true"))
                        {
                            // A repeat of the same table, or any ungrouped table once a choice
                            // exists, keeps the earlier choice.
                            continue;
                        }
                        // Else must be grouped table
                        else
                        {
                            // If last found is grouped table then set to null (main table) because can't support multiple grouped matches
                            if (tableFound.getGroup().equalsIgnoreCase("true"))
                            {
                                // Two different grouped tables in one tag cannot share a repeated
                                // row, so the item falls back to the main section and the scan
                                // ends.
                                tableFound = null;
                                break;
                            }
                            // If last found is not grouped then replace with new grouped table found
                            else
                            {
                                // A grouped table replaces an ungrouped earlier choice, because
                                // only grouped tables are printed once per row.
                                tableFound = property;
                                continue;
                            }
                        }
                    }
                    else
                    {
                        // The first table found becomes the current choice; later references can
                        // only change it under the rules above.
                        tableFound = property;
                        continue;
                    }
                }
            }


            // A matched item creates its table's section on first sight and becomes the anchor for
            // the untagged items that follow. Items with only main-table references fall to the
            // current anchor's section, not necessarily to the main one.
            if (tableFound != null)
            {
                if (!groupedItems.containsKey(tableFound))
                    groupedItems.put(tableFound, new ArrayList<IconSetting>());

                groupedItems.get(tableFound).add(item);
                lastfound = tableFound;
            }
            else
                groupedItems.get(lastfound).add(item);
        }

        // Every input item appears exactly once across the returned sections, in its original
        // relative order.
        return groupedItems;
    }

    /**
     * Loads the print layouts of the form that match layoutName. Exactly one match prints at once;
     * any other count, including zero, opens a chooser listing the labels. Either path creates a
     * PrintTask that uses the same FormController and record keys.
     */
    public void printLayout(String formId, ArrayList<String> keyCodes, String layoutName)
    {
        // Cleared so that hasPrintJob reports false until this run hands a job to PrintManager.
        printJob = null;
        FormController fc = new FormController(context, formId, null);

        List<Profile> layouts = dataStore.getPrintLayouts(formId, layoutName);
        ArrayList<String> options = new ArrayList<String>();

        // If there's only 1 layout, use that
        if (layouts.size() == 1)
        {
            PrintTask task = new PrintTask(context, layouts.get(0), fc, keyCodes, layoutName);
            // Running on THREAD_POOL_EXECUTOR keeps this task from queuing behind other AsyncTasks
            // on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        }
        // Else show the layouts in dialog so user can pick which they want
        else
        {
            // Labels are added in list order, so the dialog's which index selects the matching
            // entry of layouts.
            for (Iterator<Profile> i = layouts.iterator(); i.hasNext();)
                options.add(i.next().getLabel());

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(context.getResources().getString(R.string.print_layout_select));
            dialogBuilder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The listener captures layouts, the FormController and the record keys from
                    // this call, so the choice still prints the records that were requested.
                    PrintTask task = new PrintTask(context, layouts.get(which), fc, keyCodes, layoutName);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
                }
            });

            dialogBuilder.show();
        }
    }

    /**
     * Builds the opening tags in list order when start is true, and the closing tags in reverse
     * order otherwise, so the pair nests correctly. Example: [BOLD, UNDERLINE] gives "<b><u>" and
     * "</u></b>". Other entries are ignored, and an empty list gives "".
     */
    private String buildStyleTags(ArrayList <String> styles, boolean start)
    {
        int pLen;

        String htmlTag = "";
        if (start)
        {
            pLen = styles.size();
            int i = 0;
            while (i < pLen)
            {
                if (styles.get(i).equals("BOLD"))
                    htmlTag = htmlTag + "<b>";
                else if (styles.get(i).equals("ITALIC"))
                    htmlTag = htmlTag + "<i>";
                else if (styles.get(i).equals("UNDERLINE"))
                    htmlTag = htmlTag + "<u>";

                i++;
            }
        }
        else
        {
            pLen = styles.size();
            int i = pLen - 1;
            while (i >= 0)
            {
                if (styles.get(i).equals("BOLD"))
                    htmlTag = htmlTag + "</b>";
                else if (styles.get(i).equals("ITALIC"))
                    htmlTag = htmlTag + "</i>";
                else if (styles.get(i).equals("UNDERLINE"))
                    htmlTag = htmlTag + "</u>";

                i--;
            }
        }

        return htmlTag;
    }

    /**
     * Needs KitKat or later; below that nothing is printed and printJob is not set. Lollipop and
     * later name the WebView adapter after the layout. The job is named from the app name and
     * layoutName. An IllegalStateException from print is only logged and leaves printJob as it
     * was.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void printWithPrintManager(WebView mWebView, String layoutName)
    {
        // Create a print job with name and adapter instance
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            PrintDocumentAdapter printAdapter;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                printAdapter = mWebView.createPrintDocumentAdapter(layoutName);
            else
                printAdapter = mWebView.createPrintDocumentAdapter();

            String jobName = context.getString(R.string.app_name) + " - " + layoutName;
            try
            {
                // Create the print job
                printJob = printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders the sheet in an off-screen WebView and starts printing from onPageFinished, so the
     * print adapter is created only after the page has loaded.
     */
    private void loadHtmlAndPrint(String html, String layoutName)
    {
        WebView mWebView = new WebView(context);
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false lets the WebView load any requested URL itself instead of
                // handing it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                printWithPrintManager(view, layoutName);
            }
        });

        // The sheet is loaded from a string rather than a URL; its images are referenced by the
        // file URIs that doInBackground wrote into it.
        mWebView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    }

    /**
     * Opens the file through the content resolver, decodes it at full size (sample size 1), and
     * passes bitmaps wider than maxWidth to Utils.scaleBitmap. When decodeStream returns null for
     * an unreadable file, the resulting exception is caught and null is returned, which callers
     * check for. If scaling fails, the unscaled bitmap is returned.
     */
    private Bitmap decodeScaledBitmap(String path, int maxWidth)
    {
        InputStream imageStream = null;
        Bitmap bitmap = null;
        try
        {
            final Uri imageUri = Uri.fromFile(new File(path));
            imageStream = context.getContentResolver().openInputStream(imageUri);

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = 1;
            bmOptions.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(imageStream, null, bmOptions);

            if (bitmap.getWidth() > maxWidth)
                bitmap = Utils.scaleBitmap(bitmap, maxWidth);
        }
        catch (Exception|OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed whether decoding succeeded or not; a failure to close is only
            // logged.
            if (imageStream != null)
            {
                try
                {
                    imageStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Maps a null stored value to "", so the branches in formatPrintValue can compare strings
     * without null checks.
     */
    private String getValueOrEmpty(DataSetItem item)
    {
        String fieldValue = "";
        if (item.getValue() != null)
            fieldValue = item.getValue();

        return fieldValue;
    }

    /**
     * Used only for LookupList controls. It returns the matched domain attribute's code, which
     * doInBackground later treats as the path of an icon image file. A dataset id of "-1" marks
     * the stored value as a key code for the lookup. Other types and values with no match return
     * null.
     */
    private String lookupDisplayValue(AttributeDefinition ad, DataSetItem item)
    {
        String domainIconValue = null;
        if (ad.getType().equalsIgnoreCase("LookupList"))
        {
            boolean isKeyCode = item.getDataSetId().toString().equals("-1");
            Attribute attr = dataStore.getDomainValue(ad.getIconName(), item.getValue(), isKeyCode);
            if (attr != null)
                domainIconValue = attr.getCode();
        }

        return domainIconValue;
    }

    /**
     * Reverses only the &quot; entity that formatPrintValue adds; all other text passes through
     * unchanged.
     */
    private String escapeQuotes(Object obj)
    {
        if (obj == null)
            return "";

        return String.valueOf(obj).replace("&quot;", "\"");
    }

    /**
     * String.valueOf turns a null argument into the text "null" before HTML encoding, so the
     * result is never null.
     */
    private String encodeHtml(String text)
    {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Resolves one layout item for one record row and writes the result into outputItem. Each
     * [FIELD] or [GROUP.FIELD] reference in the tag is mapped to a control and its stored value at
     * currentRow, formatted as a quoted literal, and substituted into the tag. The text is
     * evaluated as a number when every referenced control is numeric, and otherwise passed to the
     * formula evaluator. outputItem also receives a field label, the domain icon path, and the
     * enabled flag that doInBackground uses to drop the item.
     */
    private void fillLayoutItem(FormController fc, HashMap<String, String> formGroupAndControlList, IconSetting layoutItem, IconSetting outputItem,
                                   ArrayList<DataSetItem> dataSetItems, int currentRow, boolean allowHide)
    {
        // With allowHide true, this stays false and the item is always printed. With allowHide
        // false, the item is marked for removal only if it matched a non-Calculation value and
        // every such value formatted to the empty literal "\"\"".
        boolean canHideEntireRow = !allowHide;
        String fieldValue;
        String domainIconValue = null;

        // Field name for the output item, taken from the first matched field unless the item has its own or shows the value only
        String fieldLabel = "";
        // A label of the item's own (its color) or the VALUE_ONLY style suppresses the automatic
        // label, and the item keeps its copied color.
        if (layoutItem.getColor() != null && !layoutItem.getColor().equals("") ||
                (layoutItem.getFileName() != null && layoutItem.getFileName().contains("VALUE_ONLY")))
            fieldLabel = null;

        // Only an expression made of numeric fields is evaluated
        boolean isNumeric = true;
        // Becomes true only when a non-Calculation field has a record at this row. A tag that
        // matched nothing is therefore never marked for removal.
        boolean itemHasValue = false;

        // Wrap tag in parentheses for expression parsing later
        String itemValue = "(" + layoutItem.getTag() + ")";

        try
        {
            // If there is at least 1 field in this tag that is within the current table scope, we evaluate it
            int openIndex = itemValue.indexOf('[');
            // The inner matcher already visits every reference. This outer loop rescans from the
            // next '[' after the earlier closing bracket. Substituted references no longer contain
            // brackets, so only references that did not resolve can match again.
            while (openIndex != -1)
            {
                // Found before any substitution, so the next '[' is searched for from this offset
                // in the rewritten text.
                int closeIndex = itemValue.indexOf(']', openIndex);

                Pattern pattern = Pattern.compile(PlaceholderResolver.RegexPatterns.getBracketPattern());
                Matcher matcher = pattern.matcher(itemValue);
                String controlKey;
                int lastIndex = -1;
                // Each pass restarts after the previous match start, so every reference in the
                // current text is visited once.
                while (matcher.find(lastIndex + 1))
                {
                    lastIndex = matcher.start();
                    boolean usedGroup = true;
                    String groupSubtitle;
                    String fieldKey = matcher.group(1);
                    // A reference without a dot belongs to the first group. Example: with first
                    // group subtitle "Tree", [height] becomes the key "TREE.HEIGHT" for the
                    // control map built in doInBackground.
                    if (!fieldKey.contains("."))
                    {
                        groupSubtitle = fc.getGroups().get(0).getSubtitle().toUpperCase();
                        usedGroup = false;
                        fieldKey = groupSubtitle + "." + fieldKey.toUpperCase();
                    }

                    // Function syntax matched by PlaceholderResolver's function pattern is
                    // stripped from the key before lookup. A key that names no control leaves the
                    // reference in the text unchanged.
                    controlKey = formGroupAndControlList.get(fieldKey.replaceAll(PlaceholderResolver.RegexPatterns.getFunctionPattern(false), ""));

                    if (controlKey != null)
                    {
                        AttributeDefinition ad = fc.findControlByKey(controlKey);
                        groupSubtitle = fc.findGroupByControl(controlKey).getSubtitle();
                        fieldValue = "";

                        // Only use the record of data from the table level field matches current record number
                        for (DataSetItem r : dataSetItems)
                        {
                            // Only the record with this control at currentRow is used. Main and
                            // ungrouped tables pass row 0, and grouped tables pass each row in
                            // turn.
                            if (r.getKey().equals(controlKey) && r.getPosition().equals(currentRow))
                            {
                                // The first matched control supplies the label through its
                                // getDataType() value, unless the label was suppressed to null.
                                if (fieldLabel != null && fieldLabel.equalsIgnoreCase(""))
                                    fieldLabel = fieldLabel + ad.getDataType();

                                // Only the first matched value of a LookupList control supplies a
                                // domain icon, and only when the layout item sets a domain icon
                                // mode.
                                if (!layoutItem.getDomainIconMode().equalsIgnoreCase("") && domainIconValue == null)
                                    domainIconValue = lookupDisplayValue(ad, r);

                                fieldValue = formatPrintValue(fc, ad, r, dataSetItems, layoutItem);
                                if (fieldValue == null)
                                    fieldValue = "";

                                // formatPrintValue always returns a quoted literal, so an empty
                                // value arrives as "\"\"" and is tested for here in addition to
                                // "".
                                if (!fieldValue.equals("") && !fieldValue.equals("\"\"") && !ad.getType().equalsIgnoreCase("Calculation"))
                                    canHideEntireRow = false;

                                // Treat output field as blank (default to 0) because its just being used for calculation
                                if (!ad.getType().equalsIgnoreCase("Calculation"))
                                    itemHasValue = true;

                                // At most one record is used per control and row; later duplicates
                                // are ignored.
                                break;
                            }
                        }

                        // Substitute the field with its value, blank when there is no record for it
                        if (!usedGroup)
                            itemValue = itemValue.replaceAll("(?i)\\[" + ad.getDefaultValue() + "\\]", Matcher.quoteReplacement(fieldValue));
                        else
                            itemValue = itemValue.replaceAll("(?i)\\[" + groupSubtitle + "." + ad.getDefaultValue() + "\\]", Matcher.quoteReplacement(fieldValue));

                        // Only numeric fields (field/calculation) can be evaluated by Expression Parser
                        if (isNumeric && !ad.getType().equalsIgnoreCase("Integer") && !ad.getType().equalsIgnoreCase("Decimal") && !ad.getType().equalsIgnoreCase("Calculation"))
                            isNumeric = false;
                    }

                }

                // Move onto the next field in the tag
                openIndex = closeIndex == -1 ? -1 : itemValue.indexOf('[', closeIndex);
            }

            // Evaluate numeric expressions, leaving the text as is when it can't be evaluated
            if (isNumeric)
            {
                // exp4j works on the parenthesised text. Example: a tag of "2+3" with no
                // references becomes "(2+3)", evaluates to 5.0, and
                // BigDecimal.valueOf(5.0).toPlainString() gives "5.0". When exp4j throws, the text
                // is kept for the next step.
                try
                {
                    ExpressionBuilder calc = new ExpressionBuilder(itemValue);
                    itemValue = BigDecimal.valueOf(calc.build().evaluate()).toPlainString();
                }
                catch (Exception e)
                {
                }
            }
            // Removes the parentheses added around the tag; a numeric result contains none, so it
            // is left unchanged.
            itemValue = Utils.replaceLast(itemValue.replaceFirst("\\(", ""), ")", "");

            // Clear out actual tags after parsing values for row output
            Object result;
            // Text that still begins with '[' and ends with ']', such as a single reference that
            // did not resolve, prints as empty instead of showing the raw placeholder.
            if (!itemValue.startsWith("[") || !itemValue.endsWith("]"))
                result = com.example.app.common.formula.FormulaEvaluator.evaluateExpression(itemValue);
            else
                result = "";

            // escapeQuotes turns the &quot; entities from formatPrintValue back into quotes for
            // output, and turns a null result into empty text.
            outputItem.setTag(escapeQuotes(result));
            // Only an item with a matched value can be marked; doInBackground drops layout items
            // whose enabled flag is true.
            outputItem.setEnabled(itemHasValue ? canHideEntireRow : false);
        }
        catch (Exception e)
        {
            // Blank the value when the tag can't be resolved
            outputItem.setTag("");
        }

        // Set the field name to be printed before the value
        if (fieldLabel != null)
            outputItem.setColor(fieldLabel);

        // Pass on the domain icon of the matched lookup value
        if (domainIconValue != null)
            outputItem.setIconKey(domainIconValue);
    }

    /**
     * Returns the highest row position among records whose description equals the table title, or
     * -1 when none exist. doInBackground uses it as an inclusive upper bound, so rows 0 to 2 give
     * three passes and -1 gives none.
     */
    private int findLastIndex(String groupTable, ArrayList<DataSetItem> dataSetItems)
    {
        int lastIndex = -1;
        for(DataSetItem dsi : dataSetItems)
        {
            if(dsi.getDescription().equals(groupTable))
            {
                if(dsi.getPosition() > lastIndex)
                    lastIndex = dsi.getPosition();
            }
        }

        return lastIndex;
    }

    // Get formatted string value for passing on to page generation in print and export
    private String formatPrintValue(FormController fc, AttributeDefinition ad, DataSetItem r, ArrayList<DataSetItem> dataSetItems, IconSetting iconSetting)
    {
        // Device's default date format
        final DateFormat defaultDF = android.text.format.DateFormat.getDateFormat(context);

        // Stored values are parsed with the app's datetime pattern in UTC
        final String simpleDateTime = context.getString(R.string.simple_datetime_format);
        // Stored date values are parsed as UTC with the app's datetime pattern. The output formats
        // built below use the device's time zone, so printed times are local.
        SimpleDateFormat sdtf = new SimpleDateFormat(simpleDateTime);
        sdtf.setTimeZone(TimeZone.getTimeZone("UTC"));

        DateFormat sdf;
        String fieldValue = "";

        // GPS values print as "latitude, longitude" taken from the stored location XML;
        // unparseable XML leaves the value empty.
        if (ad.getType().equalsIgnoreCase("GpsControl"))
        {
            GeoLocation geoLoc = GeoLocation.fromLocationXml(r.getValue(), ad);
            if (geoLoc != null)
            {
                fieldValue = geoLoc.getLatitude() + ", " + geoLoc.getLongitude();
            }
        }
        else if (ad.getType().equalsIgnoreCase("MapControl"))
        {
            // Points, including an empty description, print as "latitude, longitude". Lines and
            // polygons print their first coordinate, with the E6 integers divided by 1E6; for
            // example 45123456 becomes 45.123456. Other geometry descriptions leave the value
            // empty.
            GeoLocation geoLoc = GeoLocation.fromLocationXml(r.getValue(), ad);
            if (geoLoc != null)
            {
                // Lines and polygons show their first coordinate
                if (ad.getDescription() == null || ad.getDescription().equalsIgnoreCase("")|| ad.getDescription().equalsIgnoreCase(Utils.GeometryType2.Point.name()))
                    fieldValue = geoLoc.getLatitude() + ", " + geoLoc.getLongitude();
                else if (ad.getDescription().equalsIgnoreCase(Utils.GeometryType2.Line.name()))
                    fieldValue = "Line (" + geoLoc.getCoordinateList().get(0).getLatitudeE6() / 1E6 + ", " + geoLoc.getCoordinateList().get(0).getLongitudeE6() / 1E6 + ")";
                else if (ad.getDescription().equalsIgnoreCase(Utils.GeometryType2.Polygon.name()))
                    fieldValue = "Polygon (" + geoLoc.getCoordinateList().get(0).getLatitudeE6() / 1E6 + ", " + geoLoc.getCoordinateList().get(0).getLongitudeE6() / 1E6 + ")";
            }
        }
        else if (ad.getType().equalsIgnoreCase("Boolean"))
        {
            // Only "true", in any case, prints the localized yes; null, empty and any other text
            // print no.
            fieldValue = getValueOrEmpty(r);
            if (fieldValue.equalsIgnoreCase("true"))
                fieldValue = "" + context.getString(R.string.yes);
            else
                fieldValue = "" + context.getString(R.string.no);
        }
        else if (ad.getType().equalsIgnoreCase("LookupList"))
        {
            // In multi-row surveys, a lookup with its own SQL is listed through OptionBuilder from
            // this record's items. Every other lookup prints its domain display value.
            if (fc.getSurvey().isMultiRow() && !ad.getLookupListSql().equals(""))
            {
                OptionBuilder ob = new OptionBuilder(context, fc);
                fieldValue = ob.buildValueList(r, dataSetItems) + "";
            }
            else
            {
                // A dataset id of "-1" marks the stored value as a key code for the domain lookup,
                // as in lookupDisplayValue.
                boolean isKeyCode = r.getDataSetId().toString().equals("-1");
                fieldValue = dataStore.getDomainDisplayValue(ad.getIconName(), ad.getStyleClass(), r.getValue(), isKeyCode) + "";
            }
        }
        else if (ad.getType().equalsIgnoreCase("MultiSelectList"))
        {
            // Multi-select values resolve to their domain display values in a single database
            // call.
            fieldValue = dataStore.getDomainDisplayValues(ad.getIconName(), r.getValue()) + "";
        }
        else if (ad.getType().equalsIgnoreCase("Sketch") || ad.getType().equalsIgnoreCase("Signature"))
        {
            // Empty drawings print no. With an IMAGE style the stored value is kept, because
            // doInBackground uses it as the attachment key. Otherwise the value prints yes.
            fieldValue = getValueOrEmpty(r);
            if (fieldValue.equalsIgnoreCase(""))
                fieldValue = "" + context.getString(R.string.no);
            // Image styled items keep the value so the image can be printed
            else if (iconSetting.getFileName() == null || !iconSetting.getFileName().contains("IMAGE"))
                fieldValue = "" + context.getString(R.string.yes);
        }
        else if (ad.getType().equalsIgnoreCase("File"))
        {
            // Files print only whether one is attached, never their name or content.
            fieldValue = getValueOrEmpty(r);
            if (fieldValue.equalsIgnoreCase(""))
                fieldValue = "" + context.getString(R.string.no);
            else
                fieldValue = "" + context.getString(R.string.yes);
        }
        else if (ad.getType().equalsIgnoreCase("QRCode"))
        {
            // QR code fields also print only yes or no; encoding a value as a printed barcode is
            // handled by the layout item's style in doInBackground.
            fieldValue = getValueOrEmpty(r);
            if (fieldValue.equalsIgnoreCase(""))
                fieldValue = "" + context.getString(R.string.no);
            else
                fieldValue = "" + context.getString(R.string.yes);
        }
        else if (ad.getType().equalsIgnoreCase("Date"))
        {
            String formatPattern;

            // Empty or null dates stay empty, and the final quoting turns them into "\"\"".
            if (r.getValue() != null && !r.getValue().equals(""))
            {
                String formattedDate = null;
                try
                {
                    // Stored text that fails to parse is printed as stored instead of being
                    // dropped.
                    Date dateValue = sdtf.parse(r.getValue());

                    // If we have a specific date format to apply then apply it
                    if (ad.getFormat() != null && !ad.getFormat().equals(""))
                    {
                        // Example: a format of "dd/MM/yyyy hh:mm tt" becomes "dd/MM/yyyy hh:mm a"
                        // before it reaches SimpleDateFormat.
                        formatPattern = ad.getFormat();

                        // Map the "tt" AM/PM marker to Java's "a"
                        formatPattern = formatPattern.replace("tt", "a");

                        try
                        {
                            sdf = new SimpleDateFormat(formatPattern);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // A format that SimpleDateFormat rejects falls back to the device's
                            // default date format.
                            sdf = defaultDF;
                        }

                        formattedDate = sdf.format(dateValue);
                    }
                    // Else just apply the device's default date format
                    else
                    {
                        formattedDate = defaultDF.format(dateValue);
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                    formattedDate = r.getValue();
                }

                fieldValue = "" + formattedDate;
            }
        }
        else if (ad.getType().equalsIgnoreCase("DateTime"))
        {
            String formatPattern;

            if (r.getValue() != null && !r.getValue().equals(""))
            {
                String formattedDate = null;
                try
                {
                    // This uses the same pattern as the parser but in the device's time zone, so
                    // the default output is the local time in the stored layout, with 'T' replaced
                    // by a space.
                    SimpleDateFormat pSdf = new SimpleDateFormat(context.getString(R.string.simple_datetime_format));

                    Date dateValue = sdtf.parse(r.getValue());

                    // Format the default date time value
                    if (ad.getFormat() == null || ad.getFormat().equals(""))
                    {
                        formattedDate = pSdf.format(dateValue).replace("T", " ");
                    }
                    // If we have a specific time format to apply to standard datetime then apply it
                    else
                    {
                        formatPattern = ad.getFormat();

                        // Map the "tt" AM/PM marker to Java's "a"
                        formatPattern = formatPattern.replace("tt", "a");

                        try
                        {
                            sdf = new SimpleDateFormat(formatPattern);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // A rejected custom format falls back to the UTC stored-pattern
                            // formatter rather than the device format.
                            sdf = sdtf;
                        }

                        formattedDate = sdf.format(dateValue);
                    }
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                    formattedDate = r.getValue();
                }

                fieldValue = "" + formattedDate;
            }
        }
        else if (ad.getType().equalsIgnoreCase("Integer") || ad.getType().equalsIgnoreCase("Decimal") || ad.getType().equalsIgnoreCase("Calculation"))
        {
            // Numbers print as stored unless the control has a DecimalFormat pattern. Example:
            // pattern "0.00" and value "3.456" give "3.46". An empty value makes new
            // BigDecimal("") throw; the failure is logged and the value stays empty.
            fieldValue = getValueOrEmpty(r);
            if (fieldValue == null || fieldValue.equalsIgnoreCase(""))
                fieldValue = "";

            // If we have a specific number format to apply to raw number value then apply it
            if (ad.getFormat() != null && !ad.getFormat().equals(""))
            {
                try
                {
                    DecimalFormat df;
                    df = new DecimalFormat(ad.getFormat());
                    fieldValue = df.format(new BigDecimal(fieldValue)) + "";
                }
                catch (Exception e)
                {
                    Logger.log(Log.INFO, "Utils.getPrintValue", "Error formatting value " + fieldValue + " to " + ad.getFormat());
                }
            }
        }
        else
        {
            // Text and any other control types print their stored value unchanged.
            fieldValue = getValueOrEmpty(r) + "";
        }

        // Escape out any quotes found in the string that will mess things up in output stream
        fieldValue = fieldValue.replace("\"", "&quot;");
        // Every value leaves as a quoted literal, e.g. 5 "ft" becomes "5 &quot;ft&quot;", so
        // embedded quotes can't end the literal early. escapeQuotes reverses the entity after
        // evaluation.
        fieldValue = "\"" + fieldValue + "\"";

        return fieldValue;
    }

    /**
     * Runs one print of one layout over the given record keys. The constructor and onPreExecute
     * run on the calling thread, doInBackground builds the output off it, and onPostExecute shows
     * errors or sends the result to the chosen output.
     */
    public class PrintTask extends AsyncTask<Void, Integer, String>
    {
        private FormController fc;
        private Profile layout;
        private ArrayList<String> keyCodes;
        /**
         * barcodeAlerts collects one line per failed EXPORT barcode; any content stops generation
         * and is shown instead of printing. pageMode holds the layout's url value and decides
         * whether the last ZPL label gets an explicit length.
         */
        private String layoutName, barcodeAlerts = "", pageMode = "";
        /**
         * The number of output items; onProgressUpdate divides by it to scale item progress onto
         * the record-count maximum.
         */
        private int totalJobItems;
        private ProgressDialog mProgressDialog;

        /**
         * Creates the progress dialog here, so the task must be built on the UI thread.
         */
        public PrintTask(Context context, Profile layout, FormController fc, ArrayList<String> keyCodes, String layoutName)
        {
            this.layout = layout;
            this.pageMode = layout.getUrl();
            this.keyCodes = keyCodes;
            this.layoutName = layoutName;

            // The rest of the task works with the outer context
            LayoutPrinter.this.context = context;

            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is the record count, so the bar reads in records even though progress is
            // reported per output item.
            mProgressDialog.setMax(keyCodes.size());
            this.fc = fc;
        }

        /**
         * Shows an indeterminate dialog until generation reports its first item, and deletes the
         * "Print" attachment through FileUtils before the run.
         */
        protected void onPreExecute()
        {
            mProgressDialog.setMessage(context.getResources().getString(R.string.fetching_data));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();

            FileUtils.deleteAttachment(context, "Print");
        }

        /**
         * Works in two phases. First it expands the layout into headerItems: a header, filter
         * rows, then either grouped sections or per-record and per-row copies, each filled from
         * record data. Then it walks that list once, appending an HTML table row and the matching
         * ZPL commands for every item.
         */
        @Override protected String doInBackground(Void... unused)
        {
            // Store time of starting for tracking purposes
            long startTime = System.currentTimeMillis();

            // A region of ZPL selects label output, PDF selects a PDF file, and any other region
            // prints HTML through PrintManager.
            zplMode = layout.getRegion().equalsIgnoreCase("ZPL");
            // A layout region of PDF makes the sheet a PDF file instead of a print job.
            pdfMode = layout.getRegion().equalsIgnoreCase("PDF");

            // Keys have the form GROUP.CONTROL in upper case. Example: group subtitle "Tree" with
            // a control whose default value is "height" gives "TREE.HEIGHT", mapped to the
            // control's name. fillLayoutItem and the group criteria lookup both read this map.
            final HashMap<String, String> formControlAndGroupList = new HashMap<String, String>(); // Local cache of controls
            ArrayList<IconSetting> formLayoutItems = (ArrayList<IconSetting>) dataStore.getPrintLayoutItems(layout.getTitle());
            ArrayList<IconSetting> headerItems = new ArrayList<IconSetting>();

            // Map each GROUP.CONTROL key to the control's name
            for (Property g : fc.getGroups())
            {
                for (AttributeDefinition ad : fc.getControlsInGroup(g))
                {
                    formControlAndGroupList.put(g.getSubtitle().toUpperCase() + "." + ad.getDefaultValue().toUpperCase(), ad.getName());
                }
            }

            // A notes value of "true" selects the list layout with a header and grouping by
            // criteria. An alias value of "true" keeps empty items from being dropped, as
            // described in fillLayoutItem.
            boolean hasTableData = layout.getNotes() != null && layout.getNotes().equalsIgnoreCase("true");
            boolean allowHide = layout.getAlias().equalsIgnoreCase("true");

            // Table layouts start with a header of the layout name, filters and sort
            if (hasTableData)
            {
                // The header is the layout label in bold between two dividers, followed by one row
                // per active filter and a closing divider.
                IconSetting divider = new IconSetting();
                divider.setSummary("DIVIDER");
                headerItems.add(divider);

                IconSetting item = new IconSetting();
                item.setSummary("LAYOUT_ITEM");
                item.setTag(layout.getLabel());
                item.setFileName("VALUE_ONLY,BOLD");
                headerItems.add(item);

                divider = new IconSetting();
                divider.setSummary("DIVIDER");
                headerItems.add(divider);

                // The saved filters for this form, keyed by filter name. The filter_preset entry
                // holds the id of the chosen preset, which only adds the sort row below and is not
                // printed itself.
                HashMap<String, String> filters = SettingsManager.getFilters(context, fc.getFormId());
                String currentFilter = filters.get(context.getString(R.string.filter_preset));

                if (currentFilter != null && !currentFilter.equals(""))
                {
                    // The sort row reads "column,direction". A missing sort column, or "0", falls
                    // back to date created, descending.
                    LayoutFilter f = dataStore.getLayoutFilterFor(Long.parseLong(currentFilter), fc.getFormId());
                    if (f != null && f.getSortColumn() != null && !f.getSortColumn().equals("0"))
                    {
                        String sortStatement = f.getSortColumn();
                        if (f.getDescending() != null && f.getDescending().equalsIgnoreCase("true"))
                            sortStatement += "," + context.getString(R.string.descending);
                        else
                            sortStatement += "," + context.getString(R.string.ascending);
                        filters.put(context.getString(R.string.sort), sortStatement);
                    }
                    else
                        filters.put(context.getString(R.string.sort), context.getResources().getString(R.string.date_created) + "," + context.getResources().getString(R.string.descending));
                }
                boolean hasSortCriteria = false;

                // Each filter becomes a label/value row. The sort and record status keys label
                // themselves. Any other key is treated as a control key and is labelled with that
                // control's getDataType() value.
                for (String key : filters.keySet())
                {
                    item = new IconSetting();
                    item.setSummary("LAYOUT_ITEM");

                    if (key.equalsIgnoreCase(context.getString(R.string.sort)) || key.equalsIgnoreCase(context.getString(R.string.record_status)))
                    {
                        item.setColor(key);
                        if (key.equalsIgnoreCase(context.getString(R.string.sort)))
                            hasSortCriteria = true;
                    }
                    else if (key.equalsIgnoreCase(context.getString(R.string.filter_preset)))
                    {
                        continue;
                    }
                    else
                    {
                        item.setColor(fc.findControlByKey(key).getDataType());
                    }

                    // When the part before the first comma names a control, it is swapped for that
                    // control's getDataType() value. Example: "ctl7,Descending" prints as
                    // "Height,Descending" when that value is "Height".
                    AttributeDefinition ad = fc.findControlByKey(filters.get(key).split(",")[0]);
                    if (ad != null)
                    {
                        String filterDetail = filters.get(key);
                        filterDetail = filters.get(key).replace(filterDetail.split(",")[0] + ",", ad.getDataType() + ",");
                        item.setTag(filterDetail);
                    }
                    else
                        item.setTag(filters.get(key));

                    headerItems.add(item);
                }

                // Every list header shows a sort, defaulting to date created, descending, when no
                // filter supplied one.
                if (!hasSortCriteria)
                {
                    item = new IconSetting();
                    item.setSummary("LAYOUT_ITEM");
                    item.setColor(context.getString(R.string.sort));
                    item.setTag(context.getResources().getString(R.string.date_created) + "," + context.getResources().getString(R.string.descending));
                    headerItems.add(item);
                }

                divider = new IconSetting();
                divider.setSummary("DIVIDER");
                headerItems.add(divider);
            }

            // Fill in layout item information based on data values
            // Loop through each record in the record collection (if only 1 then only printing 1)
            if (hasTableData)
            {
                // Items flagged GROUP_CRITERIA whose tag names a control become section headings.
                // Every other item is repeated per record. A GROUP_CRITERIA item that names no
                // control is left out of the sheet.
                ArrayList<IconSetting> priorityGroups = new ArrayList<IconSetting>();
                ArrayList<IconSetting> dataSetGroups = new ArrayList<IconSetting>();
                ArrayList<String> previousKeys = new ArrayList<String>();

                HashMap<String, ArrayList<String>> customGrouping = new HashMap<String, ArrayList<String>>();
                for (IconSetting item : formLayoutItems)
                {
                    if (item.getFileName() != null && item.getFileName().contains("GROUP_CRITERIA"))
                    {
                        String lookupTag = item.getTag();
                        // Example: "[Tree.Species]" becomes "TREE.SPECIES" for the control map. A
                        // tag without a group prefix matches no key, because every key contains a
                        // dot.
                        lookupTag = lookupTag.toUpperCase().replace("[", "").toUpperCase().replace("]", "").toUpperCase();
                        String priorityKey = formControlAndGroupList.get(lookupTag);
                        if (priorityKey != null)
                        {
                            priorityGroups.add(item);
                            previousKeys.add(priorityKey);
                        }
                    }
                    else
                    {
                        dataSetGroups.add(item);
                    }
                }

                int lPLen;
                for (String key : keyCodes)
                {
                    // Each record is loaded here only to read its criteria values; it is loaded
                    // again when printed.
                    ArrayList<DataSetItem> dataSetItems = (ArrayList<DataSetItem>) dataStore.getDataSetItemsByRecordId(key);

                    lPLen = priorityGroups.size();
                    // One slot per criterion, in the order of priorityGroups. A slot keeps the
                    // first non-empty value found for its control, and null values count as empty.
                    String [] priorityGroupValues = new String[lPLen];
                    Arrays.fill(priorityGroupValues, "");

                    // Creating a composite grouping key from any saved priority group criteria
                    for (DataSetItem dsi : dataSetItems)
                    {
                        int lDex = previousKeys.indexOf(dsi.getKey());
                        if (lDex != -1)
                        {
                            if (priorityGroupValues[lDex].equals(""))
                            {
                                String gValue = dsi.getValue();
                                if (gValue == null)
                                    gValue = "";

                                priorityGroupValues[lDex] = gValue;
                            }
                        }
                    }

                    // The slots are concatenated into the section key; for example "Oak" and
                    // "North" give "OakNorth". Records without criteria values share the ""
                    // section.
                    String structureName = "";
                    for (int t = 0; t < lPLen; ++t)
                        structureName += priorityGroupValues[t];

                    // There's no section predefined for this priority group grouping, so create it
                    if (customGrouping.get(structureName) == null)
                    {
                        // Initialize list of record keycodes to be grouped by current grouping criteria
                        ArrayList<String> groupData = new ArrayList<String>();
                        // Record keys keep their keyCodes order within each section.
                        groupData.add(key);
                        customGrouping.put(structureName, groupData);
                    }
                    // There's a section already predefined for this priority grouping, so just add to it
                    else customGrouping.get(structureName).add(key);
                }

                // Now for each grouping of records, set the setting and include
                ArrayList<DataSetItem> currentRecords = null;
                // customGrouping is a HashMap, so sections come out in hash iteration order rather
                // than in the order of the records.
                for (String grouping : customGrouping.keySet())
                {
                    ArrayList<String> groupingKeys = customGrouping.get(grouping);
                    // The section headings are filled from the first record of the section, at row
                    // 0.
                    currentRecords = (ArrayList<DataSetItem>) dataStore.getDataSetItemsByRecordId(groupingKeys.get(0));

                    // First fill the priority group items from the first record of the grouping
                    for (IconSetting prevItem : priorityGroups)
                    {
                        // The layout item is copied so that fillLayoutItem writes into the copy
                        // and the template stays unchanged for the next record.
                        IconSetting item = new IconSetting(prevItem.getRecordId(), prevItem.getName(), prevItem.getKind(), prevItem.getColor(), prevItem.getTag(), prevItem.getSummary(), prevItem.getFileName(), prevItem.getPath(), prevItem.getSource());

                        // Only LAYOUT_ITEM entries are filled; dividers, images and other kinds
                        // are copied as they are.
                        if (prevItem.getSummary().equalsIgnoreCase("LAYOUT_ITEM"))
                            fillLayoutItem(fc, formControlAndGroupList, prevItem, item, currentRecords, 0, allowHide);

                        // Hidden layout items are left out
                        if (!item.getSummary().equalsIgnoreCase("LAYOUT_ITEM") || ((item.getSummary().equalsIgnoreCase("LAYOUT_ITEM") && !item.isEnabled())))
                            headerItems.add(item);
                    }

                    // Leave break at end of header content group
                    IconSetting divider = new IconSetting();
                    // The break separates a section's headings from its records.
                    divider.setSummary("BREAK");
                    headerItems.add(divider);

                    // Every record of the section prints all non-criteria items at row 0, followed
                    // by its own break.
                    for (String newGroupKey : groupingKeys)
                    {
                        // Then fill the other layout items from each record of the grouping
                        currentRecords = (ArrayList<DataSetItem>) dataStore.getDataSetItemsByRecordId(newGroupKey);
                        for (IconSetting groupItem : dataSetGroups)
                        {
                            IconSetting item = new IconSetting(groupItem.getRecordId(), groupItem.getName(), groupItem.getKind(), groupItem.getColor(), groupItem.getTag(), groupItem.getSummary(), groupItem.getFileName(), groupItem.getPath(), groupItem.getSource());

                            if (groupItem.getSummary().equalsIgnoreCase("LAYOUT_ITEM"))
                                fillLayoutItem(fc, formControlAndGroupList, groupItem, item, currentRecords, 0, allowHide);

                            // Hidden layout items are left out
                            if (!item.getSummary().equalsIgnoreCase("LAYOUT_ITEM") || ((item.getSummary().equalsIgnoreCase("LAYOUT_ITEM") && !item.isEnabled())))
                                headerItems.add(item);
                        }

                        // Leave break at end of data content group of each record in the grouping
                        divider = new IconSetting();
                        divider.setSummary("BREAK");
                        headerItems.add(divider);
                    }

                    // Leave break at end of record grouping
                    divider = new IconSetting();
                    // A further break closes the section, so sections are separated by a double
                    // gap.
                    divider.setSummary("BREAK");
                    headerItems.add(divider);
                }
            }
            else
            {
                // Process each provided record to create a complete datasheet
                for (String key : keyCodes)
                {
                    // Loading up items for the record one by one as used in fill routine
                    final ArrayList<DataSetItem> dataSetItems = (ArrayList<DataSetItem>) dataStore.getDataSetItemsByRecordId(key);

                    // The sections depend only on the form groups and layout items, so every
                    // record gets the same split.
                    HashMap<Property, ArrayList<IconSetting>> propertyHashMap = groupItemsByTable(fc.getGroups(), formLayoutItems);
                    // Iteration follows the LinkedHashMap order: the main section first, then
                    // tables in order of first appearance.
                    Iterator it = propertyHashMap.entrySet().iterator();

                    while (it.hasNext())
                    {
                        HashMap.Entry<Property, ArrayList<IconSetting>> pairs = (HashMap.Entry<Property, ArrayList<IconSetting>>)it.next();

                        Property groupTable = pairs.getKey();
                        // Table is set to be grouped table, so then we need to find the line item length of it from this record
                        int lastIndex = 0;
                        // Only grouped tables repeat, once for each row from 0 to the last stored
                        // row. The main section and ungrouped tables pass once with row 0, and a
                        // grouped table with no rows is skipped.
                        if (groupTable != null && groupTable.getGroup().equalsIgnoreCase("true"))
                            lastIndex = findLastIndex(groupTable.getTitle(), dataSetItems);

                        int index = 0;
                        while (index <= lastIndex)
                        {
                            for (IconSetting groupItem : pairs.getValue())
                            {
                                IconSetting item = new IconSetting(groupItem.getRecordId(), groupItem.getName(), groupItem.getKind(), groupItem.getColor(), groupItem.getTag(), groupItem.getSummary(), groupItem.getFileName(), groupItem.getPath(), groupItem.getSource());

                                if (groupItem.getSummary().equalsIgnoreCase("LAYOUT_ITEM"))
                                    fillLayoutItem(fc, formControlAndGroupList, groupItem, item, dataSetItems, index, allowHide);

                                // An EXPORT item's text is replaced by barcode content that
                                // AdvancedBarcodeManager builds for this record. A failure adds
                                // the item's label and the error message to barcodeAlerts.
                                if (groupItem.getSummary().equalsIgnoreCase("EXPORT"))
                                {
                                    AdvancedBarcodeManager advancedBarcode = new AdvancedBarcodeManager(context);
                                    try
                                    {
                                        item.setTag(advancedBarcode.generateBarcode(fc, groupItem.getTag(), key));
                                    }
                                    catch (AdvancedBarcodeManager.AdvancedBarcodeException e)
                                    {
                                        barcodeAlerts += groupItem.getColor() + ": " + e.getMessage() + "\n";
                                    }
                                }

                                // Hidden layout items are left out
                                if (!item.getSummary().equalsIgnoreCase("LAYOUT_ITEM") || ((item.getSummary().equalsIgnoreCase("LAYOUT_ITEM") && !item.isEnabled())))
                                    headerItems.add(item);
                            }

                            index++;
                        }
                    }

                    IconSetting divider = new IconSetting();
                    // A MULTI_BREAK follows each record and adds extra blank rows to the HTML
                    // only; it writes nothing to the ZPL.
                    divider.setSummary("MULTI_BREAK");
                    headerItems.add(divider);

                    // Generation stops after the record in which the first barcode fails;
                    // onPostExecute sees the alerts and shows them instead of printing.
                    if (!barcodeAlerts.equals(""))
                        return null;
                }
            }

            // Now go through final processed layout including filled data to produce final sheet (incredibly loose html)
            totalJobItems = headerItems.size();
            // Publishing with no values keeps the dialog indeterminate until the first rendered
            // item reports its index.
            publishProgress();

            if (dataStore == null)
                dataStore = DatabaseManager.getInstance(context);

            String dataSheet, cellOut, widthStatement;
            ArrayList<String> styles = new ArrayList<String>();

            // If we have a specific print width in inches then use that
            widthStatement = layout.getDetail();
            // Default ZPL print width in dots. A layout width in inches is used both for the CSS
            // width and for dots at 203 per inch; for example "2.5" gives 507 dots. A width that
            // does not parse keeps 525 while the CSS still uses the text.
            int width = 525;
            dataSheet = "<html><head><style>@page{margin:5%;}body{";

            if (widthStatement != null && !widthStatement.equals("") && !widthStatement.equals("0"))
            {
                dataSheet += "width:" + widthStatement + "in;";
                try
                {
                    // Zebra width in dots at 203 dpi
                    width = (int) (203 * Double.valueOf(widthStatement));
                }
                catch (Exception e)
                {
                }
            }

            // A fixed table layout with word wrapping keeps long values inside their cells. The
            // layout's path value, when set, is the font size in pixels.
            dataSheet += "padding:0px;margin:0px}table{width:100%; table-layout:fixed} table td{word-wrap:break-word; overflow-wrap:break-word; " ;

            // Use a specified font size if you want
            if (layout.getPath() != null && !layout.getPath().equals("") && !layout.getPath().equals("0"))
                dataSheet += " font-size: " + layout.getPath() + "px";

            // Cap image width to max inside a table cell
            dataSheet += "} img{width:100%; height:auto;}";
            // Every item adds one table row, with a label column and a value column, or a single
            // cell spanning both.
            dataSheet += "</style></head><body><table>";

            // Current y offset in dots. It starts at 10 on each label page and grows by 30 per
            // item plus the height of each barcode or image.
            int position = 10;
            ArrayList<String> zplPages = new ArrayList<String>();

            // ^XA opens a label and ^PW sets its width. The ^LL%l placeholder is replaced with the
            // final length, or removed, once the page's height is known.
            String zpl = "^XA^POI^MNV^LL%l^PW" + width;
            // Data matrix height in dots. It starts at 500, and its value is kept from one data
            // matrix item to the next.
            int barcodeCellHeight = 500;
            // Counts rendered items for onProgressUpdate.
            int r = 0;
            for (IconSetting item : headerItems)
            {
                // Make sure each successive item in the sheet flows down, so we don't stick all items in the y position overlapping each other
                position += 30;

                // Free form way to define directionality and styles in layout items using file name
                String style = item.getFileName();
                // Style flags are substring checks on the item's file name, so "ITALIC,BOLD"
                // yields BOLD then ITALIC in this fixed order. The list is cleared after each
                // item.
                if (style != null)
                {
                    if (style.contains("BOLD"))
                        styles.add("BOLD");
                    if (style.contains("ITALIC"))
                        styles.add("ITALIC");
                    if (style.contains("UNDERLINE"))
                        styles.add("UNDERLINE");
                }

                dataSheet += "<tr>";
                // Field rows print the label at x 25 and the value at x 220 on the label, and as
                // two cells in HTML; VALUE_ONLY rows print the value alone.
                if (item.getSummary().equalsIgnoreCase("LAYOUT_ITEM") || item.getSummary().equalsIgnoreCase("EXPORT"))
                {
                    // Print the field name unless only the value is wanted. Supported styles: BOLD, ITALIC, UNDERLINE, ALIGN_LEFT, ALIGN_RIGHT, VALUE_ONLY
                    if (style == null || !style.contains("VALUE_ONLY"))
                    {
                        // Printing the field name for zebra
                        zpl += "^LH0," + position + "\r\n^FO25,0\r\n^A0,N,25,25\r\n^FD" + item.getColor() + "^FS\r\n";

                        // Just printing the field name normally and plain
                        cellOut = "<td valign=\"top\"><small>";
                        // The label is HTML-encoded inside the same style tags as the value, so a
                        // bold item shows both parts in bold.
                        cellOut += buildStyleTags(styles, true);
                        cellOut += encodeHtml(item.getColor());
                        cellOut += buildStyleTags(styles, false) + "</small></td>";
                        dataSheet += cellOut;
                    }

                    // If we have something to print as the value then display it
                    if (style != null)
                    {
                        // A value-only cell spans both columns and is centered unless ALIGN_LEFT
                        // or ALIGN_RIGHT is given.
                        if (style.contains("VALUE_ONLY"))
                        {
                            if (style.contains("ALIGN_LEFT"))
                                cellOut = "<td colspan=\"2\" style=\"text-align:left\"><small>";
                            else if (style.contains("ALIGN_RIGHT"))
                                cellOut = "<td colspan=\"2\" style=\"text-align:right\"><small>";
                            else
                                cellOut = "<td colspan=\"2\" style=\"text-align:center\"><small>";
                        }
                        else
                        {
                            cellOut = "<td valign=\"top\"><small>";
                        }

                        // Add bold and italic settings for field name and value
                        cellOut += buildStyleTags(styles, true);

                        // In ICON mode no value is printed; only the domain icon added below
                        // represents it.
                        if (!item.getDomainIconMode().equalsIgnoreCase("ICON"))
                        {
                            // Each barcode style puts an image from Utils.generateBarcode into the
                            // HTML and the matching ZPL barcode command at this y position. An
                            // empty value prints nothing.
                            if (style.contains("CODE_128") && !item.getTag().equalsIgnoreCase(""))
                            {
                                String imageUri = Utils.generateBarcode(context, item.getTag(), "CODE_128");
                                cellOut += "<img src=\"" + encodeHtml(imageUri) + "\" alt=\"" + encodeHtml(item.getTag()) + "\" />";

                                // ^BC draws a Code 128 barcode with module width 3 (^BY3) and
                                // height 70. The position moves 50 dots further than the usual
                                // step.
                                zpl += "^LH0," + position + "\r\n^BY3,3,70^FO25,0^BCN,,N,,,A^FH^FD" + item.getTag() + "^FS";
                                position += 50;
                            }
                            else if (style.contains("QR_CODE") && !item.getTag().equalsIgnoreCase(""))
                            {
                                String imageUri = Utils.generateBarcode(context, item.getTag(), "QR_CODE");
                                cellOut += "<img src=\"" + encodeHtml(imageUri) + "\" alt=\"" + encodeHtml(item.getTag()) + "\" />";

                                // Escape characters that ZPL would read as commands
                                String sData = item.getTag().replace("~", "_7e");
                                // With ^FH, an underscore followed by two hex digits stands for
                                // one byte, so ~, ^, line feed, carriage return and tab are sent
                                // as _7e, _5e, _0A, _0D and _09 and cannot be read as commands.
                                sData = sData.replace("^", "_5e");
                                sData = sData.replace("\n", "_0A");
                                sData = sData.replace("\r", "_0D");
                                sData = sData.replace("\t", "_09");

                                // Dynamic setting of honeycomb depending on data length to use
                                int honeycomb;
                                // Longer data gets a smaller QR magnification so the code stays
                                // within the label. Example: 80 characters is over 75 but not over
                                // 100, so the magnification is 6.
                                int dataLength = sData.length();

                                if (dataLength > 1500)
                                    honeycomb = 1;
                                else if (dataLength > 600)
                                    honeycomb = 2;
                                else if (dataLength > 300)
                                    honeycomb = 3;
                                else if (dataLength > 200)
                                    honeycomb = 4;
                                else if (dataLength > 100)
                                    honeycomb = 5;
                                else if (dataLength > 75)
                                    honeycomb = 6;
                                else if (dataLength > 50)
                                    honeycomb = 7;
                                else if (dataLength > 25)
                                    honeycomb = 8;
                                else
                                    honeycomb = 10;

                                zpl += "^LH0," + position + "\r\n^FO25,0^BQN,," + honeycomb + ",,^FH^FD   " + sData + "^FS";

                                // Add default QR code height + some padding for edge of grid
                                position += 325;
                            }
                            else if (style.contains("CODE_93") && !item.getTag().equalsIgnoreCase(""))
                            {
                                String imageUri = Utils.generateBarcode(context, item.getTag(), "CODE_93");
                                cellOut += "<img src=\"" + encodeHtml(imageUri) + "\" alt=\"" + encodeHtml(item.getTag()) + "\" />";

                                // ^BA draws a Code 93 barcode at the same size and step as Code
                                // 128.
                                zpl += "^LH0," + position + "\r\n^BY3,3,70^FO25,0^BAN,,N,,^FH^FD" + item.getTag() + "^FS";
                                position += 50;
                            }
                            else if (style.contains("PDF_417") && !item.getTag().equalsIgnoreCase(""))
                            {
                                String imageUri = Utils.generateBarcode(context, item.getTag(), "PDF_417");
                                cellOut += "<img src=\"" + encodeHtml(imageUri) + "\" alt=\"" + encodeHtml(item.getTag()) + "\" />";

                                // ^B7 draws a PDF417 symbol with default settings at the same step
                                // as the linear barcodes.
                                zpl += "^LH0," + position + "\r\n^BY3,3,70^FO25,0^B7N,,,,,^FH^FD" + item.getTag() + "^FS";
                                position += 50;
                            }
                            else if (style.contains("DATA_MATRIX") && !item.getTag().equalsIgnoreCase(""))
                            {
                                String imageUri = Utils.generateBarcode(context, item.getTag(), "DATA_MATRIX");
                                cellOut += "<img src=\"" + encodeHtml(imageUri) + "\" alt=\"" + encodeHtml(item.getTag()) + "\" />";

                                // ^BX draws a Data Matrix with module size 4. Data over 150
                                // characters adds 50 dots to barcodeCellHeight before the position
                                // moves by that height.
                                if (item.getTag() != null)
                                {
                                    // Escape characters that ZPL would read as commands
                                    String sData = item.getTag().replace("~", "_7e");
                                    sData = sData.replace("^", "_5e");
                                    sData = sData.replace("\n", "_0A");
                                    sData = sData.replace("\r", "_0D");
                                    sData = sData.replace("\t", "_09");

                                    // Adding card height to position to print next element in appropriate y position
                                    if (sData.length() > 1625)
                                        barcodeCellHeight += 50;
                                    else if (sData.length() > 1000)
                                        barcodeCellHeight += 50;
                                    else if (sData.length() > 750)
                                        barcodeCellHeight += 50;
                                    else if (sData.length() > 475)
                                        barcodeCellHeight += 50;
                                    else if (sData.length() > 350)
                                        barcodeCellHeight += 50;
                                    else if (sData.length() > 250)
                                        barcodeCellHeight += 50;
                                    else if (sData.length() > 225)
                                        barcodeCellHeight += 50;
                                    else if (sData.length() > 150)
                                        barcodeCellHeight += 50;
                                    else
                                        barcodeCellHeight += 0;

                                    zpl += "^LH0," + position + "\r\n^FO25,0^BXN,4,200,,,,\\,^FH^FD" + sData + "^FS";

                                    // Add default data matrix height + some padding
                                    position += barcodeCellHeight;
                                }
                            }
                            else if (style.contains("IMAGE") && !item.getTag().equalsIgnoreCase(context.getString(R.string.no)))
                            {
                                // With an IMAGE style the value is an attachment key, which
                                // formatPrintValue keeps for Sketch and Signature fields. The
                                // attachment's category holds the image file path. A value equal
                                // to the localized no means nothing is attached.
                                String imagePath;
                                Inspection attachment = dataStore.getAttachment(item.getTag());
                                if (attachment != null)
                                {
                                    imagePath = attachment.getCategory();
                                }
                                else
                                    imagePath = null;

                                if (imagePath != null && !imagePath.equalsIgnoreCase(""))
                                {
                                    File imgFile = new File(imagePath);

                                    // In PDF mode the image goes in without the centering div.
                                    if (!pdfMode)
                                        cellOut += "<div style=\"text-align:center; padding:5% 8% 5% 8%\">";

                                    final String imageUri = Uri.fromFile(imgFile).toString();
                                    cellOut += "<img src=\"" + imageUri + "\" alt=\"" + encodeHtml(item.getTag()) + "\" />";

                                    if (!pdfMode)
                                        cellOut += "</div>";

                                    // Add the image to the zebra output as well
                                    Bitmap thumbImg = decodeScaledBitmap(imagePath, width);
                                    if (thumbImg != null)
                                    {
                                        zpl += "^LH0," + position + "\r\n^FO25,0" + new ZplGraphicEncoder().encode(thumbImg, false);
                                        position += thumbImg.getHeight();
                                    }
                                }
                            }
                            else
                            {
                                if (style.contains("VALUE_ONLY"))
                                {
                                    // Values that start with ^XA, ^XZ or ^LL are copied into the
                                    // ZPL as they are, so a field can carry raw label commands.
                                    // Other values are printed as text at x 25.
                                    if (item.getTag().startsWith("^XA") || item.getTag().startsWith("^XZ") || item.getTag().startsWith("^LL"))
                                        zpl += item.getTag() + "\r\n";
                                    else
                                        zpl += "^LH0," + position + "\r\n^FO25,0\r\n^A0,N,25,25\r\n^FD" + item.getTag() + "^FS\r\n";
                                }
                                else
                                {

                                    // The same raw-command rule applies here, but text is printed
                                    // at x 220, beside the label written above.
                                    if (item.getTag().startsWith("^XA") || item.getTag().startsWith("^XZ") || item.getTag().startsWith("^LL"))
                                        zpl += item.getTag() + "\r\n";
                                    else
                                        zpl += "^LH0," + position + "\r\n^FO220,0\r\n^A0,N,25,25\r\n^FD" + item.getTag() + "^FS\r\n";
                                }

                                // The HTML always shows the encoded value, even when the ZPL
                                // received it as commands.
                                cellOut += encodeHtml(item.getTag());
                            }
                        }

                        cellOut += buildStyleTags(styles, false);

                        // If we are not using barcode mode and displaying domain icon too, then we add a line break
                        if (item.getDomainIconMode().equalsIgnoreCase("VALUE_AND_ICON"))
                        {
                            // VALUE_AND_ICON puts the icon below the value, which needs a line
                            // break and 30 more dots.
                            cellOut += "<br/>";
                            position += 30;
                        }

                        dataSheet += cellOut;
                    }
                    else
                    {
                        // Printing the field value for zebra
                        zpl += "^LH0," + position + "\r\n^FO220,0\r\n^A0,N,25,25\r\n^FD" + item.getTag() + "^FS\r\n";

                        // This branch runs only when the item has no style, so styles is empty and
                        // the style tags add nothing.
                        cellOut = "<td valign=\"top\"><small>";
                        cellOut += buildStyleTags(styles, true);
                        cellOut += encodeHtml(item.getTag());
                        cellOut += buildStyleTags(styles, false);

                        if (item.getDomainIconMode().equalsIgnoreCase("VALUE_AND_ICON"))
                        {
                            cellOut += "<br/>";
                            position += 30;
                        }

                        dataSheet += cellOut;
                    }

                    // If there's a domain icon with this value then add it to the layout output
                    if (!item.getDomainIconMode().equalsIgnoreCase("") && item.getIconKey() != null && !item.getIconKey().equals(""))
                    {
                        // The icon path comes from the lookup code that fillLayoutItem stored. It
                        // is rendered as an image in the HTML and, when it decodes, as a ZPL
                        // graphic.
                        cellOut = "";
                        if (!pdfMode)
                            cellOut += "<div style=\"text-align:center; padding:5% 8% 5% 8%\">";

                        final File file = new File(item.getIconKey());
                        final String fileUrl = Uri.fromFile(file).toString();
                        cellOut += "<img src=\"" + fileUrl + "\" alt=\"" + encodeHtml(item.getTag()) + "\" />";

                        if (!pdfMode)
                            cellOut += "</div>";

                        dataSheet += cellOut;

                        // If we have images to render then add to ZPL file for printing images to Zebra
                        Bitmap thumbImg = decodeScaledBitmap(item.getIconKey(), width);
                        if (thumbImg != null)
                        {
                            zpl += "^LH0," + position + "\r\n^FO25,0" + new ZplGraphicEncoder().encode(thumbImg, false);
                            position += thumbImg.getHeight();
                        }
                    }

                    // Closes the value cell that the branches above left open, after any icon.
                    dataSheet += "</small></td>";
                }
                // Break creates a column with empty space as a divider between segments of data
                else if (item.getSummary().equalsIgnoreCase("BREAK"))
                {
                    // A break is a blank full-width row in HTML, and a blank field 30 dots lower
                    // on the label.
                    dataSheet += "<td colspan=\"2\">&nbsp;<br/>";
                    dataSheet += "</td>";

                    position += 30;
                    zpl += "^LH0," + position + "^FD ^FS";
                }
                else if (item.getSummary().equalsIgnoreCase("IMAGE"))
                {
                    // A standalone IMAGE item names its attachment through the item name and
                    // prints it centered across both columns.
                    String imagePath;

                    Inspection attachment = dataStore.getAttachment(item.getName());
                    if (attachment != null)
                        imagePath = attachment.getCategory();
                    else
                        imagePath = null;

                    if (imagePath != null && !imagePath.equalsIgnoreCase(""))
                    {
                        File imgFile = new File(imagePath);
                        dataSheet += "<td colspan=\"2\" style=\"text-align:center; padding:2% 15% 5% 15%\">";

                        final String imageUri = Uri.fromFile(imgFile).toString();
                        dataSheet += "<img src=\"" + imageUri + "\" alt=\"" + item.getName() + "\" />";

                        dataSheet += "</td>";

                        // The same decode and scale steps as decodeScaledBitmap are done inline.
                        // Any failure is logged, and the label then skips the image without moving
                        // the position.
                        InputStream imageStream = null;
                        Bitmap bitmap = null;
                        try
                        {
                            final Uri imageUri2 = Uri.fromFile(imgFile);
                            imageStream = context.getContentResolver().openInputStream(imageUri2);

                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            bmOptions.inSampleSize = 1;
                            bmOptions.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeStream(imageStream, null, bmOptions);

                            if (bitmap.getWidth() > width)
                                bitmap = Utils.scaleBitmap(bitmap, width);

                            zpl += "^LH0," + position + "\r\n^FO25,0" + new ZplGraphicEncoder().encode(bitmap, false);
                            int newHeight = bitmap.getHeight();
                            position += newHeight;
                        }
                        catch (Exception|OutOfMemoryError e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            if (imageStream != null)
                            {
                                try
                                {
                                    imageStream.close();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Divider draws a horizontal line across the sheet
                else if (item.getSummary().equalsIgnoreCase("DIVIDER"))
                {
                    // ^GB draws a box of the full width and 5 dots high with a border of 5, which
                    // renders as a solid horizontal line.
                    zpl += "^LH0," + position + "\r\n^FO25,0^GB" + width + ",5,5,B,0^FS";

                    dataSheet += "<td colspan=\"2\">";
                    dataSheet += "<hr/>";
                    dataSheet += "</td>";
                }
                // Creates multiple column spaces for splitting off different data sheets of a multi select batch export
                else if (item.getSummary().equalsIgnoreCase("MULTI_BREAK"))
                {
                    // Three blank lines separate records in HTML; label output continues without a
                    // gap.
                    dataSheet += "<td colspan=\"2\">&nbsp;<br/>&nbsp;<br/>&nbsp;<br/>";
                    dataSheet += "</td>";
                }
                // Split data sheet generation into multiple zpl sheets and insert PP command
                else if (item.getSummary().equalsIgnoreCase("PAUSE"))
                {
                    // ^PP pauses the printer and ^XZ closes this label. Its length is set to the
                    // height used so far; for example a position of 640 gives ^LL640. The next
                    // label starts again at y 10.
                    zpl += "^PP^XZ";
                    // Cap the zpl tag with current page length then store it for generation at the end
                    zpl = zpl.replace("^LL%l", ("^LL" + position));
                    zplPages.add(zpl);

                    // Creating a new zpl string for next page
                    zpl = "^XA^POI^MNV^LL%l^PW" + width;
                    position = 10;
                }

                dataSheet += "</tr>";

                // Styles apply to one item only, so they are cleared before the next item is read.
                styles.clear();

                // Reports the 1-based index of the item just rendered.
                publishProgress(++r);
            }

            dataSheet += "</table></body></html>";

            // Labels split by PAUSE, and layouts without a page mode, get their length from the
            // final position. Otherwise no ^LL is written for the last label, and the layout's url
            // value goes to the print activity as PAGE_LENGTH.
            if (zplPages.size() > 0 || (pageMode == null || pageMode.equals("") || pageMode.equals("0")))
                zpl = zpl.replace("^LL%l", "^LL" + position);
            else
                zpl = zpl.replace("^LL%l", "");

            zpl += "^XZ" + "^";

            // Finished pages are joined in order into one string, ending with the last label.
            if (zplPages.size() > 0)
            {
                // Adding the final zpl sheet to pages array
                zplPages.add(zpl);
                zpl = "";
                for (String page : zplPages)
                {
                    zpl += page;
                }
            }

            // Getting time taken for operation until here
            long operationTime = System.currentTimeMillis() - startTime;
            // Logs whether the list layout was used, the record count, the layout name and the
            // elapsed milliseconds.
            AnalyticsEvents.logPrint(context, hasTableData, keyCodes.size(), layoutName, operationTime);

            // Return the ZPL in zebra mode, else the html sheet
            if (zplMode)
                return zpl;
            else
                return dataSheet;
        }

        /**
         * An empty call keeps the bar indeterminate. Otherwise the item index is scaled to the
         * record-count maximum; for example, item 30 of 60 with 3 records gives round(1.5) = 2.
         */
        @Override protected void onProgressUpdate(Integer ... progress)
        {
            if (progress.length == 0)
                mProgressDialog.setIndeterminate(true);
            else
            {
                mProgressDialog.setMessage(context.getResources().getString(R.string.generating));
                mProgressDialog.setIndeterminate(false);
                int percentDone = Math.round((float) (progress[0] * keyCodes.size()) / totalJobItems);
                mProgressDialog.setProgress(percentDone);
            }
        }

        /**
         * Runs on the UI thread. It closes the dialog, then shows barcode errors or sends the
         * result to ZPL, HTML printing or PDF.
         */
        @Override protected void onPostExecute(String html)
        {
            if (mProgressDialog.isShowing())
            {
                mProgressDialog.dismiss();
            }

            // When barcode errors occurred, doInBackground returned null, so only the alert is
            // shown and nothing is printed.
            if (!barcodeAlerts.equals(""))
            {
                new AlertDialog.Builder(context)
                    .setTitle(R.string.print_layout_error)
                    .setMessage(barcodeAlerts)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface proceedDialog, int which) { }
                    })
                    .show();

                Log.e(TAG, context.getString(R.string.print_layout_error) + " - " + barcodeAlerts);
                return;
            }

            // Spawn the zebra print activity
            if (zplMode)
            {
                // The activity, not context, starts the print screen, so the result with request
                // code 1001 returns to that activity.
                Intent printIntent = new Intent(context, ZebraPrintActivity.class);
                printIntent.putExtra("ZPL_STRING", html);
                printIntent.putExtra("PAGE_LENGTH", layout.getUrl());
                activity.startActivityForResult(printIntent, 1001);
            }
            else
            {
                if (!pdfMode)
                {
                    // Send the temporarily exported HTML data sheet as a document for selected printer to render
                    loadHtmlAndPrint(html, layout.getLabel());
                }
                else
                {
                    // The file name is the current local time as yyyyMMdd_HHmmss with a .pdf
                    // extension, in the app's temp path.
                    Date date = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String dateForFile = formatter.format(date);

                    String fileName = FileUtils.getTempPath(context, dateForFile + ".pdf");
                    File pdfFile = new File(fileName);

                    try (FileOutputStream pdfOutputStream = new FileOutputStream(pdfFile))
                    {

                        // The page is 250 by 570 points, at 72 points per inch.
                        Document document = new Document(new Rectangle(250.0f, 570.0f));

                        PdfWriter pdfWriter = PdfWriter.getInstance(document, pdfOutputStream);
                        document.open();

                        // The chain runs parser, XMLWorker, CSS resolution, HTML tag processing,
                        // then PDF writing, so the sheet's style block and markup are applied to
                        // the document.
                        CSSResolver cssResolver = XMLWorkerHelper.getInstance().getDefaultCssResolver(false);
                        HtmlPipelineContext htmlContext = new HtmlPipelineContext(null);
                        htmlContext.setTagFactory(Tags.getHtmlTagProcessorFactory());
                        PdfWriterPipeline pdfPipeline = new PdfWriterPipeline(document, pdfWriter);
                        HtmlPipeline htmlPipeline = new HtmlPipeline(htmlContext, pdfPipeline);
                        CssResolverPipeline cssPipeline = new CssResolverPipeline(cssResolver, htmlPipeline);
                        XMLWorker xmlWorker = new XMLWorker(cssPipeline, true);
                        XMLParser xmlParser = new XMLParser(xmlWorker);

                        // Strip the file scheme and unescape the attachments folder so local image paths resolve
                        html = html.replace("file://", "");
                        html = html.replace("Sample%20App/Attachments", "Sample App/Attachments");
                        InputStream is = new ByteArrayInputStream(html.getBytes("UTF-8")) {
                          @Override
                          public int read()
                          {
                             return 0;
                          }
                        };
                        xmlParser.parse(is);

                        // The document must be closed to finish the PDF before it is shared; the
                        // file stream is closed afterwards by the try block.
                        document.close();

                        // If the print app is installed then send the PDF to it
                        if (Utils.isPackageInstalled(context, "com.arrowhead.mobiprintpro.android"))
                        {
                            // When the dedicated print app is installed, the PDF goes to its send
                            // activity through a FileProvider URI.
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.setClassName("com.arrowhead.mobiprintpro.android", "com.arrowhead.mobiprintpro.android.ActivitySend");

                            Uri pdfPath = FileProvider.getUriForFile(context, "com.welvavex.urbanforestry.provider", pdfFile);
                            intent.putExtra(Intent.EXTRA_STREAM, pdfPath);
                            intent.setDataAndType(pdfPath, "application/pdf");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            // The flags are ORed onto the previous value, so NO_HISTORY is kept
                            // together with NEW_TASK and read permission for the URI.
                            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            context.startActivity(intent);
                        }
                        else
                        {
                            // Else open the PDF in a viewer
                            Intent i = new Intent();
                            // Otherwise the PDF is opened with any app that views PDF files.
                            i.setAction(Intent.ACTION_VIEW);
                            i.setDataAndType(FileProvider.getUriForFile(context, "com.welvavex.urbanforestry.provider", pdfFile), "application/pdf");
                            context.startActivity(i);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure while writing, parsing or launching is logged and shown in a
                        // dialog with the exception message.
                        Log.e(TAG, context.getString(R.string.print_layout_error), e);
                        new AlertDialog.Builder(context)
                            .setTitle(R.string.print_layout_error)
                            .setMessage(e.getMessage())
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    }
                }
            }
        }
    }
}
