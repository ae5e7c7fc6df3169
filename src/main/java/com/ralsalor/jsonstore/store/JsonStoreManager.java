/*
 * Keeps one process-wide manager that opens, tracks and tears down JSON collections stored through
 * JsonStoreDatabase, together with their encryption key and transaction state. openCollections
 * drives the main path: for each collection it builds a CollectionSpec and calls initCollection,
 * which prepares the database folder, binds the user and key through validateCredentials, checks
 * for a schema conflict and creates or verifies the collection; the collection is then recorded in
 * the collections map and initialized. The static inTransaction flag is shared by
 * beginTransaction, commitTransaction and rollbackTransaction, and destroy, reset,
 * removeCollection and openCollections refuse to run while it is set. changePassword and updateKey
 * rewrap the stored key through SecureKeyStore, and listCollections scans the database folder for
 * files with the collection suffix.
 */
package com.ralsalor.jsonstore.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsalor.androidgap.jsonstore.security.RandomGenerator;
import com.ralsalor.androidgap.jsonstore.security.SecureKeyStore;
import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.jsonstore.database.CollectionSpec;
import com.ralsalor.jsonstore.database.DbSession;
import com.ralsalor.jsonstore.database.FieldType;
import com.ralsalor.jsonstore.database.JsonStoreDatabase;
import com.ralsalor.jsonstore.exceptions.ChangePasswordException;
import com.ralsalor.jsonstore.exceptions.CollectionExistsException;
import com.ralsalor.jsonstore.exceptions.CollectionInitException;
import com.ralsalor.jsonstore.exceptions.DatabaseException;
import com.ralsalor.jsonstore.exceptions.FileDeleteException;
import com.ralsalor.jsonstore.exceptions.FileException;
import com.ralsalor.jsonstore.exceptions.NotInTransactionException;
import com.ralsalor.jsonstore.exceptions.SecureStoreException;
import com.ralsalor.jsonstore.exceptions.StaleStoreException;
import com.ralsalor.jsonstore.exceptions.StoreDeleteException;
import com.ralsalor.jsonstore.exceptions.StoreException;
import com.ralsalor.jsonstore.exceptions.StoreNotReadyException;
import com.ralsalor.jsonstore.exceptions.TransactionException;
import com.ralsalor.jsonstore.exceptions.TransactionInProgressException;
import com.ralsalor.jsonstore.exceptions.TransactionStartedException;
import com.ralsalor.jsonstore.log.JsonStoreLogger;
import com.ralsalor.jsonstore.log.JsonStoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.bridge2.NativeBridge;

public class JsonStoreManager {
	
	static {NativeBridge.a(JsonStoreManager.class, 120);}
// singleton instance
    private static JsonStoreManager instance;

    /**
     * The context passed on the first getInstance call; used for shared preferences, database
     * paths and the key store.
     */
    private Context context = null;
    private JsonStoreLogger logger = JsonStoreUtils.getMainLogger();
    /**
     * Overwritten by every openCollections call from its options, and used as the timer label for
     * destroy, reset and the transaction methods; null until the first openCollections call.
     */
    private String username;
    /**
     * Open collections keyed by collection name. openCollections adds entries, closeCollection
     * removes one, and closeCollections empties the map.
     */
    private Map<String, JsonStoreCollection> collections = new HashMap<String, JsonStoreCollection>();
    /**
     * Static, so it is shared by every caller of the singleton. Only beginTransaction sets it to
     * true. commitTransaction, rollbackTransaction, reset and removeCollection clear it.
     */
    private static boolean inTransaction;

    // force singleton usage
    private JsonStoreManager(Context context) {
        this.context = context;
        // Hands the same context to JsonStoreUtils so its preference helpers work before any
        // collection is opened.
        JsonStoreUtils.setContext(context);
    }

    /**
     * Does first-run setup that is tracked by a marker in private shared preferences. When the
     * marker is missing, it creates the database folder and moves an older database file into that
     * folder. The marker is written only after both steps succeed, so a failed mkdirs or rename
     * throws and the next call tries again.
     */
    private void prepareStorage(Context context) throws StoreException, FileException {

    	 // Runs on every call, even after first-run setup has finished, so each initCollection
    	 // sends the current collection list to the logger.
    	 JsonStoreLogger.sendBatch(listCollections());
    	 
        // see if we ran before
        SharedPreferences prefs = context.getSharedPreferences(NativeBridge.a(3569), Context.MODE_PRIVATE);
        String key = NativeBridge.a(3570);
        String settingMarker = prefs.getString(key, null);
        if (settingMarker == null) {
            logger.warn(NativeBridge.a(3571));
            
            File databaseFolder = context.getDatabasePath(NativeBridge.a(3572));
            if (!databaseFolder.exists()) {
                if (!databaseFolder.mkdirs()) {
                    String errorMessage = NativeBridge.a(3573);
                    StoreException storeException = new StoreException(errorMessage);
                    logger.warn(errorMessage);
                    throw storeException;
                }
            }
            
            // check if we need to rename the old database file
            File oldFile = context.getDatabasePath(NativeBridge.a(3574));
            // The old file sits directly under the database path, and the rename moves it into
            // databaseFolder under a new name. If the rename fails, the marker is not written.
            if (oldFile.exists()) {
                File newFile = new File(databaseFolder, NativeBridge.a(3575));
                boolean renameStatus = oldFile.renameTo(newFile);
                if (!renameStatus) {
                    String errorMessage = NativeBridge.a(3577);
                    FileException fileException = new FileException(errorMessage);
                    logger.warn(errorMessage);
                    throw fileException;
                }
                else {
                    logger.warn(NativeBridge.a(3576));
                }
            }
            
            // save settingMarker for next time
            SharedPreferences.Editor edit = prefs.edit();
            settingMarker = NativeBridge.a(3578);
            edit.putString(key, settingMarker);
            // commit writes synchronously, so the marker is stored before initCollection goes on.
            edit.commit();
        }
    }

    
    /**
     * Passing a null name asks every collection to release without naming one.
     */
    public void closeAll() {
        closeCollections(null);
    }
   
    /**
     * The name is only forwarded to each collection's release. The whole map is cleared
     * afterwards, so a call from removeCollection drops every in-memory collection, not only the
     * named one.
     */
    private void closeCollections(String name) {
        for ( JsonStoreCollection collection : collections.values() ) {
            collection.release(name);
        }
        collections.clear();
    }
    
    private Context getContext() {
        return this.context;
    }

    /**
     * Later calls ignore their context argument and return the first instance.
     */
    public static JsonStoreManager getInstance(Context context) {
        if (instance == null) {
            instance = new JsonStoreManager(context);
        }
        return instance;
    }

    /**
     * Binds the database to a single user name and, when a password is given, installs the
     * encryption key. A null userName is treated as a fixed default name.
     */
    private void validateCredentials(JsonStoreDatabase db, String userName, String password, String secret, int iterations)
            throws DatabaseException, SecureStoreException {

        if (userName == null) {
            if (db.getUsername() == null) {
                db.setUsername(NativeBridge.a(3579));
            }
            // With no user name, the database must be bound to the fixed default name, compared
            // case-insensitively. A database already bound to a named user, for example "userA",
            // fails here.
            if (!db.getUsername().equalsIgnoreCase(NativeBridge.a(3579))) {
                String errorMessage = NativeBridge.a(3580);
                DatabaseException dbException = new DatabaseException(errorMessage);
                logger.warn(errorMessage);
                throw dbException;
            }
        }
        else {
            // userName is not NULL
            if (db.getUsername() == null) {
                db.setUsername(userName);
            }
            else {
                // A named user must match the bound name exactly. Binding to "userA" and then
                // calling with "UserA" throws, unlike the case-insensitive default check above.
                if ( ! db.getUsername().equals(userName)) {
                    String errorMessage = NativeBridge.a(3585) + db.getUsername() + NativeBridge.a(3586); 
                    DatabaseException dbException = new DatabaseException(errorMessage);
                    logger.warn(errorMessage);
                    throw dbException;
                }
            }
        }
        
        // Perform this operation only if the password is not null
        
        if ((password != null) && ! password.equals(NativeBridge.a(3582))){
            //generate the salt
            String salt = RandomGenerator.randomString(32);
            // An existing key is only installed into the database. Otherwise the user's boolean
            // preference is set to true, and a new key is stored with the given secret, a fresh
            // 32-character salt and the given iteration count before being installed.
            try {
                if (SecureKeyStore.getInstance(getContext()).isKeyAvailable(userName)) {
                	 db.setKey(getContext(), password, userName);
                } else {
                    JsonStoreUtils.setBooleanPref(JsonStoreDatabase.getInstance().getUsername(), true);
                    SecureKeyStore.getInstance(getContext()).storeKey(password, userName, secret, salt, false, iterations);
                    db.setKey(getContext(), password, userName);
                }
                
            } catch (UnsatisfiedLinkError e) {
            	String errorMessage = NativeBridge.a(3584);
                SecureStoreException securityException = new SecureStoreException(errorMessage, e);
                logger.warn(errorMessage);
                throw securityException;
            }
            catch (Throwable e) {
            	String errorMessage = NativeBridge.a(3583);
                SecureStoreException securityException = new SecureStoreException(errorMessage, e);
                logger.warn(errorMessage);
                throw securityException;
            }
        }
    }

    
    /*
     * Create a collection in database.
     * The function will compare the new collection to the collection already in the database,
     * and the collection is created only if:
     *   1. there is no other collection with the same name
     * or
     *   2. the new collection has the same schema as the old collection.
     */
    
    
    private boolean initCollection(JsonStoreCollection collection, CollectionSpec spec, String userName, String password, boolean reInit, String secret, int iterations, SyncMode mode)
            throws StoreException, FileException, DatabaseException, SecureStoreException, CollectionExistsException {

        // create database if need be
        prepareStorage(getContext());

        // The storage preparation above runs before the database singleton is touched, so the
        // folder exists by the time credentials are checked.
        JsonStoreDatabase db = JsonStoreDatabase.getInstance();

        // Credentials are validated before any schema work, so a user mismatch fails without
        // creating or altering a collection.
        validateCredentials(db, userName, password, secret, iterations);

        // With reInit set, the conflict check is skipped, which lets a collection be opened with a
        // schema that differs from the stored one.
        if ( ! reInit ) {
            // Look for conflict schema.
            if (spec.hasConflict(collection.getName(), spec, getContext())) {
                String errorMessage = NativeBridge.a(3587);
                CollectionExistsException existException = new CollectionExistsException(errorMessage);
                logger.warn(errorMessage);
                throw existException;
            }
        }

        // init collection
        boolean doInit = db.createCollection(getContext(), spec, reInit, mode);
        // createCollection returning false means the collection already existed. It is then
        // reopened and its stored spec verified, and any failure there becomes a StoreException.
        if ( ! doInit ) {
            try {
                CollectionSpec verifyDef = db.openCollection(collection.getName());
                verifyDef.verify();
            } catch (Exception e) {
                String errorMessage = NativeBridge.a(3588);
                StoreException storeException = new StoreException(errorMessage, e);
                logger.warn(errorMessage);
                throw storeException;
            }
        }
        // Passed by openCollections to collection.initialize as doInit.
        return doInit;
    }

    /**
     * Rewraps the existing key under the same password, secret and salt with a fixed 10000
     * iterations. The user's boolean preference is set to true before storing and reset to false
     * on any failure, so the check in openCollections calls this again next time.
     */
    private void updateKey(String username, String password) throws FileException {

        JsonStoreLogger.PerformanceTimer perf = JsonStoreLogger.newTimer(username, NativeBridge.a(3589), JsonStoreLogger.UPDATE_KEY);
        try {
            String secret, salt;
            SecureKeyStore keystore = SecureKeyStore.getInstance(context);
            try {
                secret = keystore.unlockKey(password, username);
                salt = keystore.getSalt(username);
                JsonStoreUtils.setBooleanPref(JsonStoreDatabase.getInstance().getUsername(), true);
                keystore.storeKey(password, username, secret, salt, true, 10000);
            } catch (Throwable e) {
                JsonStoreUtils.setBooleanPref(JsonStoreDatabase.getInstance().getUsername(), false);
                throw new FileException(e.getMessage());
            }
        }
        finally {
            // Stopped in finally so the timer ends whether or not the rewrap throws.
            perf.stop();
        }
   }

    public void changePassword(String username, String oldPassword, String newPassword)
            throws StoreNotReadyException, ChangePasswordException {
        // Delegates with 10000 iterations, the same count updateKey uses.
        changePasswordWithTimeout(username, oldPassword, newPassword, 10000);
    }


    /**
     * Despite the method name, the last argument is passed to storeKey as the iteration count. The
     * readiness check replaces any failure, including its own StoreNotReadyException, with a fresh
     * StoreNotReadyException.
     */
    public void changePasswordWithTimeout(String username, String oldPassword, String newPassword, int iterations)
    throws StoreNotReadyException, ChangePasswordException {

        JsonStoreLogger.PerformanceTimer perf = 
        		JsonStoreLogger.newTimer(username, NativeBridge.a(3590), JsonStoreLogger.CHANGE_PASSWORD);
        try {
        	
        	String salt;
            String secret;
            SecureKeyStore keystore;

            try {
		     // Verify that the database is ready.
            	JsonStoreDatabase.getInstance().openSession();
		     if ( ! JsonStoreDatabase.getInstance().isReady() ) {
		         throw new StoreNotReadyException();
		     }
		    } catch (Exception e) {
		     throw new StoreNotReadyException();
		    }
            
                keystore = SecureKeyStore.getInstance(context);
            try {
                /* Unlock the key with the old password, and store it under the new password with the same salt. */
                secret = keystore.unlockKey(oldPassword, username);
                salt = keystore.getSalt(username);
                
                // The secret is unlocked with the old password and stored under the new one with
                // the same salt, so the key that encrypts the data does not change. A wrong old
                // password surfaces as ChangePasswordException wrapping the cause.
                keystore.storeKey(newPassword, username, secret, salt, true, iterations);
            } catch (Throwable e) {
                throw new ChangePasswordException(e);
            }
        }
        finally {
            perf.stop();
        }
   }

    
    /**
     * Destroy the database files
     *
     * @throws StoreNotReadyException if the database is not ready
     * @throws DatabaseException
     * @throws TransactionException 
     */
    public void destroy() throws DatabaseException, StoreNotReadyException, TransactionException {

        JsonStoreLogger.PerformanceTimer perf = 
        		JsonStoreLogger.newTimer(username, NativeBridge.a(3591), JsonStoreLogger.DESTROY);
        try {
            // Checked first, so destroy never runs while a transaction is open.
            if (inTransaction) {
                throw new TransactionException(NativeBridge.a(3594));
            }

            JsonStoreDatabase db = JsonStoreDatabase.getInstance();

            // Verify that the database is ready.
            if (!db.isReady()) {
                String errorMessage = NativeBridge.a(3593);
                StoreNotReadyException storeNotReadyException = new StoreNotReadyException(errorMessage);
                logger.warn(errorMessage);
                throw storeNotReadyException;
            }

            try {
                // Runs in this order: close, unlock, delete files, then drop in-memory
                // collections. Because closeAll comes last, the map is kept if deletion throws,
                // and any failure becomes a DatabaseException.
                db.close();
                db.unlock();
                db.deleteDatabase();
                closeAll();
            } catch (Throwable e) {
                String errorMessage = NativeBridge.a(3592);
                DatabaseException dbException = new DatabaseException(errorMessage, e);
                logger.warn(errorMessage);
                throw dbException;
            }
        }
        finally {
            perf.stop();
        }
    }

    /**
     * openSession doubles as the readiness check. The transaction is marked successful before it
     * ends, which is what keeps its changes, unlike rollbackTransaction.
     */
    public synchronized boolean commitTransaction() throws NotInTransactionException, TransactionException, StoreNotReadyException {
        DbSession session;
        JsonStoreLogger.PerformanceTimer perf = JsonStoreLogger.newTimer(this.username, NativeBridge.a(3595), JsonStoreLogger.COMMIT_TRANSACTION);
        try {
            try {
		        // Verify that the database is ready.
		        session = JsonStoreDatabase.getInstance().openSession();
		    } catch (Exception e) {
		        throw new StoreNotReadyException();
		    }
            if (!isInTransaction()) {
                throw new NotInTransactionException(NativeBridge.a(3596));
            }
            try {
                session.getDatabase().setTransactionSuccessful();
                session.getDatabase().endTransaction();
                // Cleared only after endTransaction returns. If ending throws, the flag stays true
                // and a TransactionException is raised.
                inTransaction = false;
            } catch (Throwable e) {
                throw new TransactionException(e);
            }
        }
        finally {
            perf.stop();
        }
        // Reached only when every step succeeded; failures leave by exceptions instead.
        return true;
    }

    /**
     * Reset the collections databases
     * @throws StoreDeleteException
     * @throws TransactionException 
     */
    public void reset() throws StoreDeleteException, TransactionException {

        JsonStoreLogger.PerformanceTimer perf = 
        		JsonStoreLogger.newTimer(username, NativeBridge.a(3597), JsonStoreLogger.RESET);
        try {
            if (inTransaction) {
                throw new TransactionException(NativeBridge.a(3602));
            }
            // Before the database is closed and unlocked, it is prepared and migrated against the
            // context. Files are deleted only if the database still reports ready after closing.
            JsonStoreDatabase db = JsonStoreDatabase.getInstance();
            db.prepare(getContext());
            db.migrate(getContext());
            db.close();
            db.unlock();
            if (db.isReady()) {
                db.deleteDatabase();
            }
            closeAll();
            // Cleared without ending any transaction, since the database is already closed above.
            inTransaction = false;
            int deleteCount = db.dropAll(getContext());
            // Any nonzero count returned by dropAll is treated as failure. The settings preference
            // below is written only when the count is zero.
            if (deleteCount != 0) {
                String errorMessage = NativeBridge.a(3601);
                StoreDeleteException deleteException = new StoreDeleteException(errorMessage);
                logger.warn(errorMessage);
                throw deleteException;
            }
            
            RalsalorSettings.getInstance().putStringPref(NativeBridge.a(3598), NativeBridge.a(3599), NativeBridge.a(3600));
            
	    } finally {
		    perf.stop();	
	    }
    }

    public void removeCollection(String collectionName) throws TransactionException, StoreDeleteException, FileDeleteException, StaleStoreException {

        // Unlike the other timers, this one is labelled with the collection name and uses the
        // RESET kind.
        JsonStoreLogger.PerformanceTimer perf = 
        		JsonStoreLogger.newTimer(collectionName, NativeBridge.a(3603), JsonStoreLogger.RESET);
        // Every Throwable in this block is rethrown as StoreDeleteException with only its message.
        // A declared TransactionException, FileDeleteException or StaleStoreException therefore
        // reaches callers as StoreDeleteException.
        try { 
            if (inTransaction) {
                throw new TransactionException(NativeBridge.a(3614));
            }

            JsonStoreDatabase db = JsonStoreDatabase.getInstance();
            // The database is deleted only when it is ready and the collection name equals the
            // bound user name.
            if (db.isReady() && collectionName.equals(db.getUsername())) {
                db.deleteDatabase();
            }
            db.close(); // closes session and release lock
            db.unlock();
            String timeKey = NativeBridge.a(3604) + collectionName;
            SharedPreferences prefs = context.getSharedPreferences(NativeBridge.a(3605), Context.MODE_PRIVATE);
            // ------------------------------------------------------
            // Must check due to potential staleness
            prefs.edit().remove(timeKey).commit();
            // The time key was just removed and committed synchronously, so a value still present
            // here raises StaleStoreException before any file is touched.
            String latestTS = prefs.getString(timeKey, null);
            if (latestTS != null) {
                String errorMessage = NativeBridge.a(3612) + timeKey + NativeBridge.a(3613) +latestTS;
                StaleStoreException staleException = new StaleStoreException(errorMessage);
                logger.warn(errorMessage);
                throw staleException;
            }
            // ------ And then, delete the file from the known dir iff it exists
            String dbPath = context.getDatabasePath(NativeBridge.a(3572)).getPath();
            // Built from the database folder, the collection name and the same suffix that
            // listCollections filters on. For "orders", that is the folder, a separator, "orders"
            // and the suffix.
            String dbPathAndName = dbPath + File.separator + collectionName + NativeBridge.a(3616);
            File dbFile = new File(dbPathAndName);
            if (dbFile.exists()) {
                boolean fileDeleteStatus = dbFile.delete();
                if (!fileDeleteStatus) {
                    String errorMessage = NativeBridge.a(3611) + dbFile;
                    FileDeleteException fileDeleteException = new FileDeleteException(errorMessage);
                    logger.warn(errorMessage);
                    throw fileDeleteException;
                }
                RalsalorSettings.getInstance().putStringPref(NativeBridge.a(3610), NativeBridge.a(3609), NativeBridge.a(3608));
                
            } else {
                // Both branches write the same preference, so it is set whether or not a file
                // existed.
                RalsalorSettings.getInstance().putStringPref(NativeBridge.a(3610), NativeBridge.a(3609), NativeBridge.a(3608));
            }
            inTransaction = false;
            // release the open collections and clear them from this instance
            closeCollections(collectionName);
        } catch (Throwable th) {
            throw new StoreDeleteException(th.getMessage());
        }
        finally {
		    perf.stop();	
	    }
    }

    /**
     * Returns the cached collection only if the database can still open it by name. If that fails,
     * the collection is closed and dropped from the map and null is returned. Null is also
     * returned for names never opened here.
     */
    public JsonStoreCollection getCollection(String name) {
        JsonStoreCollection collection = collections.get(name);
        // Verify the name in the database of this open collection in memory
        if (null == collection) {
            return null;
        } else { // the collection in memory is not null.
            try {
                JsonStoreDatabase.getInstance().openCollection(name);
            } catch (Exception e) {
                // the collection is removed in the database: remove the collection from memory, and return null
                closeCollection(collection);
                return null;
            }
        }
        return collection;
    }

    
    /**
     * Returns one entry per regular file in the database folder whose name ends with the
     * collection suffix, sorted by name through the TreeMap. If the folder is missing, the list is
     * empty.
     */
    public List<CollectionInfo> listCollections() {
    	
        List<CollectionInfo> list = new ArrayList<CollectionInfo>();
        
        // sorted by collection name
        Map<String, CollectionInfo> map = new TreeMap<String,CollectionInfo>();
        
        File dbDir = context.getDatabasePath(NativeBridge.a(3572));
        FileInputStream inputStream;
		byte [] bytes;
        
        if (dbDir.exists() && dbDir.isDirectory()) {
            for (File dbFile : dbDir.listFiles()) {
                if (dbFile == null || !dbFile.isFile() || !dbFile.getName().endsWith(NativeBridge.a(3616))) {
                    continue;
                }
                String fileName = dbFile.getName();
                // Drops the suffix checked just above.
                String collectionName = fileName.substring(0, fileName.length() - NativeBridge.a(3616).length());
                long dbSize = dbFile.length();
                
                boolean encrypted = true;
                inputStream = null;
        		try {
        			inputStream = new FileInputStream(dbFile);
        		
	        		// compare the file header to tell whether the database is encrypted
					bytes = new byte[6];
					inputStream.read(bytes, 0, 6);
					
					String  stringbytes = new String(bytes);					
					// A header that matches the fixed string marks the file as not encrypted. If
					// opening or reading throws IOException, encrypted keeps its default of true.
					encrypted = !stringbytes.equalsIgnoreCase(NativeBridge.a(3617));
					
					
        		} catch (IOException e) {
					
					e.printStackTrace();
				} finally {
					try{
						if (inputStream!=null){
							inputStream.close();
						}
					} catch (IOException x){
						x.printStackTrace();
					}
				}
				map.put(collectionName, new CollectionInfo(collectionName, dbSize, encrypted));                
            }
        }
        list.addAll(map.values());
        return list;
    }

    
    /**
     * Returns the user name from the most recent openCollections call, or null before any call.
     */
    String getUsername() {
        return username;
    }

    /**
     * Synchronized on the instance, while the field it reads is static.
     */
    public synchronized boolean isInTransaction() {
        return inTransaction;
    }

    /**
     * The transaction check runs before the null check, so even a null list throws during a
     * transaction. Null options fall back to a default SyncOptions. If a collection fails,
     * processing stops and the collections already handled stay in the map.
     */
    public void openCollections(List<? extends JsonStoreCollection> collectionList, SyncOptions options)
            throws CollectionInitException, StoreException, FileException, DatabaseException,
            SecureStoreException, CollectionExistsException, TransactionInProgressException {
        // If the database of the collection is in transaction, input collections can not be initialized
        if (inTransaction) {
            throw new TransactionInProgressException(
                    NativeBridge.a(3625));
        }
        
        if (collectionList == null)
            return;

        // options can be null
        SyncMode mode = SyncMode.SYNC_NONE;
        if (options == null) {
            options = new SyncOptions();
        }
        boolean reInit = options.isMigrate();
        String password = options.getPassword();
        username = options.getUsername();
        String secret = options.getKey();
        int iterations = options.getIterations();
        
        mode = options.getSyncMode();
        
        SyncCallback callback = options.getCallback();
       
        String tag = options.getTag();
        
        // Set the log indicator
        JsonStoreLogger.setEnabled(options.isLogEnabled());

        for (JsonStoreCollection collection : collectionList) {
            if (null == collection) {
                continue;
            }
            
            JsonStoreLogger.PerformanceTimer perf = 
            		JsonStoreLogger.newTimer(username, collection.getName(), JsonStoreLogger.OPEN_COLLECTION);
            CollectionSpec spec = null;
            try {
                // Any failure while building the spec from the name and schema becomes a
                // CollectionInitException, and the collection is not registered.
                spec = new CollectionSpec(collection.getName(), collection.getSchema(), mode);
            } catch (Throwable th) {
                String errorMessage = NativeBridge.a(3624);
                CollectionInitException initException = new CollectionInitException(errorMessage, th);
                logger.warn(errorMessage);
                throw initException;
            }
            

            boolean doInit = initCollection(collection, spec, username, password, reInit, secret, iterations, mode);

            // Registered before initialize, so the map holds the collection even if initialize
            // throws.
            collections.put(collection.getName(), collection);

            collection.initialize(this, spec, doInit, mode, callback, tag);

            // Every sync mode other than SYNC_NONE adds the same two string fields to the
            // collection.
            if (mode != SyncMode.SYNC_NONE) {
                collection.addField(NativeBridge.a(3618), FieldType.STRING);
                collection.addField(NativeBridge.a(3619), FieldType.STRING);

            }

            if (mode == SyncMode.SYNC_DOWNSTREAM) {

                // The per-collection preference is written only when absent, so a value set
                // earlier is kept on reopen. The dirty state is then reset for downstream sync.
                if (null == RalsalorSettings.getInstance().getPrefString(NativeBridge.a(3621),NativeBridge.a(3620) + collection.getName())) {
                    RalsalorSettings.getInstance().putStringPref(NativeBridge.a(3621), NativeBridge.a(3620) + collection.getName(), NativeBridge.a(3622));
                }
                // clean dirty
                collection.resetDirty();
            }

            perf.stop();
            
            // When the user's boolean preference is false, the key is rewrapped through updateKey.
            // This applies only for a password that is not null and not equal to the fixed string;
            // updateKey sets the flag, so later opens skip it.
            if ( ! JsonStoreUtils.getBooleanPref(JsonStoreDatabase.getInstance().getUsername()) ) {
                if (password != null && !NativeBridge.a(3623).equals(password)) {
                    updateKey(username, password);
                }
            }
            
        }
    }

    /**
     * Closes the collection and removes it from the map by name; other entries are left in place.
     */
    void closeCollection(JsonStoreCollection collection) {
        collection.close();
        collections.remove(collection.getName());
    }
    
    
    
	/**
	 * Uses the same readiness and flag checks as commitTransaction. It ends the transaction
	 * without marking it successful, so its changes are not kept.
	 */
	public synchronized boolean rollbackTransaction()
			throws NotInTransactionException, StoreNotReadyException,
			TransactionException {
		DbSession session;	
		JsonStoreLogger.PerformanceTimer perf = 
				JsonStoreLogger.newTimer(this.username, NativeBridge.a(3626),
						JsonStoreLogger.ROLLBACK_TRANSACTION);
		try {
			try {
				// Verify that the database is opened
				session = JsonStoreDatabase.getInstance().openSession();
			} catch (Exception e) {
				throw new StoreNotReadyException();
			}
			if (!isInTransaction()) {
				throw new NotInTransactionException(NativeBridge.a(3627));
			}
			try {
				session.getDatabase().endTransaction();
				// The flag is cleared only after endTransaction returns. If ending throws, it
				// stays true.
				inTransaction = false;
			} catch (Throwable e) {
				throw new TransactionException(e);
			}
		}
		 finally {
			perf.stop();
		}

		return true;
	}
	
	
	 /**
	  * Only one transaction may be open, tracked by the static flag. The flag is set only after
	  * the database begins the transaction, so a failed begin leaves it false and raises
	  * TransactionException.
	  */
	 public synchronized void beginTransaction() throws TransactionStartedException, TransactionException, StoreNotReadyException
     {
         DbSession session;
         JsonStoreLogger.PerformanceTimer perf = 
        		 JsonStoreLogger.newTimer(this.username, NativeBridge.a(3628), 
        				 JsonStoreLogger.BEGIN_TRANSACTION);
         try {
        	 try {
        		 //Verify that the database is ready
        		 session = JsonStoreDatabase.getInstance().openSession();
        	 } catch (Exception e){
        		 throw new StoreNotReadyException();
        	 }
        		 if (isInTransaction()) {
		             throw new TransactionStartedException(NativeBridge.a(3629));
		         }
		         try {
		             session.getDatabase().beginTransaction();
		             inTransaction = true;
		         } catch (Throwable e) {
		             throw new TransactionException(e);
		         }
        	 
         }
         finally {
             perf.stop();
         }
     }	
}
