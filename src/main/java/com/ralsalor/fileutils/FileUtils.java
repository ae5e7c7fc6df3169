package com.ralsalor.fileutils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.ralsalor.config.ClientLogger;
import com.ralsalor.config.RalsalorSettings;

import util.PropertyMap;

import static app.bridge2.NativeBridge.a;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils
{
  static private final ClientLogger log = ClientLogger.getInstance(FileUtils.class.getName());
	
  /**
   * Used to load all bundled resource files.
   */
  static private ResourceBundle bundle = null;
  

	/** Converts the byte array to HEX string */
	public final static String toHex(byte buf[])
	{
		StringBuilder sb = new StringBuilder(
		          buf.length * 2);
		    Formatter formatter = new Formatter(sb);
		    for (byte b : buf)
		        formatter.format(a(5964), b);
		    formatter.close();
		    return sb.toString();
	}

	public static void updateChecksum(InputStream input, Checksum checksum) {
        try {
            int bytesRead = 0;
            byte[] buffer = new byte[8192];
            while ((bytesRead = input.read(buffer)) != -1) {
                checksum.update(buffer, 0, bytesRead);
            }
        } catch (IOException ex) {
        	String errorMessage = a(5966);
            log.logErrorWithThrowable(errorMessage, ex);
            throw new RuntimeException(errorMessage);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.logDebugWithThrowable(a(5965), e);
                }
            }
        }
    }

    
    /**
	 * Clears the resource bundle cache so that the next call for getResourceBundle()
	 * re-reads all the resource files.
	 */
	public static void clearBundle()
	{
		bundle = null;
	}

    /*
     * Calculates the (CRC) checksum value for a directory as the checksum of 
     * all its files, leaving out the excluded files.
     * This routine sorts the files under the directory to keep the result consistent
     */
    public static long checksumDirectory(String directoryName) {
        // The file list is sorted so the same directory contents always give the same CRC,
        // whatever order the file system lists them in.
        List<File> files = FileUtils.listFiles(new File(directoryName));
        Collections.sort(files);
        
        Checksum crc = new CRC32();
        for (File file : files) {
            try {
                // A file that cannot be opened is logged and skipped, so the checksum then covers
                // only the readable files.
                updateChecksum(new FileInputStream(file), crc);
            } catch (IOException ex) {
                log.logErrorWithThrowable(a(5967) + file.getName() + a(5968) + ex.getMessage(), ex);
            }
        }
        return crc.getValue();
    }
	/**
	 * For a given input stream, reads and returns as string if it does not exceed maxTextBytes);
	 * Throws a runtime exception it exceeds the size.
	 */
    private static int maxTextBytes = (10*1024*1024);
    
    
	public static String readTextLimited(InputStream stream){
		final String METHOD_NAME = a(5969);
		final String TOO_LARGE_MESSAGE = a(5970);
		try {
			// available() is only an estimate and may be 0 for streams that are not yet buffered,
			// so this check is a shortcut; the byte count in the loop below is what actually
			// enforces the limit.
			int available = stream.available();
			if (available > maxTextBytes) {
					log.logWarn(TOO_LARGE_MESSAGE);
					stream.close();
					throw new RuntimeException(TOO_LARGE_MESSAGE);
			}
		} catch (IOException ioe){
			// just continue to read the stream
			log.logDebugWithThrowable(a(5971), ioe);
		}
		String encoding = a(5972);
		BufferedReader br = new BufferedReader(      
				new InputStreamReader(stream,Charset.forName(encoding)));		
		StringBuilder sb = new StringBuilder();
		String line;
		int byteCount = 0;
        try {
            while (((line = br.readLine()) != null)) {
                // The count is of encoded line bytes without line terminators, so input with many
                // short lines can use somewhat more than maxTextBytes before the check trips.
                byteCount += line.getBytes(encoding).length;
        		if (byteCount <= maxTextBytes) {
        			sb.append(line + a(5973));
        		}
        		else {
        			log.logWarn(TOO_LARGE_MESSAGE);
        			break;
        		}
        		
            }
            // Each line was followed by one appended separator character; the final one is dropped
            // so the result has no trailing separator. An empty stream gives "".
            if (sb.length() > 0) { // remove the last appended character
                sb.deleteCharAt(sb.length() - 1);
            }
        } catch (Throwable th) {
            // Any failure while reading, including a bad charset, is wrapped so callers see only
            // RuntimeException; the stream is still closed in finally.
            throw new RuntimeException(a(5974) + stream + a(5975), th);
        } finally{
        	try {
                stream.close();
            } catch (IOException e) {
                log.logDebugWithThrowable(METHOD_NAME + e.getMessage(), e);
            }
        }
        // in case it broke early :-)
		if (byteCount > maxTextBytes) {
			throw new RuntimeException(TOO_LARGE_MESSAGE);			
		}       
		return sb.toString();
	}
	
    public final static JSONObject parseJsonObject(String input) throws JSONException {
        JSONObject jsonObj;
        // Empty input returns null rather than throwing. Text outside the outermost braces is
        // discarded before parsing.
        if (input.isEmpty()) {
            log.logDebug(a(5976));
            jsonObj = null;
        } else if (hasJsonBraces(input)) {
        	String substring = input.substring(input.indexOf(a(5977)),
                            input.lastIndexOf(a(5978))+1);
        	jsonObj = new JSONObject(substring);
        } else {
        	String errorMessage = a(5979) + input;
            log.logDebug(errorMessage);
            throw new JSONException(errorMessage);
        }
                        
        return jsonObj;
    }
	/**
	 * Helper method to copy from an input stream and write to an output one.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int bytesRead = 0;
		while ((bytesRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);
		}
		out.flush();
	}

	/**
	 * Helper method to copy from an input stream and write to an output one, and then closes the input stream.
	 */
	public static void copyAndClose(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int bytesRead = 0;
		while ((bytesRead = in.read(buffer)) != -1) {
			out.write(buffer, 0, bytesRead);
		}
		out.flush();
		// The input is closed only after a successful copy; if read or write throws, it stays
		// open.
		in.close();
	}
	
	/**
	 * Helper method to delete a directory (or just one file) recursively
	 */
	public static boolean deleteRecursively(File file) {
		if (file.isDirectory()) {
			// listFiles() can return null for an unreadable directory, which throws here. Failures
			// to delete children are ignored, and only the result of deleting this file is
			// returned.
			for (File child : file.listFiles()) {
				deleteRecursively(child);
			}		
		}
		return file.delete();
	}
	
	/**
	 * Converts the properties string to a map and returns it as TreeMap  
	 */
	public static TreeMap<String, String> parseToMap(String properties) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		PropertyMap prop = PropertyMap.parse(properties.toString());
		for (String key : prop.names()) 
		{
			map.put(key, prop.get(key));
		}
		return map;
	}
	
	/**
	 * When check is true, null is returned if the bundle's resource file is missing, rather than
	 * letting ResourceBundle silently fall back to another locale; the caller can then try the
	 * next candidate.
	 */
	private static ResourceBundle loadBundle(String lang, String country, boolean check){

		final String BUNDLE_NAME = a(5980); //$NON-NLS-1$
		final String FILE_SUFFIX = a(5981); //$NON-NLS-1$
		final String FILE_PREFIX = a(5982); //$NON-NLS-1$
	  	
	  	if (lang == null) {
	  	    return ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
	  	}
	  	
	  	if (country == null) {
	  		if (check){
	  			if (a(5983).equals(lang)) {
	  				return ResourceBundle.getBundle(BUNDLE_NAME, new Locale(a(5984)));
	  			}
          		if (FileUtils.class.getResource(FILE_PREFIX + lang + FILE_SUFFIX) == null)
          		{
          			return null;
          		}
	  		}
          	// There is already a file for this language so it is satisfied
	  		return ResourceBundle.getBundle(BUNDLE_NAME, new Locale(lang));
	  	}
	  	
	  	if (check){
	  		String checkName = FILE_PREFIX + lang + a(5985) + country + FILE_SUFFIX;
	  		if (FileUtils.class.getResource(checkName) == null) {
	  			return null;
	  		}
	  	}
      	return ResourceBundle.getBundle(BUNDLE_NAME, new Locale(lang, country));
	}
	
	public static long getAvailableStorage() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Both values are widened to long before multiplying so that large volumes do not overflow
		// int.
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		return bytesAvailable;
	}
	
	/**
	 * The first non-null result is cached in bundle until clearBundle() is called. Lookup order:
	 * the exact default locale, then its language alone, then each supported locale in listed
	 * order, then a fixed fallback, and finally the platform lookup for the default locale.
	 */
	public synchronized static ResourceBundle getResourceBundle() {
		if (bundle != null) {
			return bundle;
		}
		// first see if the locales for this application includes the default locale
		String supported = RalsalorSettings.getInstance().getSecret();
		if (supported != null && supported.length()>0) {
			try {
		  	  Locale defLocale = Locale.getDefault();
		  	  String lang = defLocale.getLanguage();
		  	  String country = defLocale.getCountry();
		  	  if (lang.isEmpty())
		  	  {
		  		  return bundle = ResourceBundle.getBundle(a(5986), Locale.getDefault());
		  	  }
		  	  
		  	  String defaultLocale = lang + (country.isEmpty() ? a(5987) : (a(5988) + country));
	  		  // After the split, entries are trimmed so that lists with spaces after separators
	  		  // still match defaultLocale exactly.
	  		  String [] supportedLocale = supported.split(a(5989));
	  		  for (int i = 0; i < supportedLocale.length; ++i)
	  			  supportedLocale[i] = supportedLocale[i].trim();
	  		  for (String s : supportedLocale){
	  			  if (defaultLocale.equals(s)) {
	  				  bundle = loadBundle(lang, country, true);
		  			  if (bundle != null) {
		  				  return bundle;
		  			  }
	  			  }
	  		  }
	  		  
	  		  // next, see if the language of the default one is supported
	  		  if (!country.isEmpty()){
	  		  	  for (String s : supportedLocale){
	  			  	if (lang.equals(s)) {
	  				  	bundle = loadBundle(lang, null, true);
		  			  	if (bundle != null) {
		  				  	return bundle;
		  			  	}
	  			  	}
	  		  	}
	  		  }
	  		  
	  		  // next, just try to use one of the supported locales (by priority)
	  		  for (String s : supportedLocale){
	  			  String supportedLang = s;
	  			  String supportedCountry = null;
	  			  // Entries longer than two characters are split as a two-letter language, one
	  			  // separator character, then the country; for example "fr_CA" gives "fr" and
	  			  // "CA".
	  			  if (s.length() > 2) {
	  				  supportedLang = s.substring(0,2);
	  				  supportedCountry = s.substring(3);
	  			  }
	  			  bundle = loadBundle(supportedLang, supportedCountry, true);
  				  if (bundle != null) {
  					  return bundle;
  				  }
	  		  }
	  		  
	  		  // finally, try the fallback locale
			  bundle = loadBundle(a(5990), null, true);
			} catch (Exception e) { // failed, let the system search for the bundle
			}
		}
		if (bundle == null) {
      	    bundle = loadBundle(null, null, false);
		}
		return bundle;
	}
	
	/**
	 * @param context
	 * @return the files directory of the given context 
	 */
	public final static File getFilesDirectory(Context context)
	{
		// From API 23 on, the no-backup directory keeps these files out of automatic cloud backup.
		if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
			return context.getFilesDir();
		else 
			return context.getNoBackupFilesDir();
	}
	/**
	 * Get the String of the given resourceName resource
	 * @param resourceName
	 * @param context
	 * @return String of the resource
	 */
	public static String getStringResource(String resourceName, Context context)
	{
		return getFormattedString(resourceName, null, context);
	}
	
	public static String getFormattedString(String resourceName, String arg, Context context)
	{
		String res = null;
		try {			 
			Class<?> clazz = Class.forName(context.getPackageName() + a(5991));
			Field field = clazz.getDeclaredField(resourceName);
			Integer resourceId = (Integer) field.get(null);	
			if (arg == null) {
				res = context.getResources().getString(resourceId.intValue());
			}
			else {
				res = context.getResources().getString(resourceId.intValue(), arg);
			}
			
		} catch (Exception e) {
			log.logErrorWithThrowable(e.getMessage(), e);
			// Any lookup failure, such as an unknown field name, yields a fixed fallback string
			// instead of an exception.
			res = a(5992);
		}
		return res;		
	}
	
	/**
	 * @return SDK_INT
	 */
	public static int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
    // Returns a list of all files within the directory and its sub-directories, excluding files
    // listed in the properties file for the given application.
    public static List<File> listFiles(File directory) {
        return collectFiles(directory, new ArrayList<File>());
    }
    
    // Checks every file within the directory excluding files in properties file.
    // Add files to the list and returns the it.  
    private static List<File> collectFiles(File directory, List<File> files) {
        // get all the files from a directory
        try {
            // listFiles() returns null for a missing or unreadable directory; the resulting
            // exception is caught and the files gathered so far are returned.
            File[] fList = directory.listFiles();
            for (File file : fList) {
                if (file.isDirectory()) {
                    collectFiles(file, files);
                } else if (!isExcludedFile(file.getAbsolutePath(), RalsalorSettings.getInstance().getExcludedFiles())) {
                    files.add(file);
                } 
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
     }
    
    /**
     * Converts the hex string to bytes.
     * Each 2 hex digits are converted to one byte.
     * Vice verse from {@link #toHex(byte[])}
     * 
     * @param String
     * @return byte[]
     */
    public final static byte[] hexToBytes(String hexString)
    {
    	// An odd-length string throws StringIndexOutOfBoundsException on the last pair. Non-hex
    	// characters give -1 digits and produce wrong bytes rather than an error.
    	final int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                                 + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }
    
    /**
     * Checks if the input has json structure
     * 
     * @param String
     */
    public static boolean hasJsonBraces(String input) {
    	int openBrace = input.indexOf(a(5993));
        int closeBrace = input.lastIndexOf(a(5994));
        // The "+ 1" also accepts a close brace one position before the open brace.
        return openBrace != -1 && closeBrace != -1 && openBrace <= closeBrace + 1;
    }

    /**
     * Checks if the file is excluded, i.e. its name is in the given list.
     * @param fileName the file name. It may also contain the full path.
     * The Check is done against the name only (not the full path!)
     * @return true if the file name is in the given list, false if not 
     */
    public static boolean isExcludedFile(String fileName, String[] excludedFiles) {
        // Only the part after the last separator character is compared, so a file with a matching
        // name is excluded in any subdirectory. A null list excludes nothing.
        boolean excluded = false;
        if (excludedFiles != null) {
	        String file = fileName.substring(fileName.lastIndexOf(a(5995)) + 1, fileName.length());
	        for (String excludedFile : excludedFiles) {
	            if (excludedFile.equals(file)) {
	                excluded = true;
	                break;
	            }            
	        }
        }
        return excluded;
    }       
    
    /**
     * Returns true if the given string is null or its length is 0 (zero).
     */
    public static final boolean isNullOrEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

    
    private static HashSet<String> loadedLibraries = new HashSet<String>();
    
	/**
	 * Extracts the given native library from the application assets into the
	 * files directory and loads it, once per library name.
	 * 
	 * @param libraryName
	 */
	public static final synchronized void loadNativeLibrary(Context context, String libraryName)
	{
		// Each library name is extracted and loaded at most once per process; the method is
		// synchronized so concurrent callers do not extract the same file twice.
		if (!loadedLibraries.contains(libraryName)) {
			boolean useSystem = Boolean.parseBoolean(System.getProperty(a(5996), a(5997)));
			String os = System.getProperty(a(5998));
			log.logDebug(a(5999) + os);
			String platform, libPath;
			if (os != null && (os.toLowerCase().startsWith(a(6000)) || os.toLowerCase().startsWith(a(6001)))) {
				platform = a(6002);
				libPath = a(6003);
			}
			else {
				platform = a(6004);
				libPath = a(6005);
			}
			
			String libPathInResources = a(6006) + File.separator + platform + File.separator + libraryName;						
			File tmpPath = new File(getFilesDirectory(context), libPathInResources + a(6007));
			File libDir = new File(getFilesDirectory(context), a(6008) + File.separator + libPath);
			// Earlier extracted copies are deleted first so a stale library is never loaded.
			deleteRecursively(libDir);
			File libFile = new File(getFilesDirectory(context), libraryName);
			libFile.delete();
			log.logDebug(a(6009) + libPathInResources);
			try (InputStream libStream = context.getAssets().open(libPathInResources + a(6010))) {
				unzip(libStream, libFile.getParentFile());
			} catch (IOException e1) {
				e1.printStackTrace();
				log.logDebug(a(6011) + e1.getMessage());
			}
			
			log.logDebug(a(6012)  + libFile.getAbsolutePath());
			log.logDebug(a(6013) + useSystem);
			if (useSystem) 
			{
				log.logDebug(a(6014));
				System.loadLibrary(a(6015));
			}
			else 
			{
				
				log.logDebug(a(6016) + libFile.getAbsolutePath());
				System.load(libFile.getAbsolutePath());
			}
			// A name is recorded only after loading returns, so a library that failed to load is
			// retried on the next call.
			loadedLibraries.add(libraryName);
		}
	}
	public static byte[] readAllBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copyAndClose(inputStream, output);
		byte[] res = output.toByteArray();
		output.close();
		return res;
		
		
	}
	/**
	 * Each entry path is canonicalized and must equal the target directory or start with it plus a
	 * separator, so an entry whose name climbs out through ".." makes the whole call fail with
	 * IOException. Entries already written before that entry stay on disk.
	 */
	public static void unzip(InputStream inputStream, File targetDir) throws IOException{
		ZipInputStream zipInput;
		zipInput = new ZipInputStream(inputStream);
		OutputStream fileOutputStream;
        ZipEntry ze = null;
		String basePath = targetDir.getCanonicalPath();
		// The separator is appended so that a sibling such as "/data/files2" does not pass a
		// prefix check against "/data/files".
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		do{
			ze = zipInput.getNextEntry();
			if (ze == null){
				break;
			}
			String entryName = ze.getName();
			// One leading character is dropped from names that start with either of these
			// prefixes, so an entry path is taken as relative to the target directory.
			if(entryName.startsWith(a(6017)) || entryName.startsWith(a(6018)))
				entryName = entryName.substring(1); 
			File newFileToExtract = new File(targetDir.getPath() + File.separator + entryName);
			String targetPath = newFileToExtract.getCanonicalPath();
			if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
				throw new IOException("Zip entry is outside of the target directory: " + entryName);
			}
	        if(ze.isDirectory()){
	        	if(!newFileToExtract.exists())
	        		newFileToExtract.mkdirs();
	        }else{
	        	File parentFolder = newFileToExtract.getParentFile();
	        	if(!parentFolder.exists())
	        		parentFolder.mkdirs();
	        	// The stream is closed after each entry, also on an error, but the zip stream itself
	        	// is never closed here; the caller owns it.
	        	fileOutputStream = new BufferedOutputStream(new FileOutputStream(newFileToExtract));
	        	try {
	    			FileUtils.copyStream(zipInput, fileOutputStream);
	    			fileOutputStream.flush();
	        	} finally {
	    			fileOutputStream.close();
	        	}
	        }
	     }while (true);
	}

}
