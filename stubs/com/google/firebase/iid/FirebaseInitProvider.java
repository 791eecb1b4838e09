package com.google.firebase.iid;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for Firebase's start-up provider, declared in the manifest: at process start it lets
 * FirebaseInstanceId know the app and, when it has just made this install's token, starts each
 * service of this app that answers "com.google.firebase.INSTANCE_ID_EVENT", so onTokenRefresh
 * runs once per install. It serves no data.
 */
public class FirebaseInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Context context = getContext().getApplicationContext();
        FirebaseInstanceId.init(context);
        if (FirebaseInstanceId.makeToken()) {
            Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(event, 0)) {
                context.startService(new Intent(event).setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)));
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
