/*
 * Finds the client settings files in three places: the install directory, the user profile
 * directory and the working directory, along with older SCM settings files in the same places. It
 * merges them, with later sources overriding earlier ones, into a pair of GlobalOptions and
 * ScmOptions beans. It also reads and writes single keys in the profile file, caching several of
 * them in static fields. It validates user-supplied settings and saves them, hashing password
 * values first. Every file path is fixed once, when the class loads. Each write first ensures the
 * profile directory exists and then runs inside withLockFile, which reads the file, changes it and
 * rewrites it whole.
 */
package com.welvitro.beans;

import com.google.common.collect.Sets;
import com.welvitro.collections.Pair;
import com.welvitro.scm.IScmSystem;
import com.welvitro.util.Hashing;
import com.welvitro.util.LoggingUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.FileLockInterruptionException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages configuration values loaded and saved by various applications.  This is accomplished by managing
 * the following config files:
 * 
 * <ol>
 * <li>%INSTALL%/.smartbear/com.welvitro.ccollab.client.txt</li>
 * <li>~/.smartbear/com.welvitro.ccollab.client.txt</li>
 * <li>%CWD%/.smartbear/com.welvitro.ccollab.client.txt</li>
 * </ol>
 * 
 * ( <code>%INSTALL%</code> is the directory given by the <code>install4j.appDir</code> system property; the profile
 * directory <code>~</code> can be overridden with the <code>smartbear.profile</code> system property; <code>%CWD%</code>
 * is the default working directory of the running process.)
 * 
 * Legacy <code>com.welvitro.scm.txt</code> files in the same locations are read as well.
 *
 * Values are aggregated with increasing precedence: legacy SCM files, then 1., then 2., then 3.
 * 
 * Property names are compared in lower case with '/' characters removed.
 * 
 * <p>
 * Values written by this class (client GUID, last review, last defect, login ticket id, product token, shutdown ports,
 * external diff commands and their arguments, and values set through {@link #saveConfig(String, String)}) are stored
 * in the profile file.
 * </p>
 */
public class ConfigUtils
{
    /**
     * Header text passed to Properties.store, so each rewrite of the profile file begins with it
     * as a '#' comment line.
     */
    private static final String SMART_BEAR_PREFERENCE_FILE = "Smart Bear Preference File";
    private static final String PREF_DIR_SMART_BEAR = ".smartbear";
    private static final String SECTION = "com.welvitro.ccollab.client";
    /**
     * The only settings file this class writes; the install and working-directory files, and all
     * the legacy SCM files, are only read.
     */
    private static final File PROFILE_CONFIG_FILE;
    /**
     * This separate file is the one that gets locked, because writers truncate and recreate the
     * profile file itself through a new FileOutputStream, while readers and writers all lock this
     * file instead.
     */
    private static final File LOCK_TEMP_FILE;
    public static final File PREFERENCE_DIRECTORY;
    public static final String SMARTBEAR_PROFILE = "smartbear.profile";

    static
    {
        // The profile system property overrides the user home directory as the parent of the
        // preference directory; it is read once, when the class loads.
        final String preferenceDirectoryName = System.getProperty(SMARTBEAR_PROFILE, SystemUtils.USER_HOME);
        try
        {
            // Taking the canonical form resolves relative parts. If it fails, the IOException
            // becomes a RuntimeException, class initialization fails and no method of this class
            // can then be used.
            PREFERENCE_DIRECTORY = new File(preferenceDirectoryName, PREF_DIR_SMART_BEAR).getCanonicalFile();
            PROFILE_CONFIG_FILE = new File(PREFERENCE_DIRECTORY, SECTION + ".txt");
            LOCK_TEMP_FILE = new File(PREFERENCE_DIRECTORY, "lock_temp.txt");

            // A missing profile file is allowed, because mkPrefsDir and the first write create it;
            // only a file that exists but cannot be both read and written stops the class from
            // loading.
            if (PROFILE_CONFIG_FILE.exists() && !(PROFILE_CONFIG_FILE.canRead() && PROFILE_CONFIG_FILE.canWrite()))
            {
                throw new IOException("This application needs read/write access to:\n"
                        + PROFILE_CONFIG_FILE.getCanonicalPath());
            }
        }
        catch (final IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolved once at class load from the default working directory, so later changes to that
     * directory are not seen.
     */
    private static final File USER_DIR_CONFIG_FILE = new File(new File(PathUtils.getDefaultWorkingDirectory(),
            PREF_DIR_SMART_BEAR), SECTION + ".txt");
    /**
     * Stays null when the install directory property is unset; loadProps returns empty Properties
     * for a null file, so the install layer then adds nothing.
     */
    private static File INSTALL_CONFIG_FILE;
    static
    {
        final String installDirectory = System.getProperty("install4j.appDir");
        if (installDirectory != null)
        {
            INSTALL_CONFIG_FILE = new File(new File(installDirectory, PREF_DIR_SMART_BEAR), SECTION + ".txt");
        }
        else
        {
            INSTALL_CONFIG_FILE = null;
        }
    }

    // These settings reside in SCM specific config files
    private static final String SCM_SECTION = "com.welvitro.scm";

    /**
     * Same directory as PREFERENCE_DIRECTORY but built from getCanonicalPath; this legacy file is
     * only read, through loadProps, without the lock.
     */
    private static final File SCM_PROFILE_CONFIG_FILE;
    static
    {
        final String profileDirectoryName = System.getProperty(SMARTBEAR_PROFILE, SystemUtils.USER_HOME);
        final File profileDirectory = new File(profileDirectoryName, PREF_DIR_SMART_BEAR);

        try
        {
            SCM_PROFILE_CONFIG_FILE = new File(profileDirectory.getCanonicalPath(), SCM_SECTION + ".txt");
        }
        catch (final IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static final File SCM_USER_DIR_CONFIG_FILE = new File(new File(PathUtils.getDefaultWorkingDirectory(),
            PREF_DIR_SMART_BEAR), SCM_SECTION + ".txt");
    private static File SCM_INSTALL_CONFIG_FILE;
    static
    {
        final String installDirectory = System.getProperty("install4j.appDir");
        if (installDirectory != null)
        {
            SCM_INSTALL_CONFIG_FILE = new File(new File(installDirectory, PREF_DIR_SMART_BEAR), SCM_SECTION + ".txt");
        }
        else
        {
            SCM_INSTALL_CONFIG_FILE = null;
        }
    }
    
    /**
     * Keys written and read with exact lookups by storeRaw and loadRaw; they are already lower
     * case with no '/', so the merging in loadConfigFiles leaves them unchanged.
     */
    private static final String CONFIG_CLIENT_GUID = "clientguid";
    private static final String CONFIG_LAST_REVIEW = "lastreview";
    private static final String CONFIG_LAST_DEFECT = "lastdefect";
    private static final String CONFIG_LOGIN_TICKET_ID = "loginticketid";
    private static final String CONFIG_GUI_SHUTDOWN_PORT = "guishutdownport";
    private static final String CONFIG_TRAY_NOTIFIER_SHUTDOWN_PORT = "traynotifiershutdownport";
    private static final String CONFIG_EXTERNAL_DIFF_SINGLE_FILE_COMMAND = "externaldiffsinglefilecommand";
    private static final String CONFIG_EXTERNAL_DIFF_SINGLE_FILE_COMMAND_ARGUMENTS = "externaldiffsinglefilecommandargs";
    private static final String CONFIG_EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND = "externaldiffmultiplefilescommand";
    private static final String CONFIG_EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND_ARGUMENTS = "externaldiffmultiplefilescommandargs";
    private static final String CONFIG_PRODUCT_TOKEN = "product";

    /**
     * Used only in loadConfig's debug logging, so that these keys, which the option beans do not
     * take, are not reported as unrecognized.
     */
    private static final Set<String> OTHER_KEYS = new HashSet<String>(Arrays.asList(new String[] { CONFIG_CLIENT_GUID,
            CONFIG_LAST_REVIEW, CONFIG_LAST_DEFECT, CONFIG_LOGIN_TICKET_ID, CONFIG_GUI_SHUTDOWN_PORT,
            CONFIG_TRAY_NOTIFIER_SHUTDOWN_PORT, CONFIG_EXTERNAL_DIFF_SINGLE_FILE_COMMAND,
            CONFIG_EXTERNAL_DIFF_SINGLE_FILE_COMMAND_ARGUMENTS, CONFIG_EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND,
            CONFIG_EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND_ARGUMENTS, CONFIG_PRODUCT_TOKEN }));

    /**
     * Caches filled on first use; null means not loaded yet. These fields are static and
     * unsynchronized, shared by every caller in the JVM.
     */
    private static String clientGuid = null;
    private static Integer lastReview;
    private static Integer lastDefect;
    /**
     * Compared in getLoginTicketId with the profile file's lastModified, so a change made by
     * another writer makes the ticket reload. It starts at 0 until the first save in this process.
     */
    private static long ticketLastSaveInstant; // When refreshing ticket field ticketLastSaveInstant showed last
                                               // modification instant.
    private static String loginTicketId;
    private static String productToken;

    private static final Log log = LogFactory.getLog(ConfigUtils.class);

    /**
     * Default argument template for a single-file diff: one argument per line, with ${...}
     * placeholders. It is returned whenever the profile file has no value for the matching key.
     */
    public static final String DIFFMERGE_EXTERNAL_DIFF_SINGLE_FILE_COMMAND_ARGUMENTS = 
        "--caption=\"Diff ${after.version.fileName} for Review #${review.id}: ${review.title}\"\n"
        + "--title1=\"${before.version.fileName} ${before.formattedScmVersion}\"\n"
        + "--title2=\"${after.version.fileName} ${after.formattedScmVersion}\"\n"
        + "\"${before.local.path}\"\n"
        + "\"${after.local.path}\"";

    /**
     * Same layout as the single-file template, but captions and titles use the formatted SCM
     * versions rather than file names.
     */
    public static final String DIFFMERGE_EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND_ARGUMENTS =
        "--caption=\"Diff ${after.formattedScmVersion} against ${before.formattedScmVersion} for Review #${review.id}: ${review.title}\"\n"
        +"--title1=\"${before.formattedScmVersion}\"\n"
        +"--title2=\"${after.formattedScmVersion}\"\n"
        +"\"${before.local.path}\"\n"
        +"\"${after.local.path}\"";

    /**
     * Called before each write, so the profile directory exists and is writable before
     * withLockFile opens the lock file inside it.
     */
    private static void mkPrefsDir() throws IOException
    {
        final File preferenceDirectory = PROFILE_CONFIG_FILE.getParentFile();
        if (!preferenceDirectory.exists())
        {
            FileUtils.forceMkdir(preferenceDirectory);
            // setReadable and setExecutable are called by reflection, so older JVMs that lack them
            // leave the directory with its default permissions.
            if (SystemUtils.isJavaVersionAtLeast(1.6f))
            {
                try
                {
                    final Method setReadableMethod = File.class.getMethod("setReadable", Boolean.TYPE, Boolean.TYPE);
                    final Method setExecutableMethod =
                            File.class.getMethod("setExecutable", Boolean.TYPE, Boolean.TYPE);

                    // Rights are first cleared for everyone, then granted to the owner alone, so
                    // the directory ends up readable and searchable only by its owner. In the
                    // reverse order the second call would remove the owner's rights too.
                    if (!(Boolean) setReadableMethod.invoke(preferenceDirectory, false, false))
                    {
                        log.debug("Could not set preference directory not readable for everyone");
                    }
                    if (!(Boolean) setReadableMethod.invoke(preferenceDirectory, true, true))
                    {
                        log.debug("Could not set preference directory readable for owner");
                    }
                    if (!(Boolean) setExecutableMethod.invoke(preferenceDirectory, false, false))
                    {
                        log.debug("Could not set preference directory not executable for everyone");
                    }
                    if (!(Boolean) setExecutableMethod.invoke(preferenceDirectory, true, true))
                    {
                        log.debug("Could not set preference directory executable for owner");
                    }
                }
                catch (final Exception e)
                {
                    // Failures here are only logged; the directory has already been created and
                    // stays usable.
                    log.debug("Error setting permissions on preference directory", e);
                    // no big deal in any case, so ignore
                }
            }
        }

        // Checked even when the directory already existed, so a read-only directory fails with
        // IOException before any lock file is opened.
        if (!preferenceDirectory.canWrite())
        {
            throw new IOException(preferenceDirectory + " is not writable");
        }
    }

    /**
     * Log the given file if needed.
     * 
     * @param file
     *            to log
     */
    private static void logConfigFile(final File file)
    {
        // All checks run only at debug level, so normal runs make no extra file-system calls here.
        if (log.isDebugEnabled())
        {
            log.debug("Loading preferences: " + file);
            if (file.exists())
            {
                log.debug("File " + file + " exists");
            }
            else
            {
                log.debug("File " + file + " does not exist");
            }
            log.debug("File " + file + " can " + (file.canRead() ? "" : "not ") + "be read");
        }
    }

    /**
     * The synchronized static method serializes threads in this JVM, because FileChannel.lock in a
     * second thread of the same JVM would throw OverlappingFileLockException. The file lock
     * serializes separate processes. Opening in "rw" mode creates the lock file if it is missing,
     * but the directory must already exist.
     */
    private static synchronized void withLockFile(final ConfigRun configRun) throws IOException
    {
        RandomAccessFile rfile = null;
        FileChannel channel = null;
        FileLock lock = null;
        try
        {

            rfile = new RandomAccessFile(LOCK_TEMP_FILE, "rw");
            channel = rfile.getChannel();

            // lock() blocks until no other process holds the lock.
            lock = channel.lock();

            // The callback runs only once the lock is held. An IOException it throws goes to the
            // IOException handler below and is rethrown to the caller.
            configRun.run();
        }
        catch (ClosedChannelException e)
        {
            // ClosedChannelException and FileLockInterruptionException are IOException subclasses
            // caught before the general handler, and are only logged; the two unchecked lock
            // exceptions are also only logged. In all four cases the callback is skipped and the
            // caller goes on as if it had succeeded.
            log.warn("ClosedChannelException happens in loadProfileConfigProps, ", e);
        }
        catch (FileLockInterruptionException e)
        {
            log.warn("FileLockInterruptionException happens in loadProfileConfigProps, ", e);
        }
        catch (OverlappingFileLockException e)
        {
            log.warn("OverlappingFileLockException happens in loadProfileConfigProps, ", e);
        }
        catch (NonWritableChannelException e)
        {
            log.warn("NonWritableChannelException happens in loadProfileConfigProps, ", e);
        }
        catch (IOException e)
        {
            log.warn("IOException happens in loadProfileConfigProps, ", e);
            throw e;
        }

        finally
        {
            // The lock is released while its channel is still open, before the file is closed.
            if (lock != null && lock.isValid())
            {
                lock.release();
            }
            if (rfile != null)
            {
                // Closing the RandomAccessFile also closes its channel, so the channel.close call
                // after it has no further effect.
                rfile.close();
            }
            if (channel != null)
            {
                channel.close();
            }
        }

    }

    /**
     * Load the profile config file and return the values as a mapping file.
     * 
     * @return
     * @throws IOException
     */
    private static Properties loadProfileConfigProps() throws IOException
    {
        // The result stays empty when the file is missing, unreadable or fails to parse.
        final Properties props = new Properties();

        if (PROFILE_CONFIG_FILE == null)
        {
            return props;
        }

        logConfigFile(PROFILE_CONFIG_FILE);

        // canRead is false for a missing file, so no lock is taken before the profile file exists.
        if (PROFILE_CONFIG_FILE.canRead())
        {
            withLockFile(new ConfigRun()
            {
                public void run()
                {
                    // An IOException while reading is logged and swallowed here, so the caller
                    // gets whatever props holds, possibly nothing, instead of an error.
                    FileInputStream input = null;
                    try
                    {
                        input = new FileInputStream(PROFILE_CONFIG_FILE);
                        props.load(input);
                    }
                    catch (IOException e)
                    {
                        log.warn("IOException happens in loadProfileConfigProps, ", e);
                    }
                    finally
                    {
                        IOUtils.closeQuietly(input);
                    }

                }
            });
        }

        return props;
    }

    /**
     * Takes no lock. A null or unreadable file gives empty Properties, but an IOException from
     * load goes to the caller. It is used for the read-only files and, inside an already held
     * lock, for the profile file.
     */
    private static Properties loadProps(final File file) throws IOException
    {
        final Properties props = new Properties();
        if (file == null)
        {
            return props;
        }
        logConfigFile(file);
        if (file.canRead())
        {
            FileInputStream input = null;
            try
            {
                input = new FileInputStream(file);
                props.load(input);
            }
            finally
            {
                IOUtils.closeQuietly(input);
            }
        }

        return props;
    }

    /**
     * Looks up the key exactly as given, with no normalization, rereading the whole profile file
     * under the lock on each call. Any failure returns null, so callers treat a read error like a
     * missing key.
     */
    private static String loadRaw(final String key)
    {
        try
        {
            final String value = loadProfileConfigProps().getProperty(key);
            // the login ticket is a credential, so its value is not logged
            log.debug("Loaded '" + key + "' = '" + (CONFIG_LOGIN_TICKET_ID.equals(key) ? "(not logged)" : value)
                    + "' from config file");
            return value;
        }
        catch (final Exception e)
        {
            log.warn("Error loading '" + key + "' from config file '" + PROFILE_CONFIG_FILE + "'", e);
            return null;
        }
    }

    /**
     * Store the Properties object to profile config file.
     * 
     * @param props
     *            !!Note that props should be the whole set of the properties, it should contains all the properties, if
     *            anyone need to modify the file
     *            if the argument is a temporary properties object which only contains some modified properties, it will
     *            cause data lost, then only the properties in argument will be saved into the file, other properties
     *            will loss from the file.
     * @throws IOException
     */
    private static void storeRaw(final Properties props) throws IOException
    {
        // Takes no lock of its own and must be called inside withLockFile. The FileOutputStream
        // truncates the file before writing, which is why readers take the same lock.
        FileOutputStream output = null;
        try
        {
            output = new FileOutputStream(PROFILE_CONFIG_FILE);
            props.store(output, SMART_BEAR_PREFERENCE_FILE);
        }
        finally
        {
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Save key/value to profile config file, and keep other configuration of the file.
     * The value is stored as given, without encoding.
     * 
     * @param key
     *            key name in smartbear preference file
     * @param value
     */
    private static void storeRaw(final String key, final String value)
    {
        // A read-modify-write that keeps every other key in the file. IOExceptions, from
        // mkPrefsDir, the lock or inside the callback, are only logged, so callers cannot tell
        // whether the value was saved.
        try
        {
            mkPrefsDir();
            withLockFile(new ConfigRun()
            {
                public void run()
                {
                    FileOutputStream output = null;
                    try
                    {

                        // Uses the unlocked loadProps because the lock is already held; calling
                        // loadProfileConfigProps here would lock again in the same JVM, which ends
                        // in OverlappingFileLockException.
                        final Properties props = loadProps(PROFILE_CONFIG_FILE);
                        props.setProperty(key, value);
                        output = new FileOutputStream(PROFILE_CONFIG_FILE);
                        props.store(output, SMART_BEAR_PREFERENCE_FILE);
                    }
                    catch (IOException e)
                    {
                        log.warn("IOException happens in store key/value, ", e);
                    }
                    finally
                    {
                        IOUtils.closeQuietly(output);
                    }

                }
            });

        }
        catch (final IOException e)
        {
            log.warn("Could not save '" + key + "': " + e.getMessage(), e);
        }
    }
    
    /**
     * Generates the global options and SCM options beans from config files.
     * 
     * @return a pair of global and SCM options, in that order.
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static Pair<IGlobalOptions, IScmOptions> loadConfigFiles() throws FileNotFoundException, IOException
    {
        // Reads six files with no lock except the profile file, then merges them into one map
        // whose keys are normalized.
        log.debug("loading config files");
        
        // load prop files
        final Properties globalProps = loadProps(INSTALL_CONFIG_FILE);
        if (log.isDebugEnabled())
        {
            log.debug("Install preferences:");
            LoggingUtils.logProperties(log, globalProps);
        }
        
        final Properties userDirProps = loadProps(USER_DIR_CONFIG_FILE);
        if (log.isDebugEnabled())
        {
            log.debug("User dir preferences:");
            LoggingUtils.logProperties(log, userDirProps);
        }
        
        final Properties profileProps = loadProfileConfigProps();
        if (log.isDebugEnabled())
        {
            log.debug("Profile preferences:");
            LoggingUtils.logProperties(log, profileProps);
        }
        
        // drop the legacy GUID entry
        profileProps.remove("client/guid");
        
        // also load old SCM config files
        final Properties scmGlobalProps = loadProps(SCM_INSTALL_CONFIG_FILE);
        if (log.isDebugEnabled())
        {
            log.debug("Legacy SCM install preferences:");
            LoggingUtils.logProperties(log, scmGlobalProps);
        }

        final Properties scmUserDirProps = loadProps(SCM_USER_DIR_CONFIG_FILE);
        if (log.isDebugEnabled())
        {
            log.debug("Legacy SCM User Dir preferences:");
            LoggingUtils.logProperties(log, scmUserDirProps);
        }

        final Properties scmProfileProps = loadProps(SCM_PROFILE_CONFIG_FILE);
        if (log.isDebugEnabled())
        {
            log.debug("Legacy SCM Profile preferences:");
            LoggingUtils.logProperties(log, scmProfileProps);
        }

        
        // aggregate input props from the legacy SCM config files
        final Properties scmProps = new Properties();
        // Among the legacy files, the working-directory file overrides the profile file, which
        // overrides the install file, because each putAll overwrites keys already present.
        scmProps.putAll(scmGlobalProps);
        scmProps.putAll(scmProfileProps);
        scmProps.putAll(scmUserDirProps);

        final Properties unnormalizedProps = new Properties();
        // some older scm props had a "config/" prefix, so remove that for backwards compatability.
        for (final Map.Entry<Object, Object> entry : scmProps.entrySet())
        {
            // Only a leading "config/" is removed: "config/port" becomes "port", and other keys
            // pass through unchanged.
            unnormalizedProps.put(StringUtils.removeStart((String) entry.getKey(), "config/"), entry.getValue());
        }
        
        // merge various global property files, in order of increasing precedence
        final Map<String, String> aggregatedProps = new HashMap<String, String>();
        // Later putAll calls win. Example: if legacy, install, profile and working-directory files
        // set x to 0, 1, 2 and 3, the merged value is 3.
        aggregatedProps.putAll(normalize(unnormalizedProps));
        aggregatedProps.putAll(normalize(globalProps));
        aggregatedProps.putAll(normalize(profileProps));
        aggregatedProps.putAll(normalize(userDirProps));

        if (log.isDebugEnabled())
        {
            log.debug("Aggregated preferences");
            LoggingUtils.logMap(log, aggregatedProps);
        }

        return loadConfig(aggregatedProps);
    }

    /**
     * Use the given map of normalized keys and values to instantiate a GlobalOptions and a ScmOptions bean.
     * 
     * @param normalizedProps
     * @return
     */
    private static Pair<IGlobalOptions, IScmOptions> loadConfig(final Map<String, String> normalizedProps)
    {
        // GlobalOptions takes its keys first and ScmOptions gets the map that call returns; what
        // is left after both is only reported, at debug level.
        final GlobalOptions globalOptions = new GlobalOptions();
        final ScmOptions scmOptions = new ScmOptions();

        // load relevant properties into objects, cascading from all property files
        Map<String, String> unusedProps = normalizedProps;
        unusedProps = ValidateBeanUtils.loadFromMapBestEffort(unusedProps, globalOptions);
        unusedProps = ValidateBeanUtils.loadFromMapBestEffort(unusedProps, scmOptions);

        if (log.isDebugEnabled())
        {
            // remove other "known" settings that ValidateBean didn't consume.
            for (final String otherKey : OTHER_KEYS)
            {
                // Removes keys from the map returned by the last load call; this happens only when
                // debug logging is on.
                unusedProps.remove(otherKey);
            }
            if (!unusedProps.isEmpty())
            {
                log.debug("Unrecognized entries in config files:");
                LoggingUtils.logMap(log, unusedProps);
            }
        }
        
        return new Pair<IGlobalOptions, IScmOptions>(globalOptions, scmOptions);
    }

    /**
     * Loads global and SCM options setting from the given config file.
     * Does not cascade settings from other locations.  For a consolidated settings bean, use
     * {@link #loadConfigFiles()} instead.
     * 
     * @param file
     * @return
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static Pair<IGlobalOptions, IScmOptions> loadConfigFile(final File file) throws FileNotFoundException,
        IOException
    {
        // Reads one file on its own, with no legacy layer, no lock and no merging; a null or
        // unreadable file yields beans built from an empty map.
        final Properties props = loadProps(file);
        final Map<String, String> normalizedProps = normalize(props);

        return loadConfig(normalizedProps);
    }
    
    /**
     * Remove '/' and '-' characters from the given key and return it in lower case, the form saveConfig writes.
     * 
     * @param key
     * @return
     */
    private static String normalize(final String key)
    {
        // Example: "Client/GUID" becomes "clientguid". Keys differing only in case, '/' or '-' collapse
        // to one entry, and with HashMap the surviving value is not defined by file order.
        return ValidateBeanUtils.normalize(StringUtils.remove(key, "/"));
    }

    /**
     * Return a new map that has all the keys normalized the same.
     * 
     * @param props
     * @return
     */
    private static Map<String, String> normalize(final Properties props)
    {
        // Keys are cast to String, as Properties loaded from a file hold. Two source keys that
        // normalize alike leave a single entry.
        final Map<String, String> normalizedProps = new HashMap<String, String>();
        for (final Map.Entry<Object, Object> entry : props.entrySet())
        {
            normalizedProps.put(normalize((String) entry.getKey()), (String) entry.getValue());
        }

        return normalizedProps;
    }

    /**
     * Validates that the given string is valid for the configuration key.
     * 
     * @param key
     * @param value
     * @return
     * @throws ValidateBean.ValidationException
     */
    public static ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions> validateConfig(
            final String key, final String value) throws ValidateBean.ValidationException
    {
        // The GlobalOptions property wins when both classes know the key; both lookups run before
        // defaultIfNull chooses between them.
        final ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions> prop =
                (ValidateBeanUtils.ValidateBeanProperty) ObjectUtils.defaultIfNull( 
                        ValidateBeanUtils.getValidateBeanProperty(key, GlobalOptions.class),
                        ValidateBeanUtils.getValidateBeanProperty(key, ScmOptions.class));
        if( prop == null )
        {
            // Unknown keys fail before any conversion, so saveConfig rejects them before touching
            // the file.
            throw new IllegalArgumentException("key '" + key + "' is not a global-options key" );
        }

        // try to set the value, this should throw an exception if invalid.
        if (StringUtils.isEmpty(value))
        {
            return prop;
        }

        Level convertUtilsLogLevel = null;
        try
        {
            // At debug level the logging of ConvertUtils is lowered while a password converts, so
            // the plain value is not logged; the earlier level is restored in the finally block.
            if (log.isDebugEnabled() && prop.isPassword())
            {
                // don't log password values
                convertUtilsLogLevel = LoggingUtils.setLogLevel(ConvertUtils.class, Level.CONFIG);
            }
            // The converted result is thrown away; only a ConversionException matters, since it
            // marks the value invalid for the property's type.
            ConvertUtils.convert(value, prop.beanProp.getPropertyType());
        }
        catch (final ConversionException e)
        {
            String valueToEcho = value;
            if (prop.isPassword())
            {
                valueToEcho = "(secure value suppressed)";
            }
            throw new ValidateBean.ValidationException("value '" + valueToEcho + "' is invalid for configuration setting '" + key
                    + "': " + e.getMessage());
        }
        finally
        {
            if (log.isDebugEnabled() && prop.isPassword())
            {
                LoggingUtils.setLogLevel(ConvertUtils.class, convertUtilsLogLevel);
            }
        }

        return prop;
    }

    /**
     * Provide a sorted list of the config settings for each SCM system.
     * 
     * @return
     */
    public static SortedMap<IScmSystem, SortedSet<ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions>>> getConfigProperties()
    {
        // retrieve config properties for GlobalOptions (shared across SCM systems) and ScmOptions (non-shared) and
        // merge into a comprehensive list

        final SortedMap<IScmSystem, SortedSet<ValidateBeanUtils.ValidateBeanProperty<GlobalOptions>>> globalOptions =
                ValidateBeanUtils.getValidateBeanPropertiesByScm(GlobalOptions.class);
        // Both classes are grouped by SCM system. A system may appear in one map, the other or
        // both, so the union below covers every system.
        final SortedMap<IScmSystem, SortedSet<ValidateBeanUtils.ValidateBeanProperty<ScmOptions>>> scmOptions = ValidateBeanUtils
                .getValidateBeanPropertiesByScm(ScmOptions.class);

        final SortedMap<IScmSystem, SortedSet<ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions>>> allOptions =
                new TreeMap<IScmSystem, SortedSet<ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions>>>(
                        ValidateBeanUtils.PROPS_BY_SCM_COMPARATOR);

        // Each merged set uses the properties' natural ordering, and the outer map is ordered by
        // PROPS_BY_SCM_COMPARATOR.
        for (final IScmSystem scmSystem : Sets.union(globalOptions.keySet(), scmOptions.keySet()))
        {
            final SortedSet<ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions>> merged =
                    new TreeSet<ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions>>();

            if (globalOptions.get(scmSystem) != null)
            {
                merged.addAll(globalOptions.get(scmSystem));
            }
            if (scmOptions.get(scmSystem) != null)
            {
                merged.addAll(scmOptions.get(scmSystem));
            }
            allOptions.put(scmSystem, merged);
        }

        return allOptions;
    }

    /**
     * Callback run by withLockFile while the lock is held; its IOException is rethrown to the
     * caller of withLockFile.
     */
    private interface ConfigRun {
        void run() throws IOException;
    }

    /**
     * Sets the value for the given configuration key, after verifying that it is valid.
     * 
     * @param key
     * @param inputValue
     * @throws IOException
     * @throws ValidateBean.ValidationException
     * @throws GeneralSecurityException if there is a failure creating the secure hash (from a plaintext password)
     */
    public static void saveConfig(final String key, final String inputValue) throws IOException, ValidateBean.ValidationException,
            GeneralSecurityException
    {
        // A null key is rejected, but a null value is turned into an empty string below.
        if (key == null)
        {
            throw new IllegalArgumentException("Param 'key' must not be null");
        }
        // A null value becomes "", which validateConfig accepts without conversion, so a setting
        // can be cleared.
        final String value = StringUtils.defaultString(inputValue);

        final ValidateBeanUtils.ValidateBeanProperty<? extends ConfigOptions> prop = validateConfig(key, value);

        String secureValue;
        if (!prop.isPassword())
        {
            log.debug("saving config key='" + key + "' value='" + value + "'");
            secureValue = null;
        }
        else
        {
            log.debug("saving config key='" + key + "' value=(not logging secure key)");
            // The hash is computed before the lock is taken, so a GeneralSecurityException is
            // thrown before the file is touched.
            secureValue =
                    Hashing.getSecureHash(ValidateBeanUtils.EncodingFormat.UTF8.getStringBytes(value), true);
        }

        mkPrefsDir();
        withLockFile(new ConfigRun()
        {
            public void run() throws IOException
            {
                Properties props = new Properties();
                // Uses the unlocked loadProps because this code already runs inside withLockFile.
                props.putAll(loadProps(PROFILE_CONFIG_FILE));
                if (log.isDebugEnabled())
                {
                    log.debug("loaded config file " + PROFILE_CONFIG_FILE);
                    LoggingUtils.logProperties(log, props);
                }

                // normalize all keys in profile config file
                Properties normalizedProps = new Properties();
                for (final Map.Entry<Object, Object> entry : props.entrySet())
                {
                    String propKey = (String) entry.getKey();
                    // Every key already in the file is normalized on each save, so the file is
                    // rewritten with normalized keys and keys that collide keep only one value.
                    propKey = normalize(propKey);
                    propKey = ValidateBeanUtils.normalize(propKey);
                    normalizedProps.put(propKey, (String) entry.getValue());
                }

                // set the key's value in the properties loaded from the file
                if (!prop.isPassword())
                {
                    // The value is stored as given, after the validation above.
                    normalizedProps.setProperty(ValidateBeanUtils.normalize(key), value);
                }
                else
                {
                    // get the secure key name in UTF8 byte format
                    String secureKeyNameUtf8 = prop.secureKeyNameUtf8;
                    secureKeyNameUtf8 = ValidateBeanUtils.normalize(secureKeyNameUtf8);
                    normalizedProps.setProperty(secureKeyNameUtf8, secureValue);

                    // ensure we don't leave plaintext password settings around
                    normalizedProps.remove(ValidateBeanUtils.normalize(key));
                }
                // Passes the full normalized set, as storeRaw(Properties) requires, since it
                // replaces the whole file.
                storeRaw(normalizedProps);

                if (log.isDebugEnabled())
                {
                    log.debug("Saved config file " + PROFILE_CONFIG_FILE);
                    LoggingUtils.logProperties(log, normalizedProps);
                }
            }
        });
    }

    /**
     * Loaded from the profile file once per process; a missing value is replaced by a freshly
     * generated GUID, which is also written back.
     */
    public static String getClientGuid()
    {
        if (clientGuid == null)
        {
            clientGuid = loadRaw(CONFIG_CLIENT_GUID);
            if (clientGuid == null)
            {
                log.debug("Config file did not contain a clientguid");
                clientGuid = Hashing.getGuid();
                // If this write fails it is only logged, and the GUID is still cached, so this
                // process keeps using it while a later process finds no value and generates
                // another.
                storeRaw(CONFIG_CLIENT_GUID, clientGuid);
            }
        }
        return clientGuid;
    }

    public static void saveLastReview(final int reviewId)
    {
        // The cache is updated before the write; since storeRaw only logs failures, the cache may
        // hold a value that was never saved.
        lastReview = reviewId;
        storeRaw(CONFIG_LAST_REVIEW, Integer.toString(reviewId));
    }

    public static int getLastReview()
    {
        if (lastReview == null)
        {
            // -1 is the fallback passed to parseInteger when the key is missing. After that the
            // cached value is used and the file is not reread.
            lastReview = NumberUtils.parseInteger(loadRaw(CONFIG_LAST_REVIEW), -1);
        }
        return lastReview;
    }

    public static void saveLastDefect(final int defectId)
    {
        lastDefect = defectId;
        storeRaw(CONFIG_LAST_DEFECT, Integer.toString(defectId));
    }

    public static int getLastDefect()
    {
        if (lastDefect == null)
        {
            lastDefect = NumberUtils.parseInteger(loadRaw(CONFIG_LAST_DEFECT), -1);
        }
        return lastDefect;
    }

    /**
     * Saves an empty password value.
     */
    public static void clearPassword()
    {
        // Writes the literal key "password" with an empty value, bypassing validation and hashing;
        // other keys stay as they are.
        storeRaw("password", "");
    }

    public static void saveLoginTicketId(final String loginTicketId)
    {
        // do not set if value has not changed
        if (!StringUtils.equals(ConfigUtils.loginTicketId, loginTicketId))
        {
            storeRaw(CONFIG_LOGIN_TICKET_ID, loginTicketId);
            ConfigUtils.loginTicketId = loginTicketId;
            // Records the timestamp of this process's own write, so the next getLoginTicketId does
            // not reload the value just saved.
            ticketLastSaveInstant = PROFILE_CONFIG_FILE.lastModified();
        }
    }

    public static String getLoginTicketId()
    {
        // Reloads when nothing is cached or when the file's timestamp differs from the last save.
        // Before any save the stamp is 0, so a loaded ticket is reread on every call.
        if (null == loginTicketId ||
                ticketLastSaveInstant != PROFILE_CONFIG_FILE.lastModified())
        {
            loginTicketId = loadRaw(CONFIG_LOGIN_TICKET_ID);
        }
        return loginTicketId;
    }

    public static void saveProductToken(final String productToken)
    {
        // do not set if value has not changed
        if (!StringUtils.equals(ConfigUtils.productToken, productToken))
        {
            // Unlike the login ticket, the cached token is never checked against the file again,
            // so changes made by other processes are not seen.
            storeRaw(CONFIG_PRODUCT_TOKEN, productToken);
            ConfigUtils.productToken = productToken;
        }
    }

    public static String getProductToken()
    {
        if (null == productToken)
        {
            productToken = loadRaw(CONFIG_PRODUCT_TOKEN);
        }
        return productToken;
    }

    public static void saveGuiShutdownPort(final int port)
    {
        storeRaw(CONFIG_GUI_SHUTDOWN_PORT, Integer.toString(port));
    }

    public static int getGuiShutdownPort()
    {
        // Not cached: every call rereads the profile file under the lock, and -1 is the fallback
        // when the key is missing.
        return NumberUtils.parseInteger(loadRaw(CONFIG_GUI_SHUTDOWN_PORT), -1);
    }

    public static void saveTrayNotifierShutdownPort(final int port)
    {
        storeRaw(CONFIG_TRAY_NOTIFIER_SHUTDOWN_PORT, Integer.toString(port));
    }

    public static int getTrayNotifierShutdownPort()
    {
        return NumberUtils.parseInteger(loadRaw(CONFIG_TRAY_NOTIFIER_SHUTDOWN_PORT), -1);
    }

    /**
     * On Linux a fixed system path is used; on Windows and macOS a path inside the install
     * directory. Any other system, a missing install directory or a path that does not exist gives
     * null.
     */
    public static String getBundledDiffMergeCommand()
    {
        File diffMerge;
        if (SystemUtils.IS_OS_LINUX)
        {
            diffMerge = new File("/usr/bin/diffmerge");
        }
        else
        {
            File installDir = SmartBearUtils.getCollabInstallDir();
            if (installDir != null)
            {
                if (SystemUtils.IS_OS_WINDOWS)
                {
                    diffMerge = new File(installDir, "DiffMerge_3_0_2\\DiffMerge.exe");
                }
                else if (SystemUtils.IS_OS_MAC)
                {
                    diffMerge = new File(PathUtils.canonicalize(installDir), "DiffMerge 3.0.2.1010/DiffMerge.app");
                }
                else
                {
                    diffMerge = null;
                }
            }
            else
            {
                diffMerge = null;
            }
        }

        if (diffMerge != null && !diffMerge.exists())
        {
            diffMerge = null;
        }

        // The absolute path is returned only for an existing file; on macOS this is the
        // application bundle directory.
        return diffMerge == null ? null : diffMerge.getAbsolutePath();
    }

    public static void saveExternalDiffSingleFileCommand(File command)
    {
        // command must not be null; its path is stored as given, relative or absolute.
        storeRaw(CONFIG_EXTERNAL_DIFF_SINGLE_FILE_COMMAND, command.getPath());
    }

    public static String getExternalDiffSingleFileCommand()
    {
        String value = loadRaw(CONFIG_EXTERNAL_DIFF_SINGLE_FILE_COMMAND);
        // The bundled lookup, which checks the file system, runs on every call even when a
        // configured value exists; it is used only when the key is absent.
        return (String)ObjectUtils.defaultIfNull(value, getBundledDiffMergeCommand());
    }

    public static void saveExternalDiffSingleFileCommandArgs(String args)
    {
        storeRaw(CONFIG_EXTERNAL_DIFF_SINGLE_FILE_COMMAND_ARGUMENTS, args);
    }

    public static String getExternalDiffSingleFileCommandArgs()
    {
        // The built-in template is returned when the key is absent; an empty stored value is still
        // returned as is.
        return (String)ObjectUtils.defaultIfNull(
            loadRaw(CONFIG_EXTERNAL_DIFF_SINGLE_FILE_COMMAND_ARGUMENTS), 
            DIFFMERGE_EXTERNAL_DIFF_SINGLE_FILE_COMMAND_ARGUMENTS);
    }

    public static void saveExternalDiffMultipleFilesCommand(File command)
    {
        storeRaw(CONFIG_EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND, command.getPath());
    }

    public static String getExternalDiffMultipleFilesCommand()
    {
        String value = loadRaw(CONFIG_EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND);
        // Same fallback as the single-file command: a configured value wins, otherwise the bundled
        // tool's path or null.
        return (String)ObjectUtils.defaultIfNull(value, getBundledDiffMergeCommand());
    }

    public static void saveExternalDiffMultipleFilesCommandArgs(String args)
    {
        storeRaw(CONFIG_EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND_ARGUMENTS, args);
    }

    public static String getExternalDiffMultipleFilesCommandArgs()
    {
        // Falls back to the multiple-files template when no arguments are stored in the profile
        // file.
        return (String)ObjectUtils.defaultIfNull(
            loadRaw(CONFIG_EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND_ARGUMENTS), 
            DIFFMERGE_EXTERNAL_DIFF_MULTIPLE_FILES_COMMAND_ARGUMENTS);
    }
}
