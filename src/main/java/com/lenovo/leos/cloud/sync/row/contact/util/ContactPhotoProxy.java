/*
 * Opens a contact's photo stream, preferring the three-argument openContactPhotoInputStream,
 * looked up by reflection, which asks for the high-resolution photo. The lookup runs lazily on
 * first use, and its outcome lives in two static fields. hdPhotoMethod is set when the method
 * exists and is public static; onlySD is set when the lookup threw. Without the method, the
 * two-argument platform call is used. getContactPhotoLength reads the whole stream just to count
 * its bytes.
 */
package com.lenovo.leos.cloud.sync.row.contact.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public abstract class ContactPhotoProxy {
    
    private static Method hdPhotoMethod = null;
    /**
     * Set only when the reflective lookup throws, which stops any further attempts.
     */
    private static boolean onlySD = false;
    
    private static void initPhotoMethod() {
        // If the method exists but isn't public static, neither field changes, so the lookup
        // repeats on every call.
        if(hdPhotoMethod == null && !onlySD) {
            try {
                trySetHDMethod();
            } catch(Exception e) {
                onlySD = true;
            }
        }
        
    }
    
    private static void trySetHDMethod() throws Exception {
        Method m = 
         ContactsContract.Contacts.class.getMethod(
           "openContactPhotoInputStream", 
           ContentResolver.class, 
           Uri.class, 
           boolean.class
         );
        if(Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) {
            hdPhotoMethod = m;
        }
    }
    
    public static InputStream openContactPhotoInputStream(
            Context ctx,
            long contactId
    ) {
        initPhotoMethod();
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = null;
        if(hdPhotoMethod != null) {
            try {
                // The true argument asks for the high-resolution photo. Any invocation error is
                // printed and leaves input null.
                input = (InputStream) 
                        hdPhotoMethod.invoke(null, ctx.getContentResolver(), uri, true);
            } catch (Exception e) {
                e.printStackTrace();
            } 
        } else {
            input = ContactsContract.Contacts.openContactPhotoInputStream(
                ctx.getContentResolver(), uri);
        }
        return input;
    }
    
    /**
     * Returns 0 when the contact has no photo. A read error stops counting and returns the bytes
     * counted so far; the stream is closed in every case.
     */
    public static int getContactPhotoLength(Context ctx, long contactId) {
        initPhotoMethod();
        int total = 0;
        InputStream input = openContactPhotoInputStream(ctx, contactId);
        if(input != null) {
            try {
                byte[] buffer = new byte[1024 * 4];
                int read = -1;
                // Reads in 4 KB chunks, and a read returning 0 also ends the loop.
                while((read = input.read(buffer)) > 0) {
                    total += read;
                }
            } catch(Exception e) {
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return total;
    }

}
