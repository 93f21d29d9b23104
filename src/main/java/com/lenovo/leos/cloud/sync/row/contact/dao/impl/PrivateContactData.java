/*
 * Keeps, for one signed-in user at a time, in-memory maps from local contact and group ids (cid)
 * to server ids (sid), a cid-to-version map, and a separate checksum map. It loads them from two
 * private app files whenever db is null, and writes them back only when persist is called. Every
 * accessor first goes through checkInit, which does that load and swaps in an empty record when a
 * non-empty currentUser differs from the stored one. Reverse lookups from sid to cid scan the map
 * with case-insensitive matching and return 0 for "not found". clearData deletes both files and
 * nulls the cached state, so the next access starts empty.
 */
package com.lenovo.leos.cloud.sync.row.contact.dao.impl;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.PrivateData;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.CheckSumVO;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All state is static, so one record and one checksum map are shared by every caller in the
 * process.
 */
public abstract class PrivateContactData {
    //store sid by cid
    private static final String persisitDbFileName="lec.obj";
    //store checksum map
    private static final String persisitChecksumMapFileName="checksumMap.obj";

    /**
     * Holds the group map (gdata), the contact map (cdata), the version map (vdata) and the user
     * they belong to. It is null until checkInit loads it, and null again after clearData.
     */
    private static PrivateData db = null;
    /**
     * Keyed by contact cid and saved to its own file. It stays null until it is loaded or set.
     */
    private static Map<Integer,CheckSumVO> checksumMap = null;

    // CONTACT_GROUP：group cid --> sid
    public static String getGroupSid(Context context,int cid,String currentUser) {
        checkInit(context,currentUser);
        String sid = db.gdata.get(cid);
        return sid;
    }

    /**
     * Keeps each sid on one group: any cid already holding the same sid (ignoring case) is removed
     * first. Example: with gdata {5:"abc"}, setGroupSid(7,"ABC") removes 5 and then puts 7,
     * leaving {7:"ABC"}. A match stored under cid 0 looks like "not found" and is not removed.
     */
    public static void setGroupSid(Context context,int cid,String sid,String currentUser) {
        checkInit(context,currentUser);
        int savedcid = getGroupCid(context, sid, currentUser);
        if(savedcid!=0) {
            db.gdata.remove(savedcid);
        }
        db.gdata.put(cid, sid);
    }

    public static void delGroupSid(Context context,int cid,String currentUser) {
        checkInit(context,currentUser);
        db.gdata.remove(cid);
    }

    /**
     * Returns the first matching key in the map's iteration order. Returns 0 when sid is empty or
     * nothing matches.
     */
    public static int getGroupCid(Context context,String sid,String currentUser) {
        checkInit(context,currentUser);
        if(TextUtils.isEmpty(sid)) return 0;
        Iterator<Map.Entry<Integer, String>> it = db.gdata.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<Integer, String> entry = it.next();
            if(sid.equalsIgnoreCase(entry.getValue())) {
                return entry.getKey();
            }
        }
        return 0;
    }

    // raw contact version
    public static void setRawContactVersion(Context context,int cid,int version,String currentUser) {
        checkInit(context,currentUser);
        // A loaded record can have vdata set to null, so the map is created before any read or
        // write.
        checkInitVdata();
        db.vdata.put(cid, version);
    }

    /**
     * Returns null when no version was ever recorded for this cid.
     */
    public static Integer getRawContactVersion(Context context,int cid,String currentUser) {
        checkInit(context,currentUser);
        checkInitVdata();
        return db.vdata.get(cid);
    }

    public static void delRawContactVersion(Context context,int cid,String currentUser) {
        checkInit(context,currentUser);
        checkInitVdata();
        db.vdata.remove(cid);
    }

    public static void clearRawContactVersion(Context context,String currentUser) {
        checkInit(context, currentUser);
        checkInitVdata();
        db.vdata.clear();
    }

    private static void checkInitVdata() {
        if(db.vdata==null) {
            db.vdata = new HashMap<Integer,Integer>();
        }
    }

    // CONTACT：contact cid --> sid
    public static synchronized Map<Integer,String> getClonedContactData(Context context,String currentUser) {
        checkInit(context,currentUser);
        // Returns a copy, so changes the caller makes don't touch cdata, and later changes to
        // cdata don't appear in the copy.
        return new HashMap<Integer,String>(db.cdata);
    }

    public static synchronized boolean containsContactSid(Context context,String currentUser)
    {
        checkInit(context,currentUser);
        // True as soon as any contact mapping exists, whatever its sid.
        return db.cdata.size()==0?false:true;
    }

    public static synchronized String getContactSid(Context context,int cid,String currentUser) {
        checkInit(context,currentUser);
        String sid = db.cdata.get(cid);
        return sid;
    }

    public static synchronized void setContactSid(Context context,int cid,String sid,String currentUser) {
        checkInit(context,currentUser);
        // Unlike the group version, this does not remove the entry when the sid already belongs to
        // this same cid. It removes only the first other cid found; getAllContactCids can still
        // find more.
        int oldCid = getContactCid(context, sid, currentUser);
        if(oldCid!=0 && cid != oldCid)
        {
            ReaperUtil.traceThrowableLog("Double CIDs to SID");
            delContactSid(context, oldCid, currentUser);
        }
        db.cdata.put(cid, sid);
    }

    public static synchronized void delContactSid(Context context,int cid,String currentUser) {
    	checkInit(context, currentUser);
    	db.cdata.remove(cid);
    }
    
    public static synchronized void clearContactSid(Context context, String currentUser) {
        checkInit(context, currentUser);
        db.cdata.clear();
    }

    public static synchronized int getContactCid(Context context,String sid,String currentUser) {
        checkInit(context,currentUser);
        if(TextUtils.isEmpty(sid)) return 0;
        Iterator<Map.Entry<Integer, String>> it = db.cdata.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<Integer, String> entry = it.next();
            if(sid.equalsIgnoreCase(entry.getValue())) {
                return entry.getKey();
            }
        }
        return 0;
    }
    
    /**
     * Collects every cid mapped to sid, whereas getContactCid stops at the first match. Returns an
     * empty list for an empty sid.
     */
    public static synchronized List<Integer> getAllContactCids(Context context,String sid,String currentUser) {
        checkInit(context,currentUser);
        List<Integer> cidList = new ArrayList<Integer>();
        if(TextUtils.isEmpty(sid)) return cidList;
        Iterator<Map.Entry<Integer, String>> it = db.cdata.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<Integer, String> entry = it.next();
            if(sid.equalsIgnoreCase(entry.getValue())) {
				cidList.add(entry.getKey());            	
            }
        }
        return cidList;
    }

    private static void checkInit(Context context,String currentUser) {
    	// Locking on the class keeps the load and the user swap from running twice at once when
    	// callers arrive together.
    	synchronized (PrivateContactData.class) {
			if (db == null) {
				init(context, currentUser);
			}
			// A non-empty currentUser that differs (ignoring case) from the record's user replaces
			// db with an empty record. On the next persist, that empty record overwrites the file.
			// An empty currentUser keeps whatever record is loaded.
			if (db == null
					|| (!TextUtils.isEmpty(currentUser) && !currentUser
							.equalsIgnoreCase(db.currentUser))) {
				db = new PrivateData(currentUser);
			}
		}    		
    }

    //contact checksum map operation
    public static synchronized void setContactChecksumMap(Map<Integer, CheckSumVO> inChecksumMap){
      // Stores the caller's map by reference, so the caller's later edits show up here and are
      // written by persist.
      checksumMap = inChecksumMap;
    }

    public static synchronized Map<Integer, CheckSumVO> getContactChecksumMap(){
      // When nothing has been set or loaded, a fresh empty map is returned but not stored, so
      // entries added to it are lost.
      return checksumMap == null ? new HashMap<Integer, CheckSumVO>() : checksumMap;
    }
    
    private static void init(Context context,String currentUser) {
    	// Both loads run under checkInit's lock.
    	initSidDb(context,currentUser);
    	initChecksumMap(context,currentUser);
    }

    private static void initSidDb(Context context,String currentUser) {
        FileInputStream fn = null;
        ObjectInputStream in = null;
        try {
            // Any failure, including a missing file, a stream error or a wrong class, falls back
            // to an empty record for currentUser. A loaded record may belong to another user;
            // checkInit handles that right after.
            fn = context.openFileInput(persisitDbFileName);
            in = new ObjectInputStream(fn);
            db = (PrivateData) in.readObject();
        }  catch(Exception e){
            //file missing or unreadable
            db = new PrivateData(currentUser);
        } finally {
            StreamUtil.close(fn);
            StreamUtil.close(in);
        }
    }


    private static void initChecksumMap(Context context,String currentUser) {
        // Skips loading when a map is already present, so one set through setContactChecksumMap
        // survives a reload of db.
        if(checksumMap != null) return;
        FileInputStream fn = null;
        ObjectInputStream in = null;
        try {
            fn = context.openFileInput(persisitChecksumMapFileName);
            in = new ObjectInputStream(fn);
            checksumMap = (Map<Integer, CheckSumVO>) in.readObject();
        }  catch(Exception e){
            //file missing or unreadable
            checksumMap = new HashMap<Integer, CheckSumVO>();
        } finally {
            StreamUtil.close(fn);
            StreamUtil.close(in);
        }
    }

    /**
     * Writes each part only if it is non-null. Errors are printed and swallowed, so the caller is
     * never told that a write failed.
     */
    public static void persist(Context context) {
        writeSidDb(context);
        writeChecksumMap(context);
    }

    //persist contact cid to sid
    private static void writeSidDb(Context context) {
    	// When nothing has been loaded, the file on disk is left unchanged.
    	if(db == null) return;
        ObjectOutputStream out = null;
        FileOutputStream fn = null;
        try{
            // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file.
            fn = context.openFileOutput(persisitDbFileName, 0);
            out = new ObjectOutputStream(fn);
            out.writeObject(db);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtil.close(out);
            StreamUtil.close(fn);
        }
    }

    //persist contact cid to ChecksumVO
    private static void writeChecksumMap(Context context) {
        if(checksumMap == null) return;
        ObjectOutputStream out = null;
        FileOutputStream fn = null;
        try{
            fn = context.openFileOutput(persisitChecksumMapFileName, 0);
            out = new ObjectOutputStream(fn);
            out.writeObject(checksumMap);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            StreamUtil.close(out);
            StreamUtil.close(fn);
        }
    }


    /**
     * Clear All Contact SID Map Info
     */
    public static void clearData(Context context) {
		synchronized (PrivateContactData.class) {
			try {
				context.deleteFile(persisitDbFileName);
				context.deleteFile(persisitChecksumMapFileName);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// db and checksumMap are reset in finally, even if a delete throws. The next access
				// reloads, and with the files gone both start empty.
				db = null;
				checksumMap = null;
			}
		}
    }
}
