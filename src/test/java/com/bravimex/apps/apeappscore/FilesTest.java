/*
 * Exercises the file bridge: app-private files, import and export through the system document
 * pickers, the web file input, and files the app was launched with. It also covers raw paths on
 * external storage, zip archives, handing files to other apps, screenshots saved into MediaStore,
 * and MimeHelper's rules. Picker flows run in two steps: the bridge call starts an activity for
 * result, then answerPicker plays the host's reply and idles so the page callback can be read from
 * the last URL. Documents reach the pickers as FileProvider content URIs under the authority in
 * wac_file_provider; getUriForFile accepts only files inside the provider's configured roots.
 */
package com.bravimex.apps.apeappscore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FilesTest extends AppTestBase {

    @Before
    public void newDataDirs() {
        // FileProvider keeps its roots for the process; each test here has new data folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Registers an external storage directory for the raw path tests.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /**
     * Sets the all-files-access app op for this app's uid and package. The test expects
     * MODE_ERRORED to read as refused and MODE_ALLOWED as granted.
     */
    private void allFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /**
     * Writes the content as UTF-8, creating any missing parent folders; e.g. docs/list.txt under
     * filesDir creates docs first.
     */
    private File file(File dir, String name, String content) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private Uri provided(File f) {
        return FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), f);
    }

    // the host answers the picker the app opened last with the chosen document
    private Intent answerPicker(Uri document) {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Answers with RESULT_OK and the document as the result data, as a picker would. The
        // returned intent lets callers check which kind of picker was opened.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        idle();
        return picker.intent;
    }

    @Test
    public void appFilesSaveOpenListDelete() throws Exception {
        start();
        call("saveFile", "notes.txt", "hello");
        // openFile's text comes back with a trailing newline, so the saved hello reads as hello\n.
        assertEquals("hello\n", call("openFile", "notes.txt"));
        // The listing is checked before b.bin and c.bin exist, so it holds only notes.txt.
        assertEquals("[\"notes.txt\"]", call("openListing"));
        call("saveFileBytes", "b.bin", new byte[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(new File(activity.getFilesDir(), "b.bin").toPath()));
        // Callback id 7 comes back in onSaveDone; the last argument is passed as null here.
        call("saveFileBytesWithCallbackid", "c.bin", new byte[]{3}, 7, null);
        assertEquals("javascript:onSaveDone(7);", lastUrl());
        assertTrue(new File(activity.getFilesDir(), "c.bin").exists());
        call("deleteFile", "notes.txt");
        assertNull(call("openFile", "notes.txt"));
    }

    @Test
    public void emptyNameDoesNothing() throws Exception {
        start();
        // A blank or empty name saves nothing, yet the callback with id 8 is still delivered and
        // the listing stays empty.
        call("saveFile", " ", "x");
        call("saveFileBytesWithCallbackid", "", new byte[]{3}, 8, null);
        assertEquals("javascript:onSaveDone(8);", lastUrl());
        assertNull(call("openFile", ""));
        assertEquals("[]", call("openListing"));
    }

    @Test
    public void importReadAndSaveBack() throws Exception {
        start();
        File doc = file(activity.getFilesDir(), "docs/list.txt", "milk");
        // This import is expected to get id 1, which then keys every getImport call and
        // saveImportFileData.
        call("importFile", "txt", false);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerPicker(provided(doc)).getAction());
        assertEquals("javascript:notifyImportReady(1);", lastUrl());
        assertEquals("list.txt", call("getImportName", 1));
        assertEquals("milk\n", call("getImportContent", 1));
        // The binary form lists the raw bytes in decimal, with no added newline: m, i, l, k are
        // 109, 105, 108, 107.
        assertEquals("109,105,108,107", call("getImportContentBinary", 1));
        call("saveImportFileData", "eggs", 1);
        assertEquals("javascript:notifySaveImportDataDone(1);", lastUrl());
        // Saving back overwrites the picked document in place, leaving eggs with no newline.
        assertEquals("eggs", read(doc));
        call("saveImportFileData", "eggs", 99);
        // An id with no import behind it answers false instead of an id.
        assertEquals("javascript:notifySaveImportDataDone(false);", lastUrl());
    }

    @Test
    public void importFromFileUriKeepsItsName() throws Exception {
        start();
        File doc = file(activity.getCacheDir(), "list.txt", "milk");
        call("importFile", ".txt,.csv", true);
        answerPicker(Uri.fromFile(doc));
        assertEquals("javascript:notifyImportReady(0);", lastUrl());
        assertEquals("list.txt", call("getImportName", 0));
        assertEquals("milk\n", call("getImportContent", 0));
    }

    @Test
    public void exportThroughCreateDocumentPicker() throws Exception {
        start();
        File target = new File(activity.getFilesDir(), "chosen.csv");
        call("exportFile", "report.csv", "a,b");
        Intent picker = answerPicker(provided(target));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/csv", picker.getType());
        // The suggested title is report.csv, and the MIME type is text/csv.
        assertEquals("report.csv", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("a,b", read(target));
        // The callback names the document that was picked, chosen.csv, not the suggested title.
        assertEquals("javascript:notifySaveAsDone(1,'chosen.csv');", lastUrl());
    }

    @Test
    public void blobAndTextExport() throws Exception {
        start();
        File png = new File(activity.getFilesDir(), "shot.png");
        // The data URL carries base64 of the bytes PNG, which must land verbatim in the picked
        // file.
        call("onBlobExport", "shot", "data:image/png;base64," + Base64.encodeToString("PNG".getBytes(), Base64.NO_WRAP), "image/png");
        Intent picker = answerPicker(provided(png));
        assertEquals("image/png", picker.getType());
        // The suggested title ignores the given name shot: it is digits followed by the extension
        // for image/png.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("\\d+\\.png"));
        assertEquals("PNG", read(png));
        File ics = new File(activity.getFilesDir(), "cal.ics");
        call("onTextExport", "cal", "BEGIN:VCALENDAR", "text/calendar");
        // text/calendar gives an .ics title, and the text is written exactly as given.
        assertTrue(answerPicker(provided(ics)).getStringExtra(Intent.EXTRA_TITLE).endsWith(".ics"));
        assertEquals("BEGIN:VCALENDAR", read(ics));
    }

    @Test
    public void webFileInputGetsPickedUri() throws Exception {
        start();
        Uri picked = provided(file(activity.getFilesDir(), "photo.txt", "x"));
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        // Minimal chooser parameters: open mode and a .txt accept type. createIntent returns null,
        // and the test still expects an ACTION_OPEN_DOCUMENT picker.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{".txt"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // Returning true means the chrome client has taken over the chooser and will answer the
        // callback.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerPicker(picked).getAction());
        assertArrayEquals(new Uri[]{picked}, received[0]);
        // cancelled: the page is answered, so it can open the chooser again
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params));
        // Cancelling with no data must still call the callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(received[0]);
    }

    @Test
    public void launchFileFromContentUriIsCopiedAndWorks() throws Exception {
        // Creates the activity once, only to learn filesDir, so a content URI for the document can
        // be built before the real start with a VIEW intent.
        create(null);
        File doc = file(activity.getFilesDir(), "shared/plan.txt", "v1");
        start(new Intent(Intent.ACTION_VIEW, provided(doc)));
        assertEquals(true, call("doesLaunchFileExist"));
        assertEquals("plan.txt", call("getLaunchFileName"));
        assertEquals("v1\n", call("openLaunchFile"));
        // v1 as bytes is 118,49.
        assertEquals("118,49", call("openLaunchFileBinary"));
        call("saveLaunchFile", "v2");
        // Saving goes to a copy named plan.txt in cacheDir, not to the shared original.
        assertEquals("v2", read(new File(activity.getCacheDir(), "plan.txt")));
        call("saveLaunchFile", "x");
        // A shorter second save must replace the whole file, so no byte of v2 is left behind.
        assertEquals("x", read(new File(activity.getCacheDir(), "plan.txt")));
    }

    @Test
    public void launchFileFromFileUri() throws Exception {
        start();
        // Without a launch file: false, a null name, and empty text rather than null.
        assertEquals(false, call("doesLaunchFileExist"));
        assertNull(call("getLaunchFileName"));
        assertEquals("", call("openLaunchFile"));
        File doc = file(activity.getCacheDir(), "raw.txt", "r");
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc)));
        assertEquals("raw.txt", call("getLaunchFileName"));
        assertEquals("r\n", call("openLaunchFile"));
    }

    @Test
    public void rawFilesystemAsksForAccessAndWorksOnPaths() throws Exception {
        // With access refused at start, raw_filesystem_access set to 1 makes the app open the
        // all-files-access settings screen.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        start(null, R.string.raw_filesystem_access, "1");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(false, call("supportsRawFilesystemAccess"));
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals(true, call("supportsRawFilesystemAccess"));
        String root = (String) call("getExternalStoragePath");
        assertEquals(android.os.Environment.getExternalStorageDirectory().getPath(), root);
        assertTrue(new JSONArray((String) call("getRootFileDirs")).getJSONObject(0).getBoolean("exists"));
        String dir = root + "/Work";
        // The trailing space is part of the argument; the files below are written under the path
        // without it.
        call("createFolderAtPath", dir + " ");
        call("writeStringToFile", dir + "/a.txt", "abc");
        // The input Base64 is in DEFAULT form, which may contain line breaks; readFileFromPath
        // answers in NO_WRAP form.
        call("writeBase64ToFile", dir + "/b.bin", Base64.encodeToString(new byte[]{9, 8}, Base64.DEFAULT));
        call("copyFile", dir + "/a.txt", dir + "/c.txt");
        assertEquals(Base64.encodeToString("abc".getBytes(), Base64.NO_WRAP), call("readFileFromPath", dir + "/c.txt"));
        assertEquals(Base64.encodeToString(new byte[]{9, 8}, Base64.NO_WRAP), call("readFileFromPath", dir + "/b.bin"));
        // Three entries: a.txt, b.bin and c.txt; subfiles counts the same three.
        assertEquals(3, new JSONArray((String) call("getDirectoryListing", dir)).length());
        JSONObject info = new JSONObject((String) call("getFileInfoFromPath", dir));
        assertTrue(info.getBoolean("directory"));
        assertEquals(3, info.getInt("subfiles"));
        assertTrue((Long) call("getPathFreeSpace", dir) > 0);
        call("recursiveDelete", dir);
        // After recursiveDelete the info still parses, with exists false, and the listing is an
        // empty array.
        assertFalse(new JSONObject((String) call("getFileInfoFromPath", dir)).getBoolean("exists"));
        assertEquals("[]", call("getDirectoryListing", dir));
    }

    @Test
    public void zipAndUnzipLeavingOthersAlone() throws Exception {
        start();
        File src = activity.getFilesDir();
        file(src, "game/save.txt", "level 9");
        String zip = activity.getCacheDir() + "/backup.zip";
        // Zips the game folder. Unzipping under restored yields restored/game/save.txt, so the
        // folder's own name is kept inside the archive.
        call("zipFolder", src + "/game", zip);
        assertTrue(new File(zip).exists());
        call("unzipFile", zip, src + "/restored");
        assertEquals("level 9", read(new File(src, "restored/game/save.txt")));
        File notZip = file(activity.getCacheDir(), "backup.rar", "x");
        call("unzipFile", notZip.getPath(), src + "/other");
        call("unzipFile", src + "/missing.zip", src + "/other2");
        // list() returns null for a missing folder, so these checks also require both target
        // folders to exist even though nothing was extracted.
        assertEquals(0, new File(src, "other").list().length);
        assertEquals(0, new File(src, "other2").list().length);
    }

    @Test
    public void handFilesToOtherApps() throws Exception {
        start();
        File doc = file(activity.getFilesDir(), "a.pdf", "%PDF");
        call("launchFileExternal", doc.getPath());
        // The VIEW intent carries the provider URI and the MIME type for the .pdf extension.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(provided(doc), view.getData());
        assertEquals("application/pdf", view.getType());
        call("shareFileFromPath", doc.getPath());
        // Sharing goes through a chooser; the SEND intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(provided(doc), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(false, call("isPackageInstalled", "com.example.editor"));
        ResolveInfo editor = new ResolveInfo();
        editor.activityInfo = new ActivityInfo();
        editor.activityInfo.packageName = "com.example.editor";
        editor.activityInfo.name = "Editor";
        // Registers a launcher activity and installs the package; isPackageInstalled turns true
        // only after this.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.editor"), editor);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.editor";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        assertEquals(true, call("isPackageInstalled", "com.example.editor"));
        // With a package given, an EDIT intent aimed at that package's component is started
        // instead of a VIEW intent.
        call("launchFileExternal", doc.getPath(), "com.example.editor");
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("com.example.editor", edit.getComponent().getPackageName());
        assertEquals(provided(doc), edit.getData());
    }

    @Test
    public void fileOutsideProviderRootsIsNotHandedOut() throws Exception {
        start();
        // A temp file lies outside the provider's roots, so no content URI can be made for it: no
        // activity starts and a toast is shown.
        File outside = File.createTempFile("outside", ".txt");
        call("launchFileExternal", outside.getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You do not have any apps that can open this type of file"));
        // A path that does not exist starts nothing either.
        call("launchFileExternal", outside.getPath() + ".missing");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void screenshotSavedToPhotosThenShared() throws Exception {
        start();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        // The test expects the first MediaStore insert to come back as row 1, and sends that row's
        // bytes to saved.
        Uri photo = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(photo, saved);
        call("saveScreenFromData", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), true);
        // Waits up to 200 rounds of 10 ms, idling each round, for the share chooser; the real
        // sleeps let work outside the main looper finish.
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Saved to Photos", ShadowToast.getTextOfLatestToast());
        assertEquals("image/png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(saved.size() > 0);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(photo, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // a JPEG, not to be shared: saved, then said so, and no chooser
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ByteArrayOutputStream savedJpeg = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), savedJpeg);
        // With share false, the JPEG is saved and a second toast is expected, but no chooser.
        call("saveScreenFromData", "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), false);
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(savedJpeg.size() > 0);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mimeHelperRules() {
        // Extensions are matched without regard to case.
        assertEquals("application/pdf", MimeHelper.getMime("A.PDF"));
        // A query after the extension is ignored.
        assertEquals("video/mp4", MimeHelper.getMime("clip.mp4?t=3"));
        assertEquals("application/voxel-paint", MimeHelper.getMime("scene.vpp"));
        assertEquals("*/*", MimeHelper.getMime("README"));
        assertEquals("application/*", MimeHelper.getMime("data.zzq"));
        assertEquals("application/noteastic-note", MimeHelper.getMimeType("nnp"));
        // The file name takes its extension from the subtype before any parameters, webm here; an
        // unknown type falls back to digits plus .txt.
        assertTrue(MimeHelper.getFilenameFromMime("audio/webm;codecs=opus").endsWith(".webm"));
        assertTrue(MimeHelper.getFilenameFromMime("application/unknown").matches("\\d+\\.txt"));
    }
}
