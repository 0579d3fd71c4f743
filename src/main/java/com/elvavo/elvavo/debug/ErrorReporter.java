/*
 * Collects the app's diagnostic logs and sends them off the device, either as an email attachment
 * or as an HTTP multipart upload. enableErrorReporter is the entry point: it installs this
 * singleton as the process-wide uncaught-exception handler, stores the context, and starts a
 * background logcat process that writes rotating files into the app-logs directory. Each send path
 * funnels through zipAllLogs, which merges every app-log file into one text entry and adds
 * spirit.log into a single zip archive. CollectLogTask runs zipping, optional pruning and sending
 * on a background thread. Upload progress and outcome reach the caller through the Callback
 * interface.
 */
package com.elvavo.elvavo.debug;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.google.common.base.Strings;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.filetransfer.CustomMultiPartEntity;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.main.ApplicationClass;
import com.elvavo.elvavo.utils.FileUtil;
import com.elvavo.elvavo.utils.PrefStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Acts as the default uncaught-exception handler once enabled, and also owns the log-collection
 * and sending paths.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler{
	
	/**
	 * Set only by enableErrorReporter; createInformationString and emailAppLogs dereference it, so
	 * enableErrorReporter must run before either is used.
	 */
	private static Context sApplicationContext;
	private boolean mErrorReporterIsInitialized = false;
	private File _appLogFilesDir;
	private File _zippedLogsFile;
	/**
	 * Captured before this object replaces the default handler, so that a crash still reaches the
	 * earlier handler after the logs are zipped.
	 */
	private static Thread.UncaughtExceptionHandler sPreviousHandler;
	/**
	 * Holds only the most recently started task; each zipAndEmailErrorLog or zipAndFTPErrorLog
	 * call replaces it.
	 */
	private CollectLogTask mCollectLogTask;
	
	private static ErrorReporter sInstance = null;
	/**
	 * Passed to logcat's -f option. The rotated copies land in the same directory, and zipAppLogs
	 * and clearOldLogs act on every file in that directory, not just this name.
	 */
	private String mAppLogFileBaseName = "elvavoAppLog";
	
	private ErrorReporter() {
	}
	
	/**
	 * Created on the first call and then returned unchanged on every later call.
	 */
	public static ErrorReporter getInstance() {
	    return sInstance != null ? sInstance : (sInstance = new ErrorReporter());
	}
	
	/**
	 * The path is cached only once FileUtil yields a directory; while it yields null the field
	 * stays null, and each call retries the lookup.
	 */
	public File getAppLogsDir() {
		if (_appLogFilesDir == null) {
			File logsDir = FileUtil.getDirectory(FileUtil.FileType.ErrorReport);
			if (logsDir != null) {
				_appLogFilesDir = new File(logsDir,"appLogs");
			}
			else {
				Log.e("ErrorReporter","!!!");
				_appLogFilesDir = null;
			}
		}
		return _appLogFilesDir;
	}
	
	/**
	 * Lazily resolves and caches the archive path the same way getAppLogsDir does; null means no
	 * archive can be written.
	 */
	public File getZippedLogsFile() {
		if (_zippedLogsFile == null) {
			File logsDir = FileUtil.getDirectory(FileUtil.FileType.ErrorReport);
			if (logsDir != null) {
				_zippedLogsFile = new File(logsDir,"elvavoLogs.zip");
			}
			else {
				Log.e("ErrorReporter","!!!");
				_zippedLogsFile = null;
			}
		}
		return _zippedLogsFile;
	}
	
	/**
	 * Free bytes equal available blocks times block size, for example 1000 blocks of 4096 bytes
	 * give 4,096,000. From API 18 the long getters are used.
	 */
	private long getAvailableInternalMemorySize() {
	    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
	    long blockSize ;
	    long availableBlocks;
	    if (Build.VERSION.SDK_INT >= 18) {
		    blockSize = stat.getBlockSizeLong();
		    availableBlocks = stat.getAvailableBlocksLong();
	    } else {
		    blockSize = stat.getBlockSize();
		    availableBlocks = stat.getAvailableBlocks();
	    }
	     return availableBlocks * blockSize;
	 }
	
	/**
	 * Total bytes equal the block count times the block size, using the same API-level switch as
	 * the available-size helper.
	 */
	private long getTotalInternalMemorySize() {
	    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

	    long blockSize ;
	    long totalBlocks;

	    if (Build.VERSION.SDK_INT >= 18) {
	    	blockSize = stat.getBlockSizeLong();
	    	totalBlocks = stat.getBlockCountLong();
	    } else {
		    blockSize = stat.getBlockSize();
		    totalBlocks = stat.getBlockCount();
	    }

	    return totalBlocks * blockSize;
	 }
	
	/**
	 * The handler is installed only once, but the auto-upload check and the logcat start run on
	 * every call.
	 */
	public void enableErrorReporter(Context context) {
		Log.d("ErrorReporter","enableErrorReporter");
		if(!mErrorReporterIsInitialized) {
			sApplicationContext = context;
			mErrorReporterIsInitialized = true;
			// Must be read before setDefaultUncaughtExceptionHandler, otherwise this object would
			// end up delegating to itself.
			sPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		
		if (DebugUtils.isAutoCallLogMode()) {
			// In auto call-log mode the logs are uploaded over HTTP with no callback, and files
			// older than the newest app log are deleted after zipping.
			zipAndFTPErrorLog(null,true);
		}
		startLogcatProcess();
	}
	
	/**
	 * Works in three steps: find the app's process user name, check whether a logcat owned by that
	 * user is already running, and start one only if none was found.
	 */
	private void startLogcatProcess() {
		File appLogFilesDir = getAppLogsDir();
		if (appLogFilesDir == null) {
			Log.d("ErrorReporter","can't start Logcat daemon. Log output path is null");
		}
		else {
			int myUid = android.os.Process.myUid();
			// Once a name has been stored in preferences, the ps scan below is skipped on later
			// starts.
			String myUserName =  PrefStore.getString("com.elvavo.elvavo.debug.ErorrReporter.app_user_name", null);
			if (Strings.isNullOrEmpty(myUserName)) {
				// we need to find the app's username
				String packageName = ApplicationClass.getInstance().getPackageName();
				Log.d("ErrorReporter","retrieving application username. ApplicationPackage = " + packageName);
				
				Log.d("ErrorReporter","retrieving application username");
				ApplicationClass.getInstance();
				// Runs ps with no arguments, listing processes so that the line for this app's
				// package can be found.
				final ProcessBuilder processBuilder = new ProcessBuilder("ps");
					
				final Process process;
				try {
					process = processBuilder.start();
				}
				catch (IOException e) {
					return;
				}
				InputStream is = process.getInputStream();
				
				
				String line = null;
				BufferedReader bf = new BufferedReader(new InputStreamReader(is));
				try {
					while (true) {
						line = bf.readLine();
						if (line != null) {
						    Log.d("ErrorReporter","" + line);
						    // A matching line ends with the package name, and its first column is
						    // taken as the user name. For example, a line starting "u0_a12  345"
						    // yields the text up to the space, "u0_a12". The search for that space
						    // begins at index 1.
						    if (line.endsWith(packageName)) {
						    	// found!
						    	int end = line.indexOf(' ', 1);
						    	myUserName = line.substring(0,end);
						    	Log.d("ErrorReporter","Application username = " + myUserName + " ?" + "\nApplication uid = " + myUid);
						    }
						    continue;
						}
					    
					    // readLine returns null at end of output. While ps is still running,
					    // exitValue throws IllegalThreadStateException and the loop polls again;
					    // only after exit is the name stored and the loop left.
					    try {
					    	process.exitValue();
					    }
					    catch(IllegalThreadStateException e) {
					    	continue;
					    }
					    //process finished;
					    PrefStore.putString("com.elvavo.elvavo.debug.ErorrReporter.app_user_name",myUserName);
					    break;
					}

				} catch (IOException e) {
					Log.e("ErrorReporter","oops",e);
				}
				finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
			Log.d("ErrorReporter","Application username = " + myUserName + " ?" + "\nApplication uid = " + myUid);
			
			// first check if the logcat daemon is already running
			boolean processFound = false;
			// Lists only processes named logcat, so that a matching user column shows a daemon
			// this app already started.
			final ProcessBuilder processBuilderLogcat = new ProcessBuilder("ps", "logcat");
			
			final Process processLogcat;
			try {
				processLogcat = processBuilderLogcat.start();
			} catch (IOException e) {
				Log.e("ErrorReporter",e);
				return;
			}
			InputStream is = processLogcat.getInputStream();
			
			
			String line = null;
			BufferedReader bf = new BufferedReader(new InputStreamReader(is));
			try {
				while (true) {
					line = bf.readLine();
					if (line != null) {
						Log.d("ErrorReporter",line);
						// A line counts only if it contains the user name. When no name was found,
						// nothing matches and a new logcat is always started.
						if (myUserName == null || !line.contains(myUserName)) {
							continue;
						}
						processFound = true;
					}
					else {
					   // End of output is handled as in the first scan: keep polling until ps has
					   // exited, then fall through to the break.
					   try {
						   Log.d("ErrorReporter", "Exit Value: " + processLogcat.exitValue());
					   }
					   catch(IllegalThreadStateException e) {
						   continue;
					   }
					}
					// Reached either on the first matching line or once ps has exited after its
					// output ended.
					break;
				}
			} catch (IOException e) {
				Log.e("ErrorReporter","oops",e);
			}
			finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			//If the output path is not found. make directory
			if (!appLogFilesDir.exists() || !appLogFilesDir.isDirectory()) {
				appLogFilesDir.mkdirs();
			}
			
			String outputPath = new File(appLogFilesDir,mAppLogFileBaseName).getAbsolutePath();
			Log.d("ErrorReporter",("<startLogcatProcess> logcat output path "+ outputPath));
			if (processFound) {
				Log.d("ErrorReporter", "<startLogcatProcess> Logcat daemon process already running.");
			}
			else {
				Log.d("ErrorReporter", "<startLogcatProcess> starting new logcat process");
				// Writes threadtime-format output to the base file and rotates after 256 KB,
				// keeping up to 8 rotated files. The process is not waited on and keeps running in
				// the background.
				final ProcessBuilder pb = new ProcessBuilder("logcat", "-f", outputPath, "-r", "256", "-n", "8", "-v", "threadtime");
				pb.redirectErrorStream(true);
				try {
					pb.start();
				}
				catch(IOException e) {
					Log.e("ErrorReporter",e);
				}
			}
		}
	}
	
	
	// We're called when we have an uncaught exception
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		// Zips synchronously on the crashing thread so the archive exists before the earlier
		// handler takes over.
		zipAllLogs();
		sPreviousHandler.uncaughtException(thread, exception);
	}
	
	/**
	 * The callback is stored, but in email mode onPostExecute never invokes it.
	 */
	public void zipAndEmailErrorLog(Callback cb, boolean deleteFiles) {
		mCollectLogTask = new CollectLogTask(true, cb, deleteFiles);
		mCollectLogTask.execute();
	}
	/**
	 * Upload mode: the callback receives progress through transferred and the final outcome
	 * through operationComplete or operationFailed.
	 */
	public void zipAndFTPErrorLog(Callback cb, boolean deleteFiles) {
		mCollectLogTask = new CollectLogTask(false, cb, deleteFiles);
		mCollectLogTask.execute();
	}
	
	/**
	 * mMode true means email and false means HTTP upload. mResetLogs controls pruning of the
	 * app-log directory after a successful zip.
	 */
	private class CollectLogTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<Callback> mCallbackRef;
        private boolean mMode;
        private boolean mResetLogs;
        
		public CollectLogTask(boolean mode, Callback cb, boolean resetLogs) {
			if(cb != null){
				// A weak reference keeps the task from holding the caller alive. A null callback
				// leaves the reference null.
				mCallbackRef = new WeakReference<ErrorReporter.Callback>(cb);
			}
			mMode = mode;
			mResetLogs = resetLogs;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Boolean doInBackground(Void...voids) {
			Log.d("ErrorReporter", "doInBackground ");
			// Zipping happens before clearOldLogs, so the files about to be deleted are already in
			// the archive.
			File zippedLogs = zipAllLogs();
			if (zippedLogs != null && zippedLogs.exists()) {
				if(mResetLogs) {
					clearOldLogs();
				}
				
				// Produces an eight-digit year-month-day stamp that is appended to the email
				// subject.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				if(mMode) {
					emailAppLogs(zippedLogs, sdf.format(new Date()));
				} else {
					// In upload mode the task result is exactly whether the server answered 200.
					return _httpPostAppLogs(zippedLogs, new ResolvedCallback(mCallbackRef));
				}
				
				// Email mode reports success once the send activity has been requested; whether
				// the mail is actually sent is not known here.
				return true;
			}
			else {
				Log.e("ErrorReporter", "CollectLogTask failed");
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			Log.d("ErrorReporter", ("onPostExecute " + result));
			// Only upload mode reports back. If the caller's callback has been collected, the
			// result is dropped.
			if(mCallbackRef != null) {
				Callback cb = mCallbackRef.get();
				if(!mMode && cb != null) {
					if (result) {
						cb.operationComplete();
					}
					else {
						cb.operationFailed();
					}
				}
			}
		}
	}
	
	/**
	 * transferred is called on the upload's worker thread with a byte count never above the file
	 * length.
	 */
	public interface Callback {
		public void operationComplete();
		public void operationFailed();
		public void transferred(long num);
	}
	
	// Use this class to hold weak and strong ref..
	private class ResolvedCallback {
		private WeakReference<Callback> cbRef;
		private Callback cb;
		
		public ResolvedCallback(WeakReference<Callback> cbRef) {
			this.cbRef = cbRef;
		}
		public ResolvedCallback(Callback cb) {
			this.cb = cb;
		}
		
		/**
		 * May return null when the weak referent was cleared or when a null callback was wrapped.
		 */
		public Callback getResolvedCallback() {
			if (cbRef != null) {
				return cbRef.get();
			}
			else {
				return cb;
			}
		}
	}
	
	/**
	 * Opening the stream truncates any earlier archive, so each call rebuilds it from scratch.
	 * Returns null when the path is unknown, the file can't be opened, or neither log source added
	 * anything.
	 */
	private File zipAllLogs() {
		File zippedLogsFile = getZippedLogsFile();
		if(zippedLogsFile == null){
			Log.d("ErrorReporter", "Cannot create the path");
			return null;
		}
		
		Log.d("ErrorReporter", "zipAllLogs. Output path " + zippedLogsFile.getPath());
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(zippedLogsFile);
		}
		catch (FileNotFoundException e) {
			Log.e("ErrorReporter",e);
			return null;
		}
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		
		boolean added = false;
		ZipOutputStream zos = new ZipOutputStream(bos);
		zos.setLevel(Deflater.BEST_COMPRESSION);
		
		// zip the app's logs
		added |= zipAppLogs(zos);
		// zip the spirit logs
		added |= zipSpiritLogs(zos);
		
		// OK! we can finish the file now
		try {
			zos.finish();
		} catch (IOException e) {
			Log.e("ErrorReporter",e);
		}
		finally {
			try {
				zos.close();
			}
			catch(IOException e) {
				Log.e("ErrorReporter",e);
			}
		}
		
		// Deleting the empty archive and returning null lets callers treat "no logs" the same as a
		// failure.
		if(!added) {
			// No logs were added, delete the file then
			FileUtil.deleteFile(zippedLogsFile);
			zippedLogsFile = null;
		}

		return zippedLogsFile;
	}
	
	/**
	 * Keeps only the most recently modified file in the app-log directory. For example, with files
	 * A (time 5), B (9) and C (7): A becomes the latest; B is newer, so A is deleted and B becomes
	 * the latest; C is older, so C is deleted. With zero or one file nothing is touched.
	 */
	private void clearOldLogs() {
		Log.d("ErrorReporter", "clearAllLogs");	
		File appLogFilesDir = getAppLogsDir();
		if (appLogFilesDir != null && appLogFilesDir.exists() && appLogFilesDir.isDirectory()) {
			File[] appLogFiles = appLogFilesDir.listFiles();
			File latestLogFile = null;
			if(appLogFiles != null && appLogFiles.length > 1) {
				for(File f : appLogFiles) {
					if(latestLogFile == null) {
						latestLogFile = f;
					} else {						
						if (f.lastModified() > latestLogFile.lastModified()) {
							Log.d("ErrorReporter", "Deleting"+f.getAbsolutePath());
							FileUtil.deleteFile(latestLogFile);
							latestLogFile = f;
						} else {
							Log.d("ErrorReporter", "Deleting"+f.getAbsolutePath());
							FileUtil.deleteFile(f);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies one file into a single entry named after the file, in 4096-byte chunks. A missing
	 * file is logged and skipped, while write errors propagate to the caller after the input is
	 * closed.
	 */
	private void zipEntry(File appLogFile, ZipOutputStream zos) throws IOException {
		BufferedInputStream bis;
		try {
			bis = new BufferedInputStream(new FileInputStream(appLogFile));
		}
		catch(FileNotFoundException e) {
			// can't find the Log file for some reason.
			Log.d("ErrorReporter","Failed to zip Entry " + appLogFile.getAbsolutePath(),e);
			return;
		}
		
		try {
			ZipEntry zentry = new ZipEntry(appLogFile.getName());
			zentry.setTime(System.currentTimeMillis());
			zos.putNextEntry(zentry);
			int bufSize = 4096;
			byte[] buffer = new byte[bufSize];
			int cnt = 0;
			while ((cnt = bis.read(buffer, 0, bufSize)) != -1) {
				zos.write(buffer, 0, cnt);
			}
			zos.closeEntry();
		}
		finally {
			if (bis!=null) {
				bis.close();
			}
		}
	}

	/**
	 * Merges every app-log file, oldest first, into one temporary text file with a header before
	 * each, zips that file as one entry, then deletes it.
	 */
	private boolean zipAppLogs(ZipOutputStream zos) {
		Log.d("ErrorReporter", ("zipAppLogs"));
		boolean added = false;
		File mAppLogFilesDir = getAppLogsDir();
		if (mAppLogFilesDir != null && mAppLogFilesDir.exists() && mAppLogFilesDir.isDirectory()) {
			File[] appLogFiles = mAppLogFilesDir.listFiles();
			Comparator<? super File> cmp = new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					// Orders files by ascending modification time, so the oldest rotated logcat
					// file comes first in the merged text.
					return lhs.lastModified() == rhs.lastModified() ? 0 : lhs.lastModified() < rhs.lastModified() ? -1 : 1;
				}
				
			};
			Arrays.sort(appLogFiles, cmp);
			Log.d("ErrorReporter", "merging logfiles");
			File tempOutputFile = null;
			// With an empty directory the temp file is never created, so nothing is zipped and
			// false is returned.
			if(appLogFiles != null && appLogFiles.length > 0) {
				File cacheDirectory = FileUtil.getDirectory(FileUtil.FileType.Cache);
				try {
					tempOutputFile = File.createTempFile("compiledLogs", ".txt", cacheDirectory);
				} catch (IOException e) {
					Log.e("ErrorReporter", "failed to create temporary file!!! ", e);
					return false;
				}
				
				BufferedWriter bufferedWriter;
				try {
					bufferedWriter = new BufferedWriter (new FileWriter(tempOutputFile));
				} catch (IOException e) {
					Log.e("ErrorReporter", "failed to write output!!! ", e);
					// The temp file was already created, so it is removed before giving up.
					tempOutputFile.delete();
					return false;
				}
			
				for(File f : appLogFiles) {
					BufferedReader bufferedReader = null;
					Log.d("ErrorReporter", "adding " + f.getAbsolutePath());
					try {
						bufferedReader = new BufferedReader (new FileReader(f));
						// Each file's content is preceded by its path and the package name, so the
						// merged text shows where each section came from.
						bufferedWriter.write("-- From -- "  + f.getAbsolutePath() +"\n");
						String packageName = ApplicationClass.getInstance().getPackageName();
						bufferedWriter.write("-- ApplicationPackage -- " + packageName + "\n");
						String read;
						while ((read = bufferedReader.readLine()) != null) {
						    bufferedWriter.write(read + "\n");
						}
					} catch (IOException e) {
						Log.e("ErrorReporter", e);
					} finally {
						try {
							if(bufferedReader != null )
								bufferedReader.close();
						} catch (IOException e) {
							Log.e("ErrorReporter", e);
						}
					}
				}
				
				try {
					bufferedWriter.flush();
					bufferedWriter.close();
				} catch (IOException e) {
					Log.e("ErrorReporter", e);
				}
			}
			Log.d("ErrorReporter", "done merging");
			// nothing was merged when the log directory is empty
			if (tempOutputFile != null) {
				try {
					zipEntry(tempOutputFile, zos);
				} catch (IOException e) {
					Log.e("ErrorReporter",e);
				} finally {
					tempOutputFile.delete();
				}
				// Set even if zipEntry threw, because the zip stream may already hold a partial
				// entry.
				added = true;
			}
		} else {
			Log.d("ErrorReporter", "No AppLogs to add to zipStream");
		}
		return added;
	}
	
	private boolean zipSpiritLogs(ZipOutputStream zos) {
		Log.d("ErrorReporter", ("zipSpiritLogs"));
		boolean added = false;
		// A single fixed file at the error-report root. It is added as its own entry, unlike the
		// app logs, which are merged.
		File spiritLogFile = FileUtil.getFile(FileUtil.FileType.ErrorReportAtRoot, "spirit.log");
		if (spiritLogFile.isFile()) {
			try {
				Log.d("ErrorReporter", "adding " + spiritLogFile.getAbsolutePath());
				zipEntry(spiritLogFile,zos);
			} catch (IOException e) {
				Log.e("ErrorReporter",e);
			}
			// Marked as added even when zipEntry failed, for the same reason as in zipAppLogs.
			added = true;
		}
		else {
			Log.d("ErrorReporter", "No spirit logs to add to zipStream");
		}
		return added;
	}
	
	/**
	 * Builds the email body from phone, package and build details followed by memory figures in
	 * KB, where bytes are divided by 1024 (2,097,152 bytes becomes 2048KB). Returns null if the
	 * package info lookup fails.
	 */
	private String createInformationString()
	{
		TelephonyManager telephonyMgr = (TelephonyManager) sApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		String strMyPhoneNumber = telephonyMgr.getLine1Number();

		if (strMyPhoneNumber != null) strMyPhoneNumber = strMyPhoneNumber.replace("+82","0");

		String ReturnVal = null;
		PackageManager pm = sApplicationContext.getPackageManager();
		PackageInfo packageInfo = null;
		try
		{
			packageInfo = pm.getPackageInfo(sApplicationContext.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return ReturnVal;
		}
		String phoneNum = "Phone Number : " + strMyPhoneNumber;
		String appVer =	"Version : " + packageInfo.versionName;
		String pkgName = "Package : " + packageInfo.packageName;
		String filePathS =	"FilePath : " + sApplicationContext.getFilesDir().getAbsolutePath();
		String phoneModelS = "Phone Model" + android.os.Build.MODEL;
		String androidverS = "Android Version : " + android.os.Build.VERSION.RELEASE;
		String boardS =	"Board : " + android.os.Build.BOARD;
		String brandS =	"Brand : " + android.os.Build.BRAND;
		String deviceS = "Device : " + android.os.Build.DEVICE;
		String DisplayS	= "Display : " + android.os.Build.DISPLAY;
		String fingerprintS	= "Finger Print : " + android.os.Build.FINGERPRINT;
		String hostS = "Host : " + android.os.Build.HOST;
		String idS = "ID : " + android.os.Build.ID;
		String modelS =	"Model : " + android.os.Build.MODEL;
		String productS	= "Product : " + android.os.Build.PRODUCT;
		String tagsS = "Tags : " + android.os.Build.TAGS;
		String timeS = "Time : " + android.os.Build.TIME;
		String typeS = "Type : " + android.os.Build.TYPE;
		String userS = "User : " + android.os.Build.USER;

		ReturnVal = phoneNum + "\n" + appVer + "\n" + pkgName + "\n" +
					filePathS	+ "\n" + phoneModelS + "\n" +
					androidverS	+ "\n" + boardS	+ "\n" +
					brandS + "\n" + deviceS + "\n" +
					DisplayS + "\n" + fingerprintS + "\n" +
					hostS + "\n" + idS + "\n" +
					modelS + "\n" + productS + "\n" +
					tagsS + "\n" + timeS + "\n" +
					typeS + "\n" + userS;
		
		// Native-heap figures come from android.os.Debug and describe the whole process's native
		// allocations.
		ReturnVal +=
				"\n=======================================================================\n" +
				"Native heap size : " + (Debug.getNativeHeapSize() / 1024) + "KB\n"
				+ "Allocated memory in the Native heap : " + (Debug.getNativeHeapAllocatedSize() / 1024) + "KB\n"
				+ "Free memory in the Native heap : " + (Debug.getNativeHeapFreeSize() / 1024) +"KB\n" +
				"=======================================================================\n";
		
		ReturnVal += "Total Internal memory : " + (getTotalInternalMemorySize() / 1024) + "KB\n" +
				"Available Internal memory : " + (getAvailableInternalMemorySize() / 1024) + "KB\n" +
				"=======================================================================\n";
		
		// Runtime figures describe the Java heap, which is separate from the native heap figures
		// above.
		ReturnVal += "Total amount of memory  : " + (Runtime.getRuntime().totalMemory() / 1024) + "KB\n"
				+ "Free amount of memory  : " + (Runtime.getRuntime().freeMemory() / 1024) + "KB\n"
				+ ("MAX amount of memory  : " + (Runtime.getRuntime().maxMemory()/1024) + "KB\n")+
				 "=======================================================================\n";
		
		return ReturnVal;
	}
	
	
	/**
	 * Fires an ACTION_SEND chooser with a fixed recipient, the device information text and a dated
	 * subject. FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
	 * non-activity context.
	 */
	public void emailAppLogs(File file, String saveClock) 
	{	
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String subject = "[Elvavo] Send error Report " + saveClock;
	
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreports@support.example"});
		sendIntent.putExtra(Intent.EXTRA_TEXT, createInformationString());
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.setType("message/rfc822");
	
		if (file != null) {
			Log.d("ErrorReporter", "send file: "+ file);

			// The archive is attached as a file Uri, so the receiving mail app must be able to
			// read that path.
			Uri fileUri = Uri.fromFile(file);
			sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		}
	
		sApplicationContext.startActivity(sendIntent);
	}
	
	/**
	 * Uploads an existing archive on its own AsyncTask. The boolean result is discarded, and the
	 * callback is held strongly for the duration of the upload.
	 */
	public void httpPostAppLogs(final File zippedLogs, final Callback cb) {
    	new AsyncTask<Void, Void, Void>() {
			@Override
    		protected Void doInBackground(Void... params) {
    			_httpPostAppLogs(zippedLogs,cb);
				return null;
    		}
    	}.execute();
	}
	
	/**
	 * Wraps a strongly held callback.
	 */
	private void _httpPostAppLogs(File zippedLogs, Callback cb) {
		_httpPostAppLogs(zippedLogs, new ResolvedCallback(cb));
	}
	/**
	 * Wraps a weakly held callback.
	 */
	private void _httpPostAppLogs(File zippedLogs, WeakReference<Callback> cbRef) {
		_httpPostAppLogs(zippedLogs, new ResolvedCallback(cbRef));
	}
	
	// This is called within a worker thread!!
	private boolean _httpPostAppLogs(File zippedLogs, final ResolvedCallback resolvedCallback ) {
		Log.d("ErrorReporter", ("httpPostAppLogs " + zippedLogs));
		if (!zippedLogs.exists()) {
			Log.e("ErrorReporter","input file doesn't exist");
			return false;
		}
		
		HttpParams httpParams = new BasicHttpParams();
		// Only the connection timeout is set here, at 7000 ms.
		final int timeoutConnection = 7000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		final URI uri;
		try {
			// The upload address is the configured base URL plus a fixed path and the current
			// user. A malformed result aborts before any request is made.
			uri = new URI(ApplicationClass.getInstance().getString(R.string.remote_log_base_url) + "/remote_log/index.php/logs/upload/" + ElvavoDatabase.User.getCurrentUser());
		} catch (URISyntaxException e) {
			httpClient.getConnectionManager().shutdown();
			return false;
		}

		final HttpPost post = new HttpPost(uri); 
		
		final long fileSize = zippedLogs.length();
		Log.d("ErrorReporter", "upload url:" + uri);
		// Individual file upload
		CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
				@Override
				public void transferred(long numBytes) {
					Log.d("ErrorReporter", "<CustomMultiPartEntity> transferred bytes:" + numBytes + "/" + fileSize);
					// An interrupted worker thread aborts the post, which makes execute below fail
					// and the method return false.
					if (Thread.interrupted()) {
						Log.i("ErrorReporter", "FileUpload MFS is interrupted");
						post.abort();
					}
					else {
						long num = numBytes;
						// Progress is clamped to the file length, so a reported 10,500 against a
						// 10,000-byte file is passed on as 10,000.
						if (num > fileSize) {
							num = fileSize;
						}
						
						Callback cb = resolvedCallback.getResolvedCallback();
						if (cb != null) {
							cb.transferred(num);
						}
					}
				}
		});
				
		org.apache.http.entity.mime.content.FileBody fileBody = new org.apache.http.entity.mime.content.FileBody(zippedLogs,"application/zip");

		multipartContent.addPart("file", fileBody );

		post.setEntity(multipartContent);
		
		// send file and get result
		HttpResponse response = null;
		// Any exception leaves the response null, and the result code stays -1.
		try {
			response = httpClient.execute(post);
		} catch (Exception e) {
			Log.e("ErrorReporter","file upload exception in httpClient.execute:",e);
		}

		int resultCode = -1;
		if (response != null) {
			Log.d("ErrorReporter","FileUpload result code:" + resultCode + " line:" + response.getStatusLine() );
			resultCode = response.getStatusLine().getStatusCode();
			try {
				if (response.getEntity() != null) {
					// The response body is consumed before the connection manager is shut down.
					response.getEntity().consumeContent();
				}
			} catch (IOException e) {
				Log.e("ErrorReporter",e);
			}
		}
		else {
			Log.d("ErrorReporter","FileUpload result failed");
		}
		// Reached on every path past URI creation, so the client's connections are always released
		// before returning.
		httpClient.getConnectionManager().shutdown();
		
		return resultCode == HttpStatus.SC_OK;
	}
}
