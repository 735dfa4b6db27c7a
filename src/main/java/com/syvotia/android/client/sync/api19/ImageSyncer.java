package com.syvotia.android.client.sync.api19;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.syvotia.android.client.DarcyUtils;
import com.syvotia.android.client.dent.AbstractDentJsonFormatter;
import com.syvotia.android.client.dent.ImageDent;
import com.syvotia.android.client.dent.api19.DarcyHttpPostCaller;
import com.syvotia.android.client.dent.api19.StreamingDarcyHttpPostCaller;
import com.syvotia.android.client.sync.ContentProviderSyncer;
import com.syvotia.android.client.sync.DarcySyncAdapter;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Syncs MediaStore images; the files are streamed by StreamingDarcyHttpPostCaller. Its preference
 * key "image" enables it in shouldSync. Until a first sync has finished, only an initial batch of
 * the newest images is offered.
 */
public class ImageSyncer extends ContentProviderSyncer {

    public ImageSyncer() {
        super(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DESCRIPTION, MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.LONGITUDE }, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
    }

    @Override
    public void sync(Context c, String serverContentUri, Account account, PrintStream logStream) throws IOException {
        super.sync(c, serverContentUri, account, logStream);
        // Reached only when the sync threw nothing: later syncs offer every image.
        DarcySyncAdapter.getSharedPreferences(c).edit()
                .putBoolean(DarcySyncAdapter.IMAGE_SYNCER_INITIAL_BATCH_USED_SETTING, true).apply();
    }

    /**
     * The initial batch: the newest images of at most IMAGE_SYNCER_INITIAL_BATCH_DENT_MAXSIZE
     * bytes each, IMAGE_SYNCER_INITIAL_BATCH_SIZE bytes in all.
     */
    @Override
    protected String[] getCandidates(Context c, String contentUri) {
        SharedPreferences prefs = DarcySyncAdapter.getSharedPreferences(c);
        if (prefs.getBoolean(DarcySyncAdapter.IMAGE_SYNCER_INITIAL_BATCH_USED_SETTING, false)) {
            return super.getCandidates(c, contentUri);
        }
        final Cursor query = c.getContentResolver().query(
                contentUri.isEmpty() ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : Uri.parse(contentUri),
                new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.SIZE },
                null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        List<String> candidateIds = new ArrayList<>();
        long batchSize = 0;
        try {
            while (query.moveToNext()) {
                long size = query.getLong(1);
                if (size > DarcySyncAdapter.IMAGE_SYNCER_INITIAL_BATCH_DENT_MAXSIZE) {
                    continue;
                }
                if (batchSize + size > DarcySyncAdapter.IMAGE_SYNCER_INITIAL_BATCH_SIZE) {
                    break;
                }
                batchSize += size;
                candidateIds.add(query.getString(0));
            }
        } finally {
            query.close();
        }
        return candidateIds.toArray(new String[0]);
    }

    @Override
    protected AbstractDentJsonFormatter createDentImpl(Context c, String providerName) {
        return new ImageDent(c, providerName);
    }

    @Override
    protected DarcyHttpPostCaller getHttpPostCaller(String darcyUrl, Account account) {
        return new StreamingDarcyHttpPostCaller(darcyUrl, account);
    }

    @Override
    protected boolean isMobileDataPreventingUpload(Context context) {
        // Upload is blocked only when Wi-Fi is off and the "mobiledata" preference is not set.
        return !DarcyUtils.wifiConnected(context) && !isMobileDataEnabled(context);
    }

    @Override
    protected String getFriendlyName() {
        return "image";
    }

    @Override
    protected String getPreferenceKey() {
        return DarcySyncAdapter.IMAGE_SYNCER;
    }
}
