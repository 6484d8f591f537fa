/*
 * Connects a web app running in a WebView to Android features, including files, pickers, sharing,
 * printing, speech, the torch, HTTP fetches and activity-level services. The constructor sets up
 * the WebView, installs the two client subclasses, exposes ApeCoreInterface to page scripts as
 * "Android" and registers the activity-result launchers. Page scripts call bridge methods, and
 * results that arrive later go back through loadUrl("javascript:...") calls to page functions such
 * as notifyImportReady, onSaveDone, notifySaveAsDone and externalFetchCallback. Between launching
 * a picker and handling its result, the payload waits in shared fields: the tmp* and pending*
 * values and the importFiles list, whose ids come from fileIdCounter. AndroidX only accepts
 * registerForActivityResult before the activity is STARTED, so this object must be built during
 * activity creation and before init loads a page.
 */
package com.bravimex.apps.apeappscore;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreWebViewManager {

    private MainActivity activity;
    private String LOG_TAG = "CoreWebViewManager";
    private WebView webView;

    /**
     * mOpenContent serves the WebView file chooser (onShowFileChooser), and mSaveContent serves
     * onBlobExport and onTextExport. fileOpener and fileSaver, declared below, serve importFile
     * and exportFileBytes.
     */
    private ActivityResultLauncher<Intent> mOpenContent;
    private ActivityResultLauncher<Intent> mSaveContent;
    /**
     * Set by onShowFileChooser and consumed by the mOpenContent result. WebView shows no further
     * choosers until onReceiveValue has been called, with null on cancel.
     */
    private ValueCallback<Uri[]> webFilePathCallback;
    /**
     * Set by saveScreenFromData to the MediaStore row it inserted and read by saveImageTask. When
     * it is null, the image goes to the app's external files directory.
     */
    private Uri doInsertImageUri = null;
    /**
     * Extension taken from the first type passed to importFile, without dots, for example
     * ".json,.txt" gives "json". completeImport uses it to make sure the imported name ends up
     * containing that extension.
     */
    private String tmpBackupPathType = null;
    private PackageManager packageManager = null;
    /**
     * Bytes from the most recent content-scheme import. getImportContentBinary returns them when
     * the requested id has no holder.
     */
    private byte[] tmpImportBackBytes;
    /**
     * Bytes queued by exportFileBytes. finishNonHeliosExportFromUri writes them once the user
     * picks a destination. Nothing in this class clears them after the write.
     */
    private byte[] tmpExportBytes;
    /**
     * Name and escaped text of the most recent import, kept by completeImport. They are the
     * fallback results of getImportName and getImportContent.
     */
    private String tmpImportBackName = null;
    private String tmpImportBackContent = null;
    /**
     * Exactly one of these two is filled before mSaveContent launches: the stream by onBlobExport,
     * the bytes by onTextExport. The mSaveContent result writes both if present and clears them.
     */
    private InputStream pendingSaveStream = null;
    private byte[] pendingExportBytes = null;
    private ActivityResultLauncher<Intent> fileOpener;
    /**
     * Starts at 1, so every holder id is positive. Id 0 then means "no holder", and the bridge
     * methods treat ids of 0 or less as a request for the fallback tmp* values.
     */
    private int fileIdCounter = 1;
    /**
     * Created lazily. The shown code only ever adds holders, so ids stay resolvable for the
     * lifetime of this manager.
     */
    private ArrayList<ImportFileHolder> importFiles = null;
    /**
     * Internal files directory. saveFile, openFile, deleteFile, saveFileBytesWithCallbackid and
     * openListing resolve bare names against it by string concatenation.
     */
    private File appFolder;
    /**
     * Created on the first doTTS call by gooseTTS and released in onDestroy.
     */
    private TextToSpeech mTts;

    private ActivityResultLauncher<Intent> fileSaver;

    /**
     * Order matters. WebView settings and clients are in place and the bridge is attached before
     * init loads the first page, so the page sees window.Android from its first script.
     */
    CoreWebViewManager(MainActivity pactivity, WebView pwebView) {
        this.activity = pactivity;
        this.webView = pwebView;

        WebSettings webSettings = webView.getSettings();
        // Turns on JavaScript and storage. It also lets pages loaded from file: URLs read local
        // files and content URIs and reach any origin, and lets media play without a user tap.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Hardware layer rendering, and no haptic feedback on long presses inside the page.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setHapticFeedbackEnabled(false);

        webView.setWebChromeClient(new ApeWebChromeClient());
        webView.setWebViewClient(new ApeWebViewClient());

        // Methods of ApeCoreInterface annotated with @JavascriptInterface become callable from
        // page scripts as Android.methodName(...).
        webView.addJavascriptInterface(new ApeCoreInterface(), "Android");

        String path = this.activity.getFilesDir().getAbsolutePath();
        appFolder = new File(path);

        // Must stay in the constructor. Registering launchers after the activity has started makes
        // AndroidX throw.
        gooseUpActivityResultHandlers();
    }

    /**
     * Loads the start page. Call it only after construction, once the bridge and clients are
     * attached.
     */
    public void init(String url) {
        webView.loadUrl(url);
    }

    /**
     * Stops any speech in progress and releases the engine, if doTTS ever created one.
     */
    public void onDestroy() {
        if (this.mTts != null) {
            this.mTts.stop();
            this.mTts.shutdown();
        }
    }


    /**
     * Return value follows shouldOverrideUrlLoading: false lets the WebView load the URL itself,
     * and true means it was handed to another app through ACTION_VIEW. A URL that starts with
     * "file:" or with the remote_host string stays in the WebView, and any other URL opens
     * externally. If startActivity throws, for example because no app handles the URL, the catch
     * returns false and the WebView loads it instead.
     */
    private boolean handleAppURLRequest(Uri url) {
        try {

            String remoteHost = activity.getString(R.string.remote_host);
            String sUrl = url.toString();

            // indexOf(...) == 0 is a prefix test, the same as startsWith.
            if (sUrl.indexOf("file:") == 0 || sUrl.indexOf(remoteHost) == 0) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                this.activity.startActivity(intent);
            }

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Runs on the UI thread through printCalled, because WebView methods such as
     * createPrintDocumentAdapter must be called there. The job is named after the app_name string
     * plus " Document" and prints the page currently shown.
     */
    private void createWebPrintJob() {

        PrintManager printManager = (PrintManager) this.activity.getSystemService(Context.PRINT_SERVICE);

        String jobName = this.activity.getString(R.string.app_name) + " Document";

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        PrintAttributes printAttributes = new PrintAttributes.Builder().build();

        printManager.print(jobName, printAdapter, printAttributes);
    }

    /**
     * Reads text line by line and rejoins it with '\n'. CRLF endings become LF and a trailing
     * newline is always added: "a\r\nb" becomes "a\nb\n", and an empty stream gives "". Uses the
     * platform default charset and returns null when reading throws.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        String line = "";
        StringBuilder total = new StringBuilder();
        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            while ((line = rd.readLine()) != null) {
                total.append(line).append('\n');
            }

            rd.close();
            return total.toString();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Content URIs are asked for their DISPLAY_NAME column. In every other case, or when that
     * column is missing, the last path segment is used, so a path ending in "/docs/notes.txt"
     * gives "notes.txt".
     */
    public String getURIFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0)
                        result = cursor.getString(index);
                }
            } finally {
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }


    /**
     * Turns a picked document into page-readable import state and then tells the page. A content
     * URI gets an ImportFileHolder with a new id, its text and bytes are read, and the holder is
     * kept for later lookups. Other schemes are read straight from the path, the id stays 0, and
     * the page has to use the fallback values.
     */
    private void completeImport(Uri uri) {


        if (importFiles == null) {
            importFiles = new ArrayList<ImportFileHolder>();
        }

        String content = null;
        String filename = null;
        int id = 0;

        if (uri.getScheme().contentEquals("content")) {
            try {
                ImportFileHolder ifh = new ImportFileHolder(uri);
                content = ifh.getFileContent();
                tmpImportBackBytes = ifh.getFileBytes();
                filename = ifh.getFileName();
                id = ifh.getFileId();
                importFiles.add(ifh);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(activity, "Import Failed ex2", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            try {
                content = getStringFromFile(new java.io.File(uri.getPath()));
                filename = new File(uri.getPath()).getName();
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(activity, "Import Failed ex3", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Adds the requested extension. With tmpBackupPathType "json", a picked file named "data"
        // becomes "data.json". "data.json.bak" is left as it is, because the test only checks that
        // ".json" appears somewhere in the name.
        if (filename == null || filename.trim().length() == 0) {
            filename = "importfile." + tmpBackupPathType;
        }

        if (!filename.contains("." + tmpBackupPathType)) {
            filename += "." + tmpBackupPathType;
        }

        // Escapes the text for a single-quoted JavaScript literal. Backslashes must be doubled
        // first: the other order would also double the backslash just added before each quote.
        // Example: it's\x becomes it\'s\\x.
        content = content.replace("\\", "\\\\");
        content = content.replace("'", "\\'");
        tmpImportBackContent = content;
        tmpImportBackName = filename;

        // Lambdas can only capture effectively final locals, and id is reassigned above, so it is
        // copied here.
        final int fid = id;

        activity.runOnUiThread(() -> {
            try {
                // The page is expected to react by calling getImportName and getImportContent or
                // getImportContentBinary with this id.
                webView.loadUrl("javascript:notifyImportReady(" + fid + ");");
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(activity, "Import Failed ex4", Toast.LENGTH_LONG).show();
            }
        });
    }

    private static String getStringFromFile(java.io.File fl) throws Exception {
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Bridge methods run on the WebView's background bridge thread, but loadUrl must run on the UI
     * thread, so the page callback is posted there.
     */
    private void alertSaveFileDone(final int saveFileId) {
        activity.runOnUiThread(() -> webView.loadUrl("javascript:onSaveDone(" + saveFileId + ");"));
    }

    /**
     * The most recent WebView PermissionRequest, stored by onPermissionRequest. askForPermission
     * grants it right away when the OS permission is already held. This getter lets other code
     * grant or deny it later.
     */
    public PermissionRequest getPermissionRequest() {
        return myRequest;
    }

    private PermissionRequest myRequest;

    /**
     * Completes exportFileBytes once the user has picked a destination. It writes tmpExportBytes
     * to that document, then registers a holder for the same URI. Through that holder's id the
     * page can keep saving to the new document with saveImportFileData. If there are no bytes or
     * the write fails, it returns early and the page gets no notifySaveAsDone.
     */
    private void finishNonHeliosExportFromUri(Uri uriFromDoc) {
        if (tmpExportBytes == null) {
            return;
        }
        try {
            OutputStream os = activity.getContentResolver().openOutputStream(uriFromDoc);
            os.write(tmpExportBytes);
            os.flush();
            os.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }


        if (this.importFiles == null) {
            this.importFiles = new ArrayList<ImportFileHolder>();
        }


        try {
            ImportFileHolder ifh = new ImportFileHolder(uriFromDoc);
            final int fid = ifh.getFileId();
            importFiles.add(ifh);

            activity.runOnUiThread(() -> {
                try {
                    // Reports the new holder id and the document's display name, so the page can
                    // switch to that id for later saves.
                    webView.loadUrl("javascript:notifySaveAsDone(" + fid + ",'" + ifh.getFileName() + "');");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(activity, "Export Failed ex9", Toast.LENGTH_LONG).show();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Wraps a user-picked or launch-file URI under a numeric id the page can use. Text and bytes
     * are reread from the URI on each call, never cached.
     */
    private class ImportFileHolder {
        private Uri theUri;
        private int importFileId = 0;
        private String fileName = null;
        private ParcelFileDescriptor pfd;

        public ImportFileHolder(Uri pUri) throws Exception {
            this.theUri = pUri;
            // Post-increment: the first holder gets id 1 and the counter moves to 2. Because of
            // this, ids are unique across every holder this manager creates.
            importFileId = fileIdCounter++;
            try {
                fileName = getURIFileName(theUri);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Used when the resolver query throws, for example when the provider refuses the
                // query. The name is cut from the raw path after its last '/'.
                fileName = pUri.getPath().substring(pUri.getPath().lastIndexOf("/") + 1);
            }
        }

        /**
         * Copies the whole document into memory in 8 KB chunks. A 20000-byte file takes three
         * reads of 8192, 8192 and 3616 bytes.
         */
        public byte[] getFileBytes() throws Exception {
            InputStream is = activity.getContentResolver().openInputStream(theUri);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int d;
            d = is.read(buffer);
            while (d != -1) {
                baos.write(buffer, 0, d);
                d = is.read(buffer);
            }
            is.close();
            return baos.toByteArray();
        }

        public String getFileContent() throws Exception {
            return convertStreamToString(activity.getContentResolver().openInputStream(theUri));
        }

        public int getFileId() {
            return importFileId;
        }

        public String getFileName() {
            return fileName;
        }

        /**
         * Mode "wt" truncates before writing, so shorter content leaves no old tail: 40 bytes
         * written over a 100-byte file give a 40-byte file. The text is encoded with the platform
         * default charset.
         */
        public void saveFileContent(String content) throws Exception {

            pfd = activity.getContentResolver().openFileDescriptor(theUri, "wt");
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

            fileOutputStream.write(content.getBytes());
            fileOutputStream.close();
            pfd.close();

        }

        /**
         * Only saveFileContent sets pfd, so this relies on a previous save.
         */
        public void closeFile() throws Exception {
            pfd.close();
        }
    }


    /**
     * Registers the launchers, each of which wires a system picker result back into this class.
     * Each callback ignores results other than RESULT_OK, except mOpenContent, which answers a
     * cancel with null so the WebView can show a chooser again.
     */
    private void gooseUpActivityResultHandlers() {

        // Result of importFile's ACTION_OPEN_DOCUMENT. The picked URI is passed to completeImport.
        fileOpener = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {

                        Intent resultData = result.getData();
                        try {

                            Uri uriFromDoc = resultData.getData();
                            if (uriFromDoc != null) {
                                Thread workThread = new Thread(() -> completeImport(uriFromDoc));
                                workThread.run();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

        // Result of exportFileBytes's ACTION_CREATE_DOCUMENT. The created document is filled by
        // finishNonHeliosExportFromUri.
        fileSaver = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {

                        Intent resultData = result.getData();
                        try {

                            Uri uriFromDoc = resultData.getData();
                            if (uriFromDoc != null) {
                                finishNonHeliosExportFromUri(uriFromDoc);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });


        // Result of onShowFileChooser. The picked document is returned to the page's file input.
        mOpenContent = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {

                        Intent resultData = result.getData();
                        try {

                            Uri uri = resultData.getData();
                            InputStream is = activity.getContentResolver().openInputStream(uri);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            String line;
                            while ((line = reader.readLine()) != null) {

                            }

                            // The intent does not ask for multiple selection, so the array holds
                            // the single picked URI.
                            webFilePathCallback.onReceiveValue(new Uri[]{uri});
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        webFilePathCallback.onReceiveValue(null);
                    }
                });

        // Result of onBlobExport or onTextExport. Queued bytes are written first, then the
        // remaining contents of the queued stream are copied in 8 KB chunks.
        mSaveContent = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {

                        Intent resultData = result.getData();

                        try {

                            Uri uri = resultData.getData();
                            OutputStream os = activity.getContentResolver().openOutputStream(uri);

                            byte[] external = pendingExportBytes;
                            if (external != null) {
                                os.write(external);
                            }

                            if (pendingSaveStream != null) {
                                byte[] buffer = new byte[8192];  //large buffer size
                                int bytesRead;
                                while ((bytesRead = pendingSaveStream.read(buffer)) > 0) {
                                    os.write(buffer, 0, bytesRead);
                                }
                            }
                            os.flush();
                            os.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Cleared only after an OK result. After a cancel the values stay until
                        // the next onBlobExport or onTextExport resets them.
                        pendingSaveStream = null;
                        pendingExportBytes = null;
                    }
                });

    }

    /**
     * If the OS permission is missing and no rationale is due, a system request is made with
     * requestCode, and the result arrives in the activity's permission callback. If a rationale
     * would be due, nothing happens and the WebView request stays pending. If the permission is
     * held, every resource of the stored WebView request is granted at once. origin is not used.
     */
    public void askForPermission(String origin, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this.activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission)) {
                ActivityCompat.requestPermissions(this.activity, new String[]{permission}, requestCode);
            }
        } else {
            myRequest.grant(myRequest.getResources());
        }
    }

    /**
     * Downloads and decodes an image synchronously. It returns null for a null src, an IO failure
     * or data BitmapFactory cannot decode. Android throws NetworkOnMainThreadException if this
     * runs on the UI thread.
     */
    public Bitmap urlToBitmap(String src) {

        if (src == null) {
            return null;
        }

        try {
            java.net.URL url = new java.net.URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Bridge object exposed to page scripts. WebView calls its annotated methods on a background
     * thread, which is why UI and WebView work goes through runOnUiThread. Methods without the
     * annotation, such as getFileHolderById, cannot be reached from the page.
     */
    private class ApeCoreInterface {

        @JavascriptInterface
        public int getReleaseCode() {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                return pInfo.versionCode;
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
        }

        @JavascriptInterface
        public void printCalled() {
            activity.runOnUiThread(() -> createWebPrintJob());
        }

        @JavascriptInterface
        public void showBanner() {
            activity.runOnUiThread(() -> activity.showBannerAd());
        }

        @JavascriptInterface
        public void removeBanner() {
            activity.runOnUiThread(() -> activity.removeBannerAd());
        }

        @JavascriptInterface
        public boolean checkIfPackaged() {
            // True exactly when the remote_host string resource is "0".
            String url = activity.getString(R.string.remote_host);

            if (url.contentEquals("0")) {
                return true;
            } else {
                return false;
            }
        }

        @JavascriptInterface
        public void purchaseSKU(String sku, boolean consumeIt) {
            activity.runOnUiThread(() -> activity.purchaseAppSKU(sku, consumeIt));
        }

        @JavascriptInterface
        public void checkSKU(String sku) {
            activity.runOnUiThread(() -> activity.doCheckSKU(sku));
        }

        @JavascriptInterface
        public String getPlatform() {
            return activity.getString(R.string.platform_code);
        }

        @JavascriptInterface
        public boolean getIsTv() {
            return activity.isTvDevice();
        }

        /**
         * A non-blank retVal goes back to the calling activity as EXTRA_TEXT with RESULT_OK. A
         * blank or null retVal finishes without setting a result, so the caller sees the default
         * RESULT_CANCELED.
         */
        @JavascriptInterface
        public void quitApplication(String retVal) {
            if (retVal != null && retVal.trim().length() > 0) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(Intent.EXTRA_TEXT, retVal);
                activity.setResult(Activity.RESULT_OK, returnIntent);
            }
            activity.finish();
        }

        @JavascriptInterface
        public void presentGplayRateWindow() {
            activity.runOnUiThread(() -> activity.presentGplayRateWindow());
        }

        @JavascriptInterface
        public void showInterstitial() {
            activity.runOnUiThread(() -> activity.showInterstitial(false));
        }

        @JavascriptInterface
        public void showInterstitialWithCallback() {
            activity.runOnUiThread(() -> activity.showInterstitial(true));
        }

        @JavascriptInterface
        public boolean isInterstitialAvailable() {
            return activity.isInterstitialAvailable();
        }

        @JavascriptInterface
        public void showRewardedVideo() {
            // Unlike the neighbouring ad calls, this calls the activity directly on the bridge
            // thread, without runOnUiThread.
            activity.showRewardedVideo();
        }

        @JavascriptInterface
        public boolean isRewardedReady() {
            return activity.isRewardedReady();
        }

        /**
         * Linear search by id. Returns null if nothing has been imported yet or no holder has that
         * id.
         */
        private ImportFileHolder getFileHolderById(int id) {

            if (importFiles == null) {
                return null;
            }

            for (ImportFileHolder ifh : importFiles) {
                if (ifh.getFileId() == id) {
                    return ifh;
                }
            }

            return null;
        }


        /**
         * Overwrites the document behind a holder with new text. An id of 0 or less is ignored
         * without any callback. An unknown id reports notifySaveImportDataDone(false), and a
         * successful write reports notifySaveImportDataDone(id). If the write throws, the
         * exception is only logged and the page gets no callback.
         */
        @JavascriptInterface
        public void saveImportFileData(String data, final int id) {
            if (id > 0) {
                try {
                    ImportFileHolder ifh = getFileHolderById(id);
                    if (ifh == null) {
                        activity.runOnUiThread(() -> {
                            try {
                                webView.loadUrl("javascript:notifySaveImportDataDone(false);");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        });
                        return;
                    }

                    ifh.saveFileContent(data);

                    activity.runOnUiThread(() -> {
                        try {
                            webView.loadUrl("javascript:notifySaveImportDataDone(" + id + ");");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @JavascriptInterface
        public void importFile(String types, boolean multiple) {

            String[] sTypes = types.split(",");
            tmpBackupPathType = sTypes[0].replace(".", "").trim();

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            fileOpener.launch(intent);
        }

        /**
         * Writes text into the internal files directory, replacing any existing file of that name.
         * A blank name is ignored, and a null content makes getBytes throw, which is only logged.
         */
        @JavascriptInterface
        public void saveFile(String fileName, String content) {


            if (fileName == null || fileName.trim().length() == 0) {
                return;
            }

            try {

                File file = new File(appFolder + "/" + fileName);
                if (!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream fOut = new FileOutputStream(file);
                fOut.write(content.getBytes());
                fOut.flush();
                fOut.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        /**
         * Removes a file from the internal files directory. A missing file or a failed delete is
         * silent.
         */
        @JavascriptInterface
        public void deleteFile(String fileName) {
            if (fileName == null || fileName.trim().length() == 0) {
                return;
            }
            try {
                File file = new File(appFolder + "/" + fileName);
                file.delete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        /**
         * Returns the file's text through convertStreamToString, so line endings become '\n'.
         * Returns null for a blank name, a missing file or a read error.
         */
        @JavascriptInterface
        public String openFile(String fileName) {
            if (fileName == null || fileName.trim().length() == 0) {
                return null;
            }

            String retVal = null;

            try {

                File file = new File(appFolder + "/" + fileName);
                FileInputStream fil = new FileInputStream(file);
                retVal = convertStreamToString(fil);
                fil.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

            return retVal;

        }

        /**
         * Returns the top-level entry names of the internal files directory as a JSON array
         * string, for example ["a.txt","b.json"]. Folders are included. "[]" is returned on any
         * error, including listFiles returning null.
         */
        @JavascriptInterface
        public String openListing() {
            try {

                JSONArray arr = new JSONArray();
                File[] directoryListing = appFolder.listFiles();
                for (int i = 0; i < directoryListing.length; i++) {
                    arr.put(directoryListing[i].getName());
                }

                return arr.toString();

            } catch (Exception ex) {
                ex.printStackTrace();
                return "[]";
            }
        }

        /**
         * Every path calls alertSaveFileDone(fileId): a blank name, a non-null callbackId, success
         * and failure alike. The page is therefore told only that the call finished, not whether
         * bytes were written. A non-null callbackId skips the write entirely.
         */
        @JavascriptInterface
        public void saveFileBytesWithCallbackid(String fileName, byte[] outBytes, int fileId, String callbackId) {

            if (fileName == null || fileName.trim().length() == 0) {
                alertSaveFileDone(fileId);
                return;
            }

            if (callbackId != null) {

                alertSaveFileDone(fileId);

                return;
            }

            File file = new File(appFolder + "/" + fileName);

            try {

                if (!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream fOut = new FileOutputStream(file);
                fOut.write(outBytes);
                fOut.flush();
                fOut.close();

                alertSaveFileDone(fileId);

            } catch (Exception ex) {
                ex.printStackTrace();

                alertSaveFileDone(fileId);
            }

        }

        @JavascriptInterface
        public void exportFileBytes(String fileName, byte[] outBytes) {

            try {
                tmpExportBytes = outBytes;

                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

                if (fileName == null) {
                    intent.setType("*/*");
                } else {
                    intent.setType(MimeHelper.getMime(fileName));
                    intent.putExtra(Intent.EXTRA_TITLE, fileName);
                }
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                fileSaver.launch(intent);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @JavascriptInterface
        public void saveFileBytes(String fileName, byte[] outBytes) {
            // Uses fileId 0 and a null callbackId, so the bytes are written and the page then
            // receives onSaveDone(0).
            saveFileBytesWithCallbackid(fileName, outBytes, 0, null);
        }

        /**
         * Decodes a base64 data URL image off the UI thread, saves it as a PNG and optionally
         * shares it. params[0] is the data URL and params[1] is "true" or "false" for sharing.
         */
        private class saveImageTask extends AsyncTask<String, Void, Uri>
        {
            private String fileData;
            private boolean share;

            @Override
            protected Uri doInBackground(String... params) {
                fileData = params[0];
                share = Boolean.parseBoolean(params[1]);
                // Drops the data URL header up to the first comma, so "data:image/png;base64,AAAA"
                // leaves "AAAA". Spaces are turned back into '+', a base64 character that some
                // encodings deliver as a space.
                fileData = fileData.substring(fileData.indexOf(',') + 1);
                fileData = fileData.replace(" ", "+");

                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(fileData.getBytes(), Base64.DEFAULT));
                Bitmap bmNoAlpha = BitmapFactory.decodeStream(bais);
                // Draws the decoded image onto a white bitmap of the same size and config, so
                // transparent pixels are saved as white.
                Bitmap bitmap = Bitmap.createBitmap(bmNoAlpha.getWidth(), bmNoAlpha.getHeight(), bmNoAlpha.getConfig());
                bitmap.eraseColor(Color.WHITE);
                new Canvas(bitmap).drawBitmap(bmNoAlpha, 0f, 0f, null);
                bmNoAlpha.recycle();

                OutputStream outputStream = null;
                Uri shareUri = null;

                // With a MediaStore row from saveScreenFromData the image is written there.
                // Otherwise it goes to Pictures/<app_name>/capture_<epoch millis>.png under the
                // app's external files directory and is shared through the configured
                // FileProvider.
                if (doInsertImageUri != null) {
                    ContentResolver resolver = activity.getContentResolver();
                    try {
                        outputStream = resolver.openOutputStream(doInsertImageUri);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    shareUri = doInsertImageUri;
                } else {

                    File mediaStorageDir = new File(activity.getExternalFilesDir(null).getAbsolutePath() + "/Pictures/" + activity.getString(R.string.app_name) + "/");
                    if (!mediaStorageDir.exists()) {
                        mediaStorageDir.mkdirs();
                    }

                    Date now = new Date();
                    String timeStamp = Long.toString(now.getTime());
                    String path = activity.getExternalFilesDir(null).getAbsolutePath() + "/Pictures/" + activity.getString(R.string.app_name) + "/capture_" + timeStamp + ".png";

                    java.io.File file = new java.io.File(path);
                    shareUri = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), file);
                    try {
                        outputStream = new FileOutputStream(file);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // When no output stream could be opened, the null result makes onPostExecute skip
                // the toast and the share.
                if (outputStream == null) {
                    return null;
                }

                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                return shareUri;
            }

            @Override
            protected void onPostExecute(Uri shareUri) {
                if (shareUri == null) {
                    return;
                }
                Toast.makeText(activity, "Saved to Photos", Toast.LENGTH_LONG).show();
                if (!share) {
                    return;
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                shareIntent.setType("image/png");
                activity.startActivity(Intent.createChooser(shareIntent, "Share Image"));
            }
        }

        /**
         * Inserts a MediaStore image row under Pictures, named <current millis>.png, or .jpeg when
         * the data mentions "image/jpeg", with the matching MIME type. It then starts
         * saveImageTask to fill it. The RELATIVE_PATH column exists from API 29 on.
         */
        @JavascriptInterface
        public void saveScreenFromData(String data, boolean share) {

            ContentResolver resolver = activity.getContentResolver();
            ContentValues contentValues = new ContentValues();
            Uri imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String imageType = "png";
            if (data != null && data.contains("image/jpeg")) {
                imageType = "jpeg";
            }
            String imageName = System.currentTimeMillis() + "." + imageType;
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/" + imageType);
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            doInsertImageUri = resolver.insert(imageCollection, contentValues);

            new saveImageTask().execute(data, String.valueOf(share));

        }

        @JavascriptInterface
        public void exportFile(String fileName, String content) {
            // Encodes the text with the platform default charset and continues as a byte export.
            exportFileBytes(fileName, content.getBytes());
        }

        /**
         * For a known positive id, returns the holder's display name. For other ids, or on error,
         * returns the name kept by the most recent completeImport.
         */
        @JavascriptInterface
        public String getImportName(int importId) {
            try {

                if (importId > 0) {
                    ImportFileHolder ifh = getFileHolderById(importId);
                    if (ifh == null) {
                        return tmpImportBackName;
                    }
                    return ifh.getFileName();

                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }
            return tmpImportBackName;

        }

        /**
         * Serialises the document bytes with byteToStringToPass into comma-separated signed
         * decimals. An unknown or non-positive id gets the bytes of the last content import
         * instead.
         */
        @JavascriptInterface
        public String getImportContentBinary(int importId) {
            try {

                if (importId > 0) {
                    ImportFileHolder ifh = getFileHolderById(importId);
                    if (ifh == null) {
                        return byteToStringToPass(tmpImportBackBytes);
                    }
                    return byteToStringToPass(ifh.getFileBytes());

                }
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                ex.printStackTrace();
            }
            return byteToStringToPass(tmpImportBackBytes);
        }

        /**
         * The holder path rereads the URI and returns the text unescaped. The fallback returns
         * tmpImportBackContent, which completeImport escaped for a JavaScript string literal.
         */
        @JavascriptInterface
        public String getImportContent(int importId) {
            try {
                if (importId > 0) {
                    ImportFileHolder ifh = getFileHolderById(importId);
                    if (ifh == null) {
                        return tmpImportBackContent;
                    }
                    return ifh.getFileContent();
                }
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                ex.printStackTrace();
            }
            return tmpImportBackContent;
        }

        @JavascriptInterface
        public boolean doesLaunchFileExist() {
            return activity.doesLaunchFileExist();
        }

        /**
         * Set only by getLaunchFileName. Until it succeeds, openLaunchFile and
         * openLaunchFileBinary return "" and saveLaunchFile does nothing, so the page must call
         * getLaunchFileName first.
         */
        private ImportFileHolder launchFileHolder;

        @JavascriptInterface
        public String getLaunchFileName() {

            File file = activity.getLaunchFile();
            if (file == null) {
                return null;
            }
            try {
                // Wraps the launch file as a file: URI. ContentResolver can open file: URIs for
                // both reading and writing, so the holder's read and save methods work on it. The
                // name comes from the path fallback in getURIFileName.
                launchFileHolder = new ImportFileHolder(Uri.fromFile(file));
            } catch (Exception ex) {
                ex.printStackTrace();
                launchFileHolder = null;
            }
            if (launchFileHolder == null) {
                return null;
            }
            return launchFileHolder.getFileName();
        }

        @JavascriptInterface
        public String openLaunchFileBinary() {
            if (launchFileHolder == null) {
                return "";
            }

            String retVal = "";
            try {
                retVal = byteToStringToPass(launchFileHolder.getFileBytes());
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    ex.printStackTrace();
                }
            }
            return retVal;
        }

        @JavascriptInterface
        public String openLaunchFile() {
            if (launchFileHolder == null) {
                return "";
            }
            String retVal = "";
            try {
                retVal = launchFileHolder.getFileContent();
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    ex.printStackTrace();
                }
            }
            return retVal;
        }

        @JavascriptInterface
        public void saveLaunchFile(String content) {
            if (launchFileHolder == null) {
                return;
            }

            try {
                launchFileHolder.saveFileContent(content);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Accepts a base64 data URL and lets the user pick where to save the decoded bytes. A
         * dataString that does not split into exactly two parts on ";base64," is ignored without
         * feedback. saveName is not used: the suggested title comes from
         * MimeHelper.getFilenameFromMime(mimeType).
         */
        @JavascriptInterface
        public void onBlobExport(String saveName, String dataString, String mimeType) {


            pendingSaveStream = null;
            pendingExportBytes = null;
            String[] parts = dataString.split(";base64,");
            if (parts.length == 2) {
                String imageData = parts[1];
                imageData = imageData.replace(" ", "+");
                pendingSaveStream = new ByteArrayInputStream(Base64.decode(imageData.getBytes(), Base64.DEFAULT));
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_TITLE, MimeHelper.getFilenameFromMime(mimeType));
                mSaveContent.launch(intent);
            }

        }

        /**
         * Queues the text, encoded with the platform default charset, and opens the same
         * create-document flow as onBlobExport.
         */
        @JavascriptInterface
        public void onTextExport(String saveName, String content, String mimeType) {

            pendingSaveStream = null;
            pendingExportBytes = content.getBytes();

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, MimeHelper.getFilenameFromMime(mimeType));
            mSaveContent.launch(intent);

        }


        /**
         * True only on API 30 and later, and only when the app has been granted all-files access.
         */
        @JavascriptInterface
        public boolean supportsRawFilesystemAccess() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    return true;
                }
            }
            return false;
        }

        @JavascriptInterface
        public String getExternalStoragePath() {
            return Environment.getExternalStorageDirectory().getPath();
        }


        /**
         * Returns a JSON array of fileToJSON objects, one per child of the directory. A missing
         * path, a non-directory or an unreadable directory gives "[]". Children whose conversion
         * fails are skipped.
         */
        @JavascriptInterface
        public String getDirectoryListing(String directoryPath) {

            JSONArray jarr = new JSONArray();

            File file = new File(directoryPath);
            if (file.exists() && file.isDirectory() && file.listFiles() != null) {
                for (File f : file.listFiles()) {
                    if (f == null) {
                        continue;
                    }
                    try {
                        JSONObject obj = fileToJSON(f);
                        if (obj != null) {
                            jarr.put(obj);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return jarr.toString();

        }

        @JavascriptInterface
        public void setOnBackHandler(String callBack) {
            activity.setOnBackHandler(callBack);
        }

        @JavascriptInterface
        public void launchFileExternal(String path) {
            launchFileExternal(path, null);
        }

        /**
         * With an installed packageName, that app's launch intent is reused with its action
         * changed to ACTION_EDIT. Otherwise a plain ACTION_VIEW intent is built. The URI comes
         * from getContentUriForFile and carries read and write grants. A missing file does
         * nothing, and a null URI shows a toast naming the MIME type.
         */
        @JavascriptInterface
        public void launchFileExternal(String path, String packageName) {
            java.io.File file = new java.io.File(path);

            if (file.exists()) {

                Intent intent = null;

                if (packageName != null && isPackageInstalled(packageName)) {
                    PackageManager pm = getPackageManager();
                    intent = pm.getLaunchIntentForPackage(packageName);
                    if (intent != null) {
                        intent.setAction(Intent.ACTION_EDIT);
                    }
                }

                if (intent == null) {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                }

                String type = MimeHelper.getMime(path);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Uri uri = getContentUriForFile(activity, file);
                if (uri == null) {
                    Toast.makeText(activity, "You do not have any apps that can open this type of file: " + type, Toast.LENGTH_LONG).show();
                } else {
                    intent.setDataAndType(uri, type);
                    activity.startActivity(intent);
                }

            }
        }

        /**
         * Returns the whole file as base64 without line breaks, sized by file.length() and filled
         * by a single read call. Returns null if opening or reading throws.
         */
        @JavascriptInterface
        public String readFileFromPath(String path) {
            String retVal = null;

            java.io.File file = new java.io.File(path);

            //init array with file length
            byte[] bytesArray = new byte[(int) file.length()];
            try {
                FileInputStream fis = new FileInputStream(file);
                fis.read(bytesArray); //read file into bytes[]
                fis.close();
                retVal = Base64.encodeToString(bytesArray, Base64.NO_WRAP);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return retVal;
        }

        /**
         * Returns a JSON array of fileToJSON objects for each storage volume root found by
         * getExternalDirectoryRoots.
         */
        @JavascriptInterface
        public String getRootFileDirs() {
            JSONArray jarr = new JSONArray();

            List<java.io.File> externalDirectoryRoots = getExternalDirectoryRoots(activity);
            for (java.io.File f : externalDirectoryRoots) {

                if (f == null) {
                    continue;
                }

                try {
                    JSONObject obj = fileToJSON(f);
                    if (obj != null) {
                        jarr.put(obj);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return jarr.toString();
        }

        /**
         * Creates a single directory level after trimming the path. The parent must already exist,
         * and the result of mkdir is ignored.
         */
        @JavascriptInterface
        public void createFolderAtPath(String newPath) {
            new File(newPath.trim()).mkdir();
        }

        /**
         * Deletes depth first, children before their folder, because File.delete fails on a
         * non-empty directory. Recursion goes through this bridge method itself.
         */
        @JavascriptInterface
        public void recursiveDelete(String fileOrDirectory) {
            File f = new File(fileOrDirectory);
            if (f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0) {
                for (File child : f.listFiles()) {
                    recursiveDelete(child.getPath());
                }
            }
            f.delete();
        }

        @JavascriptInterface
        public long getPathFreeSpace(String path) {
            java.io.File file = new java.io.File(path);
            // File.getFreeSpace returns 0 for a path that does not name a partition, for example
            // one that does not exist.
            return file.getFreeSpace();
        }

        /**
         * On API 30 and later, packages not visible to this app under its manifest queries are
         * reported as not installed.
         */
        @JavascriptInterface
        public boolean isPackageInstalled(String packagename) {
            PackageManager pm = activity.getPackageManager();
            try {
                pm.getPackageInfo(packagename, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }


        /**
         * Writes text to any path, replacing existing content, in the platform default charset.
         * Failures are only logged.
         */
        @JavascriptInterface
        public void writeStringToFile(String path, String data) {
            java.io.File file = new java.io.File(path);
            try {

                if (!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream fOut = new FileOutputStream(file);
                fOut.write(data.getBytes());
                fOut.flush();
                fOut.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @JavascriptInterface
        public void writeBase64ToFile(String path, String data) {

            java.io.File file = new java.io.File(path);

            // Decoding happens outside the try, so malformed base64 throws
            // IllegalArgumentException out of the bridge call instead of being logged.
            byte[] decodedString = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
            try {

                if (!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream fOut = new FileOutputStream(file);
                fOut.write(decodedString);
                fOut.flush();
                fOut.close();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        /**
         * Shares the file through the configured FileProvider with a read grant. getUriForFile
         * throws IllegalArgumentException for paths outside the provider's configured roots, and
         * that exception is not caught here.
         */
        @JavascriptInterface
        public void shareFileFromPath(String path) {
            java.io.File file = new java.io.File(path);
            String type = MimeHelper.getMime(path);

            Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), file);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType(type);
            activity.startActivity(Intent.createChooser(shareIntent, "Share File"));
        }

        /**
         * Returns fileToJSON as a string, or null if building the JSON failed. A missing file
         * still yields {"exists":false,"path":...}.
         */
        @JavascriptInterface
        public String getFileInfoFromPath(String path) {
            java.io.File file = new java.io.File(path);
            JSONObject retVal = fileToJSON(file);
            if (retVal == null) {
                return null;
            }
            return retVal.toString();
        }

        /**
         * Copies in 1 KB chunks and replaces any existing destination. Failures are only logged.
         */
        @JavascriptInterface
        public void copyFile(String source, String destination) {

            java.io.File src = new java.io.File(source);
            java.io.File dst = new java.io.File(destination);

            InputStream in = null;
            OutputStream out = null;
            try {

                in = new java.io.FileInputStream(src);
                out = new java.io.FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    in.close();
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        @JavascriptInterface
        public void createShortcut(String title, String url, String icon) {
            activity.createShortcut(title, url, icon);
        }

        @JavascriptInterface
        public String getLaunchParm() {
            return activity.getLaunchParm();
        }

        /**
         * The target folder is created before the checks, so it appears even when nothing is
         * extracted. Only names ending in lowercase ".zip" are accepted, so "A.ZIP" is skipped.
         */
        @JavascriptInterface
        public void unzipFile(String zipFile, String location) {

            java.io.File compressedFile = new java.io.File(zipFile);
            java.io.File targetFolder = new java.io.File(location);

            targetFolder.mkdirs();

            if (!compressedFile.exists()) {
                return;
            }

            if (!compressedFile.getName().endsWith(".zip")) {
                return;
            }

            try {
                ZipFile zfile = new ZipFile(compressedFile.getPath());
                zfile.extractAll(targetFolder.getPath());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        /**
         * Adds the folder to the archive at outputFile with default zip4j parameters, creating the
         * archive if it does not exist. Errors are only logged.
         */
        @JavascriptInterface
        public void zipFolder(String folderToUse, String outputFile) {

            try {

                ZipFile zipFile = new ZipFile(outputFile);
                ZipParameters zipParameters = new ZipParameters();
                zipFile.addFolder(folderToUse, zipParameters);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        /**
         * SCREEN_ORIENTATION_LOCKED keeps the current orientation. unlockOrientation's UNSPECIFIED
         * returns the choice to the system.
         */
        @JavascriptInterface
        public void lockOrientation() {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

        @JavascriptInterface
        public void unlockOrientation() {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }


        @JavascriptInterface
        public String getPlayGamesId() {
            return activity.getPlayGamesPlayerId();
        }

        @JavascriptInterface
        public void unlockAchievement(String achievementID, int steps, boolean isIncremental) {
            activity.runOnUiThread(() -> activity.unlockAchievement(achievementID, steps, isIncremental));
        }

        @JavascriptInterface
        public void showAchievements() {
            activity.runOnUiThread(() -> activity.showAchievements());
        }

        @JavascriptInterface
        public void submitHighScore(String leaderboardID, int score) {
            activity.runOnUiThread(() -> activity.submitHighScore(leaderboardID, score));
        }

        @JavascriptInterface
        public void showLeaderboard(String leaderboardID) {
            activity.runOnUiThread(() -> activity.showLeaderboard(leaderboardID));
        }


        @JavascriptInterface
        public void setStatusBar(String theColor) {
            activity.runOnUiThread(() -> activity.setStatusBar(theColor));
        }


        /**
         * Torch state for this bridge instance. torchOn reflects only this object's own calls.
         * Once cameraHasFailed is set, it stays set, and setFlash and isFlashSupported give up for
         * the rest of this object's life.
         */
        private boolean torchOn = false;
        private CameraManager mCameraManager;
        private String mCameraId;
        private boolean cameraHasFailed = false;

        @JavascriptInterface
        public void toggleFlash() {


            if (torchOn) {
                setFlash(false);
            } else {
                setFlash(true);
            }

        }

        /**
         * Needs API 23 or later for setTorchMode and uses the first camera id from the list. Calls
         * that match the current torchOn state do nothing. Any exception marks the camera as
         * failed and resets the state.
         */
        @JavascriptInterface
        public void setFlash(boolean on) {

            if (cameraHasFailed) {
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }

            if (mCameraManager == null) {
                mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                try {
                    mCameraId = mCameraManager.getCameraIdList()[0];
                } catch (Exception ex) {
                    ex.printStackTrace();
                    cameraHasFailed = true;
                    mCameraManager = null;
                    torchOn = false;
                }
            }

            try {

                if (on && !torchOn) {
                    mCameraManager.setTorchMode(mCameraId, true);
                    torchOn = true;
                }

                if (!on && torchOn) {
                    mCameraManager.setTorchMode(mCameraId, false);
                    torchOn = false;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                cameraHasFailed = true;
                mCameraManager = null;
                torchOn = false;
            }

        }

        @JavascriptInterface
        public boolean isFlashOn() {
            return torchOn;
        }

        /**
         * False after a camera failure or below API 23. Otherwise it reflects the device's
         * FEATURE_CAMERA_FLASH.
         */
        @JavascriptInterface
        public boolean isFlashSupported() {

            if (cameraHasFailed) {
                return false;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }

            return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }

        /**
         * Speaks the line, flushing anything still queued, and uses the text itself as the
         * utterance id, so onAndroidTTSDone receives the spoken text. On the first call the engine
         * is still initialising and speak does not succeed, so gooseTTS's init listener calls
         * doTTS again with the same line.
         */
        @JavascriptInterface
        public void doTTS(String line) {
            if (mTts == null) {
                gooseTTS(line);
            }
            try {
                mTts.speak(line, TextToSpeech.QUEUE_FLUSH, null, line);
            } catch (Exception ex) {

            }
        }


        @JavascriptInterface
        public void stopTTS() {
            if (mTts != null) {
                mTts.stop();
            }
        }

        /**
         * Creates the engine. Its init listener attaches the progress listener and then replays
         * the pending line. The status code passed to the listener is not checked.
         */
        private void gooseTTS(String line) {
            mTts = new TextToSpeech(activity, status -> {
                mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {

                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Escapes backslashes first and then single quotes, so the id is a valid
                        // single-quoted JavaScript literal. An error is reported to the page the
                        // same way as a finished utterance.
                        String quoted = "'" + utteranceId.replace("\\", "\\\\").replace("'", "\\'") + "'";
                        activity.runOnUiThread(() -> webView.loadUrl("javascript:onAndroidTTSDone(" + quoted + ");"));
                    }

                    @Override
                    public void onError(String utteranceId) {
                        onDone(utteranceId);
                    }
                });

                if (line != null) {
                    doTTS(line);
                }

            });
        }

        /**
         * Handoff of fetch results keyed by the page's command string. cookiedFetch fills an entry
         * on the UI thread, and getFinalCookiedResponse removes it when read.
         */
        private HashMap<String, String> cookiedFetchResponses = new HashMap<String, String>();

        /**
         * Runs an HTTP request on a new single-thread executor. When done it stores
         * {"code","body","headers"} as JSON under command and calls
         * externalFetchCallback('command'). headers uses "::::" between entries and ": " inside
         * each one, as in "A: 1::::B: 2". An entry with a second ": ", such as "X: a: b", splits
         * into three parts and is dropped.
         */
        @JavascriptInterface
        public void cookiedFetch(String uri, String cookie, String body, String command, String userAgent, String headers) {

            Executors.newSingleThreadExecutor().execute(() -> {
                try {
                    java.net.URL url = new java.net.URL(uri);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("User-Agent", userAgent);

                    if (cookie != null) {
                        connection.setRequestProperty("Cookie", cookie);
                    }

                    if (headers != null) {
                        String[] splitRequests = headers.split("::::");
                        for (String header : splitRequests) {
                            String[] headerParts = header.split(": ");
                            if (headerParts.length == 2) {
                                connection.setRequestProperty(headerParts[0].trim(), headerParts[1].trim());
                            }
                        }
                    }

                    connection.setDoInput(true);

                    // Send POST data if body is provided
                    if (body != null && !body.isEmpty()) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);

                        // Write request body
                        OutputStream outputStream = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                        writer.write(body);
                        writer.flush();
                        writer.close();
                        outputStream.close();
                    } else {
                        connection.setRequestMethod("GET");
                    }

                    JSONObject obj = new JSONObject();

                    int responseCode = connection.getResponseCode();
                    StringBuilder responseBuilder = new StringBuilder();

                    // The body is read only for status 200, so any other status returns an empty
                    // body. The body is base64 with Base64.DEFAULT, which inserts line breaks
                    // every 76 output characters.
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                        char[] buffer = new char[8192];
                        int read;
                        while ((read = reader.read(buffer)) != -1) {
                            responseBuilder.append(buffer, 0, read);
                        }
                    }

                    obj.put("code", responseCode);
                    obj.put("body", Base64.encodeToString(responseBuilder.toString().getBytes(), Base64.DEFAULT));

                    JSONObject responseHeaders = new JSONObject();
                    Map<String, List<String>> respHeaders = connection.getHeaderFields();
                    for (Map.Entry<String, List<String>> entries : respHeaders.entrySet()) {
                        // HttpURLConnection lists the status line under a null key, which is
                        // skipped. Other names are lowercased, and repeated values are joined with
                        // ", ", so two Set-Cookie lines become one "set-cookie" entry.
                        if (entries.getKey() == null) {
                            continue;
                        }
                        StringBuilder v = new StringBuilder();
                        Iterator valuesIter = entries.getValue().iterator();
                        if (valuesIter.hasNext()) {
                            v.append(valuesIter.next());
                            while (valuesIter.hasNext()) {
                                v.append(", ").append(valuesIter.next());
                            }
                        }
                        responseHeaders.put(entries.getKey().toLowerCase(), v.toString());
                    }

                    obj.put("headers", responseHeaders);

                    String retVal = obj.toString();
                    activity.runOnUiThread(() -> {
                        cookiedFetchResponses.put(command, retVal);
                        try {
                            webView.loadUrl("javascript:externalFetchCallback('" + command + "');");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                } catch (Exception ex) {
                    // On any failure null is stored under the command and the page is still called
                    // back. getFinalCookiedResponse then returns null, the same as for an unknown
                    // command.
                    ex.printStackTrace();
                    activity.runOnUiThread(() -> {
                        cookiedFetchResponses.put(command, null);
                        try {
                            webView.loadUrl("javascript:externalFetchCallback('" + command + "');");
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                    });
                }
            });
        }

        /**
         * One-shot read. The entry is removed, so a second call with the same command returns
         * null.
         */
        @JavascriptInterface
        public String getFinalCookiedResponse(String command) {

            String retVal = null;

            if (cookiedFetchResponses.containsKey(command)) {
                retVal = cookiedFetchResponses.get(command);
                cookiedFetchResponses.remove(command);
                return retVal;
            }

            return null;
        }

        @JavascriptInterface
        public void clearSplash() {
        }

        @JavascriptInterface
        public String getDeviceName() {
            return Build.MODEL;
        }

        @JavascriptInterface
        public void launchCustomTab(String url) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        }

        @JavascriptInterface
        public boolean checkForWAC() {
            return true;
        }

    }

    /**
     * Writes each byte as a signed decimal joined by commas. Java bytes are signed, so {72, 255 as
     * a byte, 0} gives "72,-1,0". An empty array gives "", and a null array throws.
     */
    private String byteToStringToPass(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        for (int ix = 0; ix < bytes.length; ix++) {
            if (ix > 0) {
                sb.append(",");
            }
            sb.append(bytes[ix]);
        }
        return sb.toString();
    }

    /**
     * Chooses the URI handed to other apps for a file. With no tree URI stored under
     * "tree-uri-for-<root>" (default "0"), a FileProvider URI is used. With one stored and still
     * persisted, the path relative to the root is walked through DocumentFile: root /storage/X and
     * file /storage/X/docs/a.txt give segments "docs" and "a.txt". If "a.txt" is missing but
     * "docs" was found, the file is created in "docs". In every other case it falls back to
     * FileProvider.
     */
    public Uri getContentUriForFile(Context context, java.io.File file) {

        if (file == null) {
            return null;
        }

        String sdCardRoot = getBaseSDCardPath(context, file.getPath());

        String treeUriAccess = PreferenceManager.getDefaultSharedPreferences(context).getString("tree-uri-for-" + sdCardRoot, "0");

        try {

            if (treeUriAccess.contentEquals("0")) {
                return FileProvider.getUriForFile(context, activity.getString(R.string.wac_file_provider), file);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        Uri uriPath = null;

        Uri probeUri = Uri.parse(treeUriAccess);
        boolean askFor = true;

        // The stored tree URI is used only when a persisted permission has the same URI path.
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission d : permissions) {
            if (d.getUri().getPath().contentEquals(probeUri.getPath())) {
                askFor = false;
            }
        }

        if (!askFor) {
            DocumentFile doc = DocumentFile.fromTreeUri(context, Uri.parse(treeUriAccess));
            String realUrl = file.getPath().replace(sdCardRoot + "/", "").trim();
            realUrl = realUrl.replace(sdCardRoot, "").trim();
            if (realUrl.length() == 0) {
                return FileProvider.getUriForFile(context, activity.getString(R.string.wac_file_provider), file);
            }
            String[] parts = realUrl.split("/");
            DocumentFile parent = null;

            for (int i = 0; i < parts.length; i++) {
                doc = doc.findFile(parts[i]);
                if (doc != null) {
                    parent = doc;
                }
            }

            if (doc == null && parent != null) {
                doc = parent.createFile(MimeHelper.getMime(file.getName()), file.getName());
            }

            if (doc == null) {
                return null;
            }

            uriPath = doc.getUri();
        }

        if (uriPath == null) {
            return FileProvider.getUriForFile(context, activity.getString(R.string.wac_file_provider), file);
        }

        return uriPath;
    }


    /**
     * Maps a path to the storage root that contains it, or null if none matches. Roots come from
     * each volume's Downloads files dir with the app segment removed, so
     * /storage/emulated/0/Android/data/<pkg>/files/Download becomes /storage/emulated/0/Download.
     * When several roots match, the last one in the list wins.
     */
    public static String getBaseSDCardPath(Context context, String path) {

        String probePath = null;

        if (path == null) {
            return null;
        }

        File[] files = context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
        for (File f : files) {
            String root = getRootOfExternalStorage(context, f);
            if (root != null) {
                if (path.startsWith(root)){
                    probePath = root;
                }
            }
        }

        return probePath;
    }

    /**
     * Caches the activity's PackageManager on first use.
     */
    private PackageManager getPackageManager() {
        if (packageManager == null) {
            packageManager = this.activity.getPackageManager();
        }
        return packageManager;
    }

    private class ApeWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleAppURLRequest(request.getUrl());
        }

        /**
         * Redefines window.print after every page load, so a page's print calls reach printCalled
         * and from there createWebPrintJob. Scripts that call print before the page has finished
         * loading still get the WebView default.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            view.loadUrl("javascript:" +
                    "window.print = function() { " +
                    "Android.printCalled(); " +
                    "};");
        }
    }

    /**
     * Returns one root per external storage volume, for example /storage/emulated/0 from
     * /storage/emulated/0/Android/data/<pkg>/files. getExternalFilesDirs can contain null for an
     * unavailable volume; the resulting null path makes new File throw, and that entry is skipped.
     */
    public List<java.io.File> getExternalDirectoryRoots(Context context) {

        File[] files = ContextCompat.getExternalFilesDirs(context, null);
        List<File> outset = new ArrayList<>();

        for (File f : files) {
            try {
                String path = getRootOfExternalStorage(context, f);
                outset.add(new File(path));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return outset;
    }

    /**
     * Removes the "/Android/data/<package>/files" segment wherever it appears. replaceAll treats
     * it as a regular expression, so the dots in the package name match any character.
     */
    public static String getRootOfExternalStorage(Context context, File file) {
        if (file == null) {
            return null;
        }
        String path = file.getAbsolutePath();
        path = path.replaceAll("/Android/data/" + context.getPackageName() + "/files", "");
        return path;
    }

    /**
     * Always includes "exists" and "path". For an existing file it adds name, size, modified,
     * totalspace, freespace and directory. "subfiles" is added only for directories that can be
     * listed. Returns null if building the JSON throws.
     */
    private JSONObject fileToJSON(java.io.File f) {

        try {

            JSONObject obj = new JSONObject();
            obj.put("exists", f.exists());
            obj.put("path", f.getPath());

            if (!f.exists()) {
                return obj;
            }

            obj.put("name", f.getName());
            obj.put("size", f.length());
            obj.put("modified", f.lastModified());

            obj.put("totalspace", f.getTotalSpace());
            obj.put("freespace", f.getFreeSpace());

            if (!f.isDirectory()) {
                obj.put("directory", false);
            } else {
                obj.put("directory", true);
                if (f.listFiles() != null) {
                    obj.put("subfiles", f.listFiles().length);
                }
            }

            return obj;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;

    }

    private class ApeWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Sends page console output to logcat. Returning true tells the WebView the message
            // was handled, so it does not log it again.
            Log.d(LOG_TAG,
                    consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            String mymime = null;

            String[] allowedTypes = fileChooserParams.getAcceptTypes();

            if (allowedTypes != null && allowedTypes.length > 0) {
                mymime = MimeHelper.getMime(allowedTypes[0]);
            }

            if (mymime == null) {
                mymime = MimeHelper.getMime("");
            }

            webFilePathCallback = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            // mOpenContent launcher

            mOpenContent.launch(intent);

            return true;

        }

        /**
         * Stores the request and asks for the matching OS permission for each resource: microphone
         * for audio capture, camera for video capture. Other resource types are neither granted
         * nor denied here.
         */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {

            myRequest = request;

            for (String permission : request.getResources()) {
                Log.d("PERM REQ", permission);
                switch (permission) {
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                        askForPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, MainActivity.PERM_REQ_MICROPHONE);
                        break;

                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                        askForPermission(request.getOrigin().toString(), Manifest.permission.CAMERA, MainActivity.PERM_REQ_CAMERA);
                        break;

                }
            }

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Log.d("PERM REQ", "GOT CALL");
            try {
                askForPermission(null, Manifest.permission.ACCESS_FINE_LOCATION, MainActivity.PERM_REQ_LOCATION);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Allows geolocation for this origin whatever the OS permission turns out to be, and
            // does not retain the choice, so the WebView asks again next time.
            callback.invoke(origin, true, false);

        }
    }

}
