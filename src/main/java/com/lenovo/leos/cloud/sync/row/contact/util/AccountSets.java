/*
 * Finds the Account that holds phone-local contacts and caches it in settings. load runs the real
 * lookup only once. It first queries the contacts Settings table, then on API 14 and later
 * reflectively reads constants from the contacts provider's own APK through DexClassLoader. The
 * outcome, found or not, is remembered through the local_account_setted flag. Later calls then
 * rebuild the Account from the saved name and type without querying again. Both finders return
 * null instead of throwing when they fail.
 */
package com.lenovo.leos.cloud.sync.row.contact.util;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.lenovo.leos.cloud.sync.row.common.util.SettingTools;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountSets {
    
    private static final String TAG = "AccountSets";

    private AccountSets() {}
    
    /**
     * Synchronized on the class, so concurrent first calls can't both run the lookup and write the
     * settings. If the first run finds nothing, every later call also returns null, because the
     * flag stays set.
     */
    public synchronized static Account load(Context context) {
        Account defaultAcc = null;
        boolean setted = SettingTools.readBoolean(context, "local_account_setted", false);
        if(!setted) {
            AccountFinder finder = new DatabaseFinder();
            defaultAcc = finder.load(context);
            if(defaultAcc == null && Build.VERSION.SDK_INT >= 14) {
                finder = new ExtContactProviderFinder();
                defaultAcc = finder.load(context);
            }
            if(defaultAcc != null) {
                Log.d(TAG, "Found: name = " + defaultAcc.name + ", type = " + defaultAcc.type);
                SettingTools.saveString(context, "local_account_name", defaultAcc.name);
                SettingTools.saveString(context, "local_account_type", defaultAcc.type);
            }
            // Written even when no account was found, so a failed lookup is not retried on later
            // calls.
            SettingTools.saveBoolean(context, "local_account_setted", true);
        } else {
            String name = SettingTools.readString(context, "local_account_name", null);
            // Only the saved name decides whether an account exists. The type falls back to "Local
            // Phone Account" when it was never saved.
            if(name != null) {
                String type = SettingTools.readString(context, "local_account_type", "Local Phone Account");
                defaultAcc = new Account(name, type);
            }
        }
        return defaultAcc;
    }
    
    public static interface AccountFinder {
        public Account load(Context context);
    }
    
    /**
     * Looks in ContactsContract.Settings for a row whose account type starts with "Local" or whose
     * account name is exactly PHONE.
     */
    public static class DatabaseFinder implements AccountFinder {

        private static final String[] PROJECTIONS = 
                new String[] {"account_name", "account_type"};
        
        @Override
        public Account load(Context context) {
            Account defaultAcc = null;
            Cursor cursor = null;
            try {
                String selection = "(account_type like 'Local%' or account_name = 'PHONE')";
                cursor = context.getContentResolver().query(
                        ContactsContract.Settings.CONTENT_URI, 
                        PROJECTIONS, 
                        selection, 
                        null, 
                        null
                );
                // Only the first row is used, so with several local accounts the pick follows the
                // provider's row order. Any exception, including from a null cursor, is swallowed
                // and yields null.
                if(cursor.moveToNext()) {
                    defaultAcc = new Account(cursor.getString(0), cursor.getString(1));
                }
            } catch(Exception e) {
            } finally {
                if(cursor != null)
                    cursor.close();
            }
            return defaultAcc;
        }
    }
    
    public static class ExtContactProviderFinder implements AccountFinder {

        /**
         * Returns the static value of the first name in fieldNames that is declared on clazz,
         * skipping names that are absent. For "PHONE" the value is an object whose private
         * mAccountName and mAccountType are copied into a new Account. A null PHONE value moves on
         * to the next name. So does a PHONE object lacking either inner field, since
         * getDeclaredField throws and that is caught. Throws NoSuchFieldException once no name
         * gives a result.
         */
        private Object loadStaticFieldValue(Class<?> clazz, String... fieldNames) 
                throws NoSuchFieldException, IllegalAccessException {
            Object result = null;
            for(String name : fieldNames) {
                Field field = null;
                try {
                    field = clazz.getDeclaredField(name);
                    field.setAccessible(true);
                    if("PHONE".equals(name)) {
                        Object account = field.get(null);
                        if(account == null)
                            continue;
                        @SuppressWarnings("rawtypes")
                        Class accountClass = account.getClass();
                        field = accountClass.getDeclaredField("mAccountName");
                        if(field == null)
                            continue;
                        field.setAccessible(true);
                        String accountName = (String)field.get(account);
                        
                        field = accountClass.getDeclaredField("mAccountType");
                        if(field == null) 
                            continue;
                        field.setAccessible(true);
                        String accountType = (String)field.get(account);
                        result = new Account(accountName, accountType);
                    } else {
                        result = field.get(null);
                    }
                    return result;
                } catch(NoSuchFieldException nsf) {
                }
            }
            throw new NoSuchFieldException();
        }
        
        @SuppressLint("NewApi")
		@SuppressWarnings("rawtypes")
        private Class doLoad(ApplicationInfo aplInfo, File dexDir, String... clzNames) 
                throws ClassNotFoundException {
            String packageRes = aplInfo.sourceDir;
            DexClassLoader dcloader = 
                    new DexClassLoader(packageRes, dexDir.getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
            Class clazz = null;
            for(String clzName : clzNames) {
                try {
                    clazz = dcloader.loadClass(clzName);
                    break;
                } catch(ClassNotFoundException nf) {
                }
            }
            if(clazz == null)
                throw new ClassNotFoundException();
            return clazz;
        }
        
        @SuppressWarnings("rawtypes")
		@SuppressLint("NewApi")
        @Override
        public Account load(Context context) {
            Account defaultAcc = null;
            context.getPackageName();
            // DexClassLoader writes its optimized output into the private "dexlib" directory,
            // which the finally block empties again.
            File dexDir = context.getDir("dexlib", 0);
            if(!dexDir.exists())
                dexDir.mkdirs();
            try {
                PackageManager manager = context.getPackageManager();
                // Locates the contacts provider's APK. A NameNotFoundException ends the lookup
                // with a null account.
                ApplicationInfo applicationInfo = manager.getApplicationInfo("com.android.providers.contacts", 0);
                String packageRes = applicationInfo.sourceDir;
                DexClassLoader dexLoader = 
                        new DexClassLoader(packageRes, dexDir.getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
                Class clazz = null;
                // Tried in order. The first class that yields an Account, or a String from which
                // tryLoadAccount extracts one, ends the loop.
                String[] classNames = new String[]{
                        "com.android.providers.contacts.AccountWithDataSet", 
                        "com.android.providers.contacts.ContactsDatabaseHelper$Clauses",
                        "com.android.providers.contacts.ContactsDatabaseHelper$Tables"
                };
                try {
                    // A missing class only skips to the next name. A loaded class that lacks all
                    // three fields throws NoSuchFieldException, which also skips to the next
                    // name.
                    for(String className : classNames) {
                        try {
                            clazz = dexLoader.loadClass(className);
                            Object result = loadStaticFieldValue(clazz, "PHONE", "CONTACT_IS_VISIBLE", "RAW_CONTACTS_JOIN_SETTINGS_DATA_GROUPS");
                            // A result of any other type, or a String without exactly two quoted
                            // names, leaves defaultAcc null and the loop goes on.
                            if(result instanceof Account) {
                                defaultAcc = (Account)result;
                                break;
                            } else if(result instanceof String) {
                                // the field holds an SQL clause naming the local account
                                defaultAcc = tryLoadAccount((String)result);
                                if(defaultAcc != null)
                                    break;
                            } 
                        } catch(ClassNotFoundException ne) {
                        } catch(NoSuchFieldException nf) {
                        }
                    }
                } catch(Exception ne) {
                    ne.printStackTrace();
                }
            } catch(PackageManager.NameNotFoundException nf) {
                nf.printStackTrace();
            } finally {
                // Runs whether or not the lookup succeeded, deleting the files DexClassLoader
                // produced. Only files directly inside dexlib are removed.
                File[] clzFiles = dexDir.listFiles();
                if (clzFiles != null && clzFiles.length > 0) {
                    for (File f : clzFiles)
                        f.delete();
                }
            }
            return defaultAcc;
        }
        
        /**
         * Collects every single-quoted run made only of letters and spaces. Exactly two matches
         * give Account(first, second), and any other count gives null. Example:
         * "account_name='Phone' AND account_type='Local Phone'" yields Account("Phone", "Local
         * Phone").
         */
        private Account tryLoadAccount(String value) {
        	String temp = value;
        	Account acc = null;
        	Pattern p = Pattern.compile("'([a-zA-Z ]+)'");
        	Matcher m = p.matcher(temp);
        	List<String> result = new Vector<String>();
        	while(m.find()) {
        		result.add(m.group(1));
        	}
        	Log.d(TAG, "Get value: " + value);
        	if(result.size() == 2) {
        		acc = new Account(result.get(0), result.get(1));
        	}
        	return acc;
        }
    }
}
