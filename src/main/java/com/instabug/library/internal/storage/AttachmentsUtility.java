package com.instabug.library.internal.storage;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.instabug.library.model.Attachment;
import com.instabug.library.util.InstabugSDKLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** Copies the files the app attaches into the SDK's attachments directory. */
public class AttachmentsUtility {

    /** Copies the file at {@code uri} under {@code name}; the copy's uri, or null when it can't be read. */
    @Nullable
    public static Uri getNewFileAttachmentUri(Context context, Uri uri, String name) {
        File target = new File(AttachmentManager.getAttachmentInternalDirectory(context), System.currentTimeMillis() + "_" + name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                target.delete();
                return null;
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return Uri.fromFile(target);
        } catch (Exception e) {
            InstabugSDKLogger.e("IBG-Core", "Couldn't copy attachment " + uri, e);
            target.delete();
            return null;
        }
    }

    /** Attachments are kept as they are: this build has no encryption engine (as the database layer). */
    public static void encryptAttachments(List<Attachment> attachments) {
        InstabugSDKLogger.v("IBG-Core", attachments.size() + " attachments kept unencrypted");
    }
}
