/*
 * Stores remote WAF configuration as JSON files on local disk and reads it back as one nested tree
 * for the portal and one for the application. An incoming payload is split into its PORTAL and APP
 * children. Each named child collection goes to its own file, under a portal directory or under an
 * application subdirectory inside it, and the get methods rebuild trees from those files under
 * grouping keys that partly differ from the stored ones. Staging uses sibling directories named by
 * adding "_fresh" or "_archive" to the portal directory's canonical path. A second store instance
 * is built on the fresh directory and filled; the primary can be moved to archive, the fresh copy
 * promoted to primary, and the archive restored or deleted. Every operation resolves paths from
 * the mutable portalDirectory and appDirectory fields, so which directories a call touches depends
 * on the instance it is called on.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.WAFAgentStoreUtil;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFRemoteConfigurationException;
import com.zoho.security.util.FileUtil;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.format.JSONDataFormat;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Implements WAFConfigStore on the file system, bound to one portal directory and to one
 * application directory inside it named by the boot config's app name. No configuration is held in
 * memory: each get re-reads the files and each store call hands new content to a file writer, so
 * two instances over the same directory see each other's writes.
 */
public class WAFRemoteConfigStore implements WAFConfigStore {

    private static final Logger LOGGER = Logger.getLogger(WAFRemoteConfigStore.class.getName());
    /**
     * Suffix added to the portal directory's canonical path to name the backup copy;
     * /agent/remote/p1 becomes /agent/remote/p1_archive. archive, revertArchive and
     * clearArchiveConfig all derive this same sibling path independently, so they agree only while
     * portalDirectory is unchanged.
     */
    private static final String ARCHIVE = "_archive";
    /**
     * Suffix naming the staging copy; /agent/remote/p1 becomes /agent/remote/p1_fresh.
     * makePrimaryConfig also checks for it at the end of the path to decide whether the instance
     * is a staged store.
     */
    private static final String FRESH = "_fresh";

    /**
     * Supplies the boot config with the agent DB location, portal ID and app name; these are read
     * again on each directory computation rather than cached in fields.
     */
    private AgentBroker agentBroker;
    /**
     * Root of every file this instance reads or writes. The public constructor sets it to <remote
     * config dir>/<portalID>, and a staged store gets that path plus _fresh. makePrimaryConfig
     * reassigns it, so it is not fixed for the life of the object.
     */
    private File portalDirectory;
    /**
     * Base for all app-level files, always computed as portalDirectory/<appName> by
     * initLocalDBDirectory. It has to be recomputed whenever portalDirectory changes, or app reads
     * and writes would keep resolving under the old root.
     */
    private File appDirectory;

    /**
     * Binds the store to the primary portal directory and creates that directory if it is missing.
     * Nothing is written here: storeToDB is reached only through the private constructor, so new
     * data reaches disk through a staged store from createFreshAndStoreData.
     */
    public WAFRemoteConfigStore(AgentBroker agentBroker) throws WAFRemoteConfigurationException {
        this.agentBroker = agentBroker;
        String controlPlaneSpace = getConfigDir();
        // With a remote config dir of /agent/remote and portal ID p1 this yields /agent/remote/p1;
        // the same two inputs are combined again in makePrimaryConfig to locate the primary.
        portalDirectory = new File(controlPlaneSpace, agentBroker.getAgentBootConfig().getPortalID());
        initLocalDBDirectory();
    }

    /**
     * Builds a store on a given base directory and writes the payload into it at once;
     * createFreshAndStoreData is the only caller. The base directory must be assigned before
     * initLocalDBDirectory, which derives appDirectory from it, and initLocalDBDirectory must run
     * before storeToDB, whose app writers resolve their files under appDirectory.
     */
    private WAFRemoteConfigStore(AgentBroker agentBroker, DataFormat configData, File baseDir) throws WAFRemoteConfigurationException {
        this.agentBroker = agentBroker;
        portalDirectory = baseDir;
        initLocalDBDirectory();
        storeToDB(configData);
    }

    /**
     * Recomputes appDirectory from the current portalDirectory and creates the portal directory
     * when it does not exist. Only the portal directory is created; the app directory is only
     * computed. A creation failure is logged and rethrown as AGENT_DB_CREATE_FAILED, which aborts
     * whichever constructor or makePrimaryConfig call invoked it.
     */
    private void initLocalDBDirectory() throws WAFRemoteConfigurationException {
        appDirectory = new File(portalDirectory, agentBroker.getAgentBootConfig().getAppName());
        try {
            // An existing directory is left as it is, so files already present in it remain until
            // a store call writes the same file again.
            if (!portalDirectory.exists()) {
                LOGGER.log(Level.WARNING, "Local DB base directory {0} does not exist.", portalDirectory.getAbsolutePath());
                WAFConfigStoreUtil.createDirectories(portalDirectory);
            }
        } catch (WAFConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Failed to create Local db.Path :" + portalDirectory.getPath(), e);
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.AGENT_DB_CREATE_FAILED, e);
        }
    }

    /**
     * Resolves the remote-config root from the boot config's agent DB location through
     * WAFAgentStoreUtil. The public constructor and makePrimaryConfig both use it, so both compute
     * the primary portal path the same way.
     */
    private String getConfigDir() {
        return WAFAgentStoreUtil.getServerRemoteConfigDir(agentBroker.getAgentBootConfig().getAgentDBLocation());
    }


    /**
     * This Api is used to create fresh DB and store data.
     *
     * @param configurationData--IncomingData
     * @return WAFRemoteConfigStore
     * @throws WAFRemoteConfigurationException
     */
    WAFRemoteConfigStore createFreshAndStoreData(DataFormat configurationData) throws WAFRemoteConfigurationException {
        // Builds the staging store and leaves this instance unchanged. With a canonical portal
        // path of /agent/remote/p1 the new store is rooted at /agent/remote/p1_fresh, its app
        // files go under /agent/remote/p1_fresh/<appName>, and the private constructor writes the
        // payload there. Any exception, including a failed write inside storeToDB, is rethrown as
        // AGENT_DB_FRESH_DIR_CREATION_FAILED. Files written before the failure are not removed
        // here; clearFreshConfig on this instance targets the same directory.
        File freshPortalDir = null;
        try {
            // getCanonicalPath resolves relative parts and links, so the suffix is attached to the
            // resolved location; it can throw IOException, which the broad catch below also
            // converts.
            String path = portalDirectory.getCanonicalPath();
            String freshPath = path + FRESH;
            freshPortalDir = new File(freshPath);
            WAFRemoteConfigStore wafRemoteConfigStore = new WAFRemoteConfigStore(agentBroker, configurationData, freshPortalDir);
            LOGGER.log(Level.INFO, "Remote_config_fresh folder created successfully");
            return wafRemoteConfigStore;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to create fresh file.Exception:{0}.freshPortalDir:{1}", new Object[]{e.getMessage(), freshPortalDir});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.AGENT_DB_FRESH_DIR_CREATION_FAILED, e);
        }
    }

    /**
     * This Api move the current DB to the "Archive" directory
     *
     * @throws WAFRemoteConfigurationException
     */
    void archive() throws WAFRemoteConfigurationException {
        File archiveFolder = null;
        String sourcePath = null;
        try {
            // Moves the whole portal directory, app subdirectory included, to its _archive sibling
            // through WAFAgentStoreUtil.moveFileWithReplace, for example /agent/remote/p1 to
            // /agent/remote/p1_archive. On a staged store the source is p1_fresh and the target
            // p1_fresh_archive, so the instance chosen decides which directory is backed up.
            sourcePath = portalDirectory.getCanonicalPath();
            String archivePath = sourcePath + ARCHIVE;
            WAFAgentStoreUtil.moveFileWithReplace(sourcePath, archivePath);
            LOGGER.log(Level.INFO, "Remote config archive folder created successfully");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to move file {0} into the local file  {1}.Exception:{2}", new Object[]{archiveFolder, sourcePath, e.getMessage()});
            // Both a failed canonical-path lookup and a failed move are reported with
            // ARCHIVE_DIR_CREATION_FAILED, carrying the IOException as cause.
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.ARCHIVE_DIR_CREATION_FAILED, e);
        }
    }

    /**
     * This will revert back to the archive folder. Delete the current config and move the archive folder to primary.
     *
     * @throws WAFRemoteConfigurationException
     */
    public void revertArchive() throws WAFRemoteConfigurationException {
        File archiveDir = null;
        try {
            // Restores the backup only when the _archive sibling exists, is a directory and has at
            // least one entry. In any other case the method returns without doing anything, so the
            // current configuration stays in place and the caller gets no signal that nothing was
            // restored.
            archiveDir = new File(portalDirectory.getCanonicalPath() + ARCHIVE);
            if (archiveDir.exists() && archiveDir.isDirectory()) {
                if (archiveDir.listFiles().length != 0) {
                    // The current portal directory is deleted before the archive is moved into its
                    // path. If FileUtil.deleteDir returns false the method stops with
                    // AGENT_DB_DELETE_FAILED and the archive stays where it was, so a later call
                    // can try again.
                    if (portalDirectory.exists()) {
                        if (!FileUtil.deleteDir(portalDirectory)) {
                            LOGGER.log(Level.SEVERE, "Failed to delete file {0} ", portalDirectory.getPath());
                            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.AGENT_DB_DELETE_FAILED);
                        }
                    }

                    String portalDir = null;
                    try {
                        // The canonical path is looked up again after the delete; getCanonicalPath
                        // does not require the path to exist, so this works even though the
                        // directory was just removed.
                        portalDir = portalDirectory.getCanonicalPath();
                        String archivePath = portalDir + ARCHIVE;
                        // Runs the move in the opposite direction to archive():
                        // /agent/remote/p1_archive is the source and /agent/remote/p1 the
                        // destination.
                        WAFAgentStoreUtil.moveFileWithReplace(archivePath, portalDir);
                        LOGGER.log(Level.SEVERE, "Remote config archive folder created successfully");
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Failed to move file {0} into the local file  {1}.Exception:{2}", new Object[]{archiveDir, portalDir, e.getMessage()});
                        throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.ARCHIVE_DIR_CREATION_FAILED, e);
                    }
                }
            }
        } catch (IOException e) {
            // This outer handler covers the first canonical-path lookup, while the inner one
            // covers the second lookup and the move; both report ARCHIVE_DIR_CREATION_FAILED with
            // the IOException as cause.
            LOGGER.log(Level.SEVERE, "Failed to move file {0} into the local file  {1}.Exception:{2}", new Object[]{archiveDir, portalDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.ARCHIVE_DIR_CREATION_FAILED, e);
        }
    }

    /**
     * If this store points to the "_fresh" directory, move it to the primary portal directory and use that from now on.
     *
     * @throws WAFRemoteConfigurationException
     */
    void makePrimaryConfig() throws WAFRemoteConfigurationException {
        // Acts only on a staged store: the raw path, not the canonical one, must end in _fresh, so
        // on a primary instance the call does nothing. The destination is rebuilt from the boot
        // config's remote-config root and portal ID rather than by stripping the suffix from the
        // current path.
        String portalDir = portalDirectory.getPath();
        if (portalDir.endsWith(FRESH)) {
            String localConfigDir = getConfigDir();
            File primaryPortalDir = new File(localConfigDir, agentBroker.getAgentBootConfig().getPortalID());
            String source = null;
            String destination = null;
            try {
                source = portalDirectory.getCanonicalPath();
                destination = primaryPortalDir.getCanonicalPath();
                // For example /agent/remote/p1_fresh is moved onto /agent/remote/p1. What happens
                // to a primary directory that is still present is decided by moveFileWithReplace;
                // calling archive() on the primary instance first keeps a copy that revertArchive
                // can bring back.
                WAFAgentStoreUtil.moveFileWithReplace(source, destination);
                // The field is reassigned only after the move succeeds, so a failed move leaves
                // the instance on its _fresh path. initLocalDBDirectory then rebases appDirectory;
                // without it, app reads and writes would still resolve under the old _fresh root.
                portalDirectory = primaryPortalDir;
                initLocalDBDirectory();
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to move file {0} into the local file  {1}.Exception:{2}", new Object[]{source, destination, e.getMessage()});
                // Move failures reuse the archive error code ARCHIVE_DIR_CREATION_FAILED, the same
                // code archive() and revertArchive report.
                throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.ARCHIVE_DIR_CREATION_FAILED, e);
            }
        }
    }

    /**
     * clear all temp config stored in _fresh and archive folder
     *
     * @throws WAFRemoteConfigurationException
     */
    void clearAllTempConfig() throws WAFRemoteConfigurationException {
        // The fresh sibling is removed before the archive sibling. If removing the fresh one
        // throws, the call stops and the archive directory is kept.
        clearFreshConfig();
        clearArchiveConfig();
    }

    /**
     * clear current config stored in _fresh folder
     *
     * @throws WAFRemoteConfigurationException
     */
    void clearFreshConfig() throws WAFRemoteConfigurationException {
        try {
            // Derives the staging sibling of this instance's directory: /agent/remote/p1 gives
            // /agent/remote/p1_fresh, while on a staged store it would name p1_fresh_fresh. A
            // directory that does not exist is not treated as an error.
            File tempFolder = new File(portalDirectory.getCanonicalPath() + FRESH);
            if (tempFolder.exists()) {
                // FileUtil.deleteDir signals failure by returning false, which becomes
                // AGENT_DB_TEMP_DIR_DELETION_FAILED; an IOException from the path lookup maps to
                // the same code but is not attached as a cause.
                if (!FileUtil.deleteDir(tempFolder)) {
                    LOGGER.log(Level.SEVERE, "Failed to delete portal_temp folder.Folder :{0}", portalDirectory.getPath());
                    throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.AGENT_DB_TEMP_DIR_DELETION_FAILED);
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to delete portal_temp folder  Portal path:{0}, Exception :{1}", new Object[]{portalDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.AGENT_DB_TEMP_DIR_DELETION_FAILED);
        }
    }

    /**
     * clear archive directory.
     *
     * @throws WAFRemoteConfigurationException
     */
    void clearArchiveConfig() throws WAFRemoteConfigurationException {
        try {
            // Same pattern for the _archive sibling. Its handler catches every Exception, so the
            // exception thrown just below for a failed delete is caught here as well, logged a
            // second time, and reaches the caller as a new ARCHIVE_DIR_DELETION_FAILED built from
            // the code alone.
            File archiveDir = new File(portalDirectory.getCanonicalPath() + ARCHIVE);
            if (archiveDir.exists()) {
                if (!FileUtil.deleteDir(archiveDir)) {
                    LOGGER.log(Level.SEVERE, "Failed to delete Folder: {0} ", archiveDir);
                    throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.ARCHIVE_DIR_DELETION_FAILED);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Failed to delete archive folder.Portal path:{0}, Exception :{1}", new Object[]{portalDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.ARCHIVE_DIR_DELETION_FAILED);
        }
    }

    /**
     * This api categorizes incoming data to the portal and app
     *
     * @param configData
     * @throws WAFRemoteConfigurationException
     */
    private void storeToDB(DataFormat configData) throws WAFRemoteConfigurationException {
        DataFormat appData = null;
        DataFormat portalData = null;
        // A null payload is logged and skipped without throwing, which leaves a newly created
        // store with an empty portal directory and no app data.
        if (configData == null) {
            LOGGER.log(Level.SEVERE, "Configuration is null");
            return;
        }
        // Only the first APP child and the first PORTAL child are used; any other children of the
        // root are not read.
        appData = configData.getFirstChildAsFormat("APP");
        portalData = configData.getFirstChildAsFormat("PORTAL");

        // Portal data is written before app data. A portal failure is rethrown as
        // PORTAL_AGENT_DB_WRITE_FAILED, so no app file is written in that case, while the portal
        // files written before the failing one remain on disk.
        if (portalData != null) {
            try {
                storePortalData(portalData);
            } catch (WAFRemoteConfigurationException e) {
                LOGGER.log(Level.SEVERE, "Portal Config file write failed. File: {0} and Exception: {1}", new Object[]{portalDirectory.getPath(), e.getMessage()});
                throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_WRITE_FAILED, e);
            }
        }

        if (appData != null) {
            // Only APP_AUTO_ID is copied into a new JSON object and saved as the app identity
            // file, which getAppData reads back to restore that single value. storeAppFile sits
            // outside the try below, so its failure reaches the caller directly as
            // APP_AGENT_DB_WRITE_FAILED without the extra wrapping.
            DataFormat appObj = new JSONDataFormat(new JSONObject());
            appObj.put("APP_AUTO_ID", appData.get("APP_AUTO_ID"));
            storeAppFile(appObj);

            try {
                // Failures from the module writers are wrapped in APP_AGENT_DB_WRITE_FAILED, with
                // the module-specific error code kept in the cause.
                storeAppData(appData);
            } catch (WAFRemoteConfigurationException e) {
                LOGGER.log(Level.SEVERE, "App Config file write failed.File: {0} and Exception: {1}", new Object[]{appDirectory.getPath(), e.getMessage()});
                throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_DB_WRITE_FAILED, e);
            }
        }
    }


    @Override
    public DataFormat getPortalData() throws WAFRemoteConfigurationException {
        try {
            // Rebuilds the portal tree in a shape that differs from the one stored. Because
            // storePortalData writes the flat CONFIGURATION collection to four files, it comes
            // back at the top level and again as a CONFIGURATION child of AMW_CONFIGURATION,
            // TIP_CONFIGURATION and HTTP_FIREWALL_CONFIGURATION. Each section is added only when
            // its reader returns something, so missing files leave their keys out instead of
            // failing.
            DataFormat fullData = getFormatter().newInstance();
            Collection<DataFormat> configPropertyData = getPortalConfigProperty();
            // The top-level CONFIGURATION is added only when WAFCommonUtil.isValid accepts the
            // collection, whereas the sections below are added whenever their reader returns
            // non-null.
            if (WAFCommonUtil.isValid(configPropertyData)) {
                fullData.putChildViaFormat("CONFIGURATION", configPropertyData);
            }

            DataFormat data = getPortalAMWData();
            if (data != null) {
                fullData.putChildViaFormat("AMW_CONFIGURATION", data);
            }

            data = getPortalTIPData();
            if (data != null) {
                fullData.putChildViaFormat("TIP_CONFIGURATION", data);
            }

            // The two firewall readers create their container before reading any file, whereas the
            // AMW and TIP readers create one only after data is found.
            data = getPortalHttpFirewall();
            if (data != null) {
                fullData.putChildViaFormat("HTTP_FIREWALL_CONFIGURATION", data);
            }

            data = getPortalHttpAPIFirewall();
            if (data != null) {
                fullData.putChildViaFormat("HTTP_API_FIREWALL_CONFIGURATION", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal config file read failed. File: {0} and Exception: {1}", new Object[]{portalDirectory, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }

    }

    private Collection<DataFormat> getPortalConfigProperty() throws WAFRemoteConfigurationException {
        // Reads <portal>/_m_system_firewall/config_property.json as a collection, the file
        // storePortalSystemConfigProperty writes from the PORTAL payload's CONFIGURATION child.
        File portalSystemFirewallConfigPropertyFile = getPortalSystemFWConfigPropertyFile();
        try {
            return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(portalSystemFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal Config file read failed.Module File: {0} and Exception: {1}", new Object[]{portalSystemFirewallConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }
    }


    private DataFormat getPortalTIPData() throws WAFRemoteConfigurationException {
        // Returns null when the TIP property file yields no collection, so getPortalData leaves
        // TIP_CONFIGURATION out; otherwise wraps the collection in a new container under one
        // CONFIGURATION child. The file is filled from the same CONFIGURATION collection as the
        // system firewall file.
        File portalTIPConfigPropertyFile = getPortalTIPConfigPropertyFile();
        try {
            DataFormat fullData = null;
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(portalTIPConfigPropertyFile);
            if (data != null) {
                fullData = getFormatter().newInstance();
                fullData.putChildViaFormat("CONFIGURATION", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal TIP Config file read failed.Module File: {0} and Exception: {1}", new Object[]{portalTIPConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }
    }

    private DataFormat getPortalAMWData() throws WAFRemoteConfigurationException {
        // Same null-or-wrapped pattern as the TIP reader, applied to the portal AMW property file:
        // null when nothing is read, otherwise a container with one CONFIGURATION child.
        File portalAMWConfigPropertyFile = getPortalAMWConfigPropertyFile();
        try {
            DataFormat fullData = null;
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(portalAMWConfigPropertyFile);
            if (data != null) {
                fullData = getFormatter().newInstance();
                fullData.putChildViaFormat("CONFIGURATION",data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "AMW Config file read failed.Module File: {0} and Exception: {1}", new Object[]{portalAMWConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }
    }

    private DataFormat getPortalHttpFirewall() throws WAFRemoteConfigurationException {
        // Combines two portal files: the HTTP firewall property file under CONFIGURATION and the
        // policy file under POLICY. The first failing read aborts with
        // PORTAL_AGENT_DB_READ_FAILED, so a partly filled container is never returned.
        DataFormat fullData = getFormatter().newInstance();
        try {
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalHttpFWConfigPropertyFile());
            if (data != null) {
                fullData.putChildViaFormat("CONFIGURATION", data);
            }
            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalPolicyFile());
            if (data != null) {
                fullData.putChildViaFormat("POLICY", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal Http firewall Config file read failed.Module File: {0} and Exception: {1}", new Object[]{portalDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }
    }

    private DataFormat getPortalHttpAPIFirewall() throws WAFConfigurationException {
        // Gathers seven portal files into one container under CONFIG_PROPERTY,
        // HTTP_PROTECTION_POLICY, LOCATION, USER_THREAT_ACTOR, IP_GROUP, INBOUND_LOADBALANCER_IPS
        // and PIICATEGORY, skipping any file whose reader returns null. Two of these keys differ
        // from the ones the data was stored from: the IP group file is filled from PORTAL_IP_GROUP
        // and the protection policy file from PORTAL_PROTECTION_POLICY, so a round trip renames
        // those sections.
        DataFormat fullData = getFormatter().newInstance();
        try {
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalHttpAPIFWConfigPropertyFile());
            if (data != null) {
                fullData.putChildViaFormat("CONFIG_PROPERTY", data);
            }
            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalHttpProtectionPolicyFile());
            if (data != null) {
                fullData.putChildViaFormat("HTTP_PROTECTION_POLICY", data);
            }
            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalLocationFile());
            if (data != null) {
                fullData.putChildViaFormat("LOCATION", data);
            }
            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalUserThreatActorFile());
            if (data != null) {
                fullData.putChildViaFormat("USER_THREAT_ACTOR", data);
            }
            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalIPGroupFile());
            if (data != null) {
                fullData.putChildViaFormat("IP_GROUP", data);
            }
            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalInboundLoadBalancerIPFile());
            if (data != null) {
                fullData.putChildViaFormat("INBOUND_LOADBALANCER_IPS", data);
            }

            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getPortalPIICategoryFile());
            if (data != null) {
                fullData.putChildViaFormat("PIICATEGORY", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal Http firewall Config file read failed.Module File: {0} and Exception: {1}", new Object[]{portalDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_AGENT_DB_READ_FAILED, e);
        }
    }

    @Override
    public DataFormat getAppData() throws WAFRemoteConfigurationException {
        try {
            // Rebuilds the app tree: APP_AUTO_ID from the identity file, then the instrumentation
            // and CONFIGURATION collections, then the AMW, TIP, HTTP firewall, HTTP API firewall,
            // RASP and captcha sections. As on the portal side, the stored CONFIGURATION
            // collection reappears at the top level and inside the AMW, TIP, RASP and HTTP
            // firewall sections, because storeAppData writes it to each of those files.
            DataFormat fullData = getFormatter().newInstance();

            // A null identity record leaves APP_AUTO_ID out entirely rather than adding a null
            // value.
            DataFormat appDetails = WAFConfigStoreUtil.getDataFromJSONFile(getAppFile());
            if (appDetails != null) {
                fullData.put("APP_AUTO_ID", appDetails.get("APP_AUTO_ID"));
            }

            Collection<DataFormat> instrumentationData = getAppJavaInstrumentation();
            // Both top-level collections must pass WAFCommonUtil.isValid; the grouped sections
            // after them only need a non-null result.
            if (WAFCommonUtil.isValid(instrumentationData)) {
                fullData.putChildViaFormat("JAVA_INSTRUMENTATION_CONFIG", instrumentationData);
            }

            Collection<DataFormat> configPropertyData = getAppConfigProperty();
            if (WAFCommonUtil.isValid(configPropertyData)) {
                fullData.putChildViaFormat("CONFIGURATION", configPropertyData);
            }
            DataFormat data = getAppAMWData();
            if (data != null) {
                fullData.putChildViaFormat("AMW_CONFIGURATION", data);
            }

            data = getAppTIPData();
            if (data != null) {
                fullData.putChildViaFormat("TIP_CONFIGURATION", data);
            }

            data = getAppHttpFirewall();
            if (data != null) {
                fullData.putChildViaFormat("HTTP_FIREWALL_CONFIGURATION", data);
            }
            data = getAppHttpAPIFirewall();
            if (data != null) {
                fullData.putChildViaFormat("HTTP_API_FIREWALL_CONFIGURATION", data);
            }

          // RASP and captcha files are written only on the app side; captcha is a single object
          // rather than a collection and is attached as the reader returns it.
          DataFormat raspConfigurationdata = getRASPConfiguration();
          if(raspConfigurationdata != null) {
            fullData.putChildViaFormat("RASP_CONFIGURATION", raspConfigurationdata);
          }

          DataFormat captchaConfigurationdata = getCaptchaConfiguration();
          if(captchaConfigurationdata != null) {
            fullData.putChildViaFormat("CAPTCHA_CONFIGURATION", captchaConfigurationdata);
          }
            return fullData;
        } catch (GeneralException e) {
            // Any read failure is logged against the app directory and rethrown as
            // APP_AGENT_REMOTE_CONFIG_READ_FAILED.
            LOGGER.log(Level.SEVERE, "App config file read failed. File: {0} and Exception: {1}", new Object[]{appDirectory, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    private Collection<DataFormat> getAppConfigProperty() throws WAFRemoteConfigurationException {
        // Reads <app>/_m_system_firewall/config_property.json, the app copy of the system firewall
        // properties written from the APP payload's CONFIGURATION child.
        File appSystemFirewallConfigPropertyFile = getAppSystemFWConfigPropertyFile();
        try {
            return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(appSystemFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appSystemFirewallConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    private Collection<DataFormat> getAppJavaInstrumentation() throws WAFRemoteConfigurationException {
        // Reads the instrumentation collection that storeAppJavaInstrumentationConfig writes from
        // JAVA_INSTRUMENTATION_CONFIG; the key is the same on write and read.
        File appJavaInstrumentationConfigFile = getAppJavaInstrumentationConfigFile();
        try {
            return WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(appJavaInstrumentationConfigFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Java instrumentation Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appJavaInstrumentationConfigFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    private DataFormat getAppAMWData() throws GeneralException {
        // Null when the app AMW file yields nothing, otherwise a container with one CONFIGURATION
        // child. Although declared with GeneralException, its own read failures are reported as
        // APP_AGENT_REMOTE_CONFIG_READ_FAILED.
        File appAMWConfigPropertyFile = getAppAMWConfigPropertyFile();
        try {
            DataFormat fullData = null;
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(appAMWConfigPropertyFile);
            if (data != null) {
                fullData = getFormatter().newInstance();
                fullData.putChildViaFormat("CONFIGURATION", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App AMW Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appAMWConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

  private DataFormat getRASPConfiguration() throws WAFRemoteConfigurationException {
      // Same null-or-wrapped pattern for the RASP property file, which storeAppRASPConfigProperty
      // fills from the app's CONFIGURATION collection.
      File appRASPConfigPropertyFile = getAppRASPConfigPropertyFile();
    try {
      DataFormat fullData = null;
      Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(appRASPConfigPropertyFile);
      if (data != null) {
        fullData = getFormatter().newInstance();
        fullData.putChildViaFormat("CONFIGURATION", data);
      }
      return fullData;
    } catch (GeneralException e) {
      LOGGER.log(Level.SEVERE, "App RASP Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appRASPConfigPropertyFile.getPath(), e.getMessage()});
      throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
    }
  }

  private DataFormat getCaptchaConfiguration() throws WAFRemoteConfigurationException {
    // Reads the captcha file as one object with getDataFromJSONFile, matching
    // storeAppCaptchaConfig, which saves a single DataFormat rather than a collection.
    File appCaptchaConfigFile = getAppCaptchaConfigFile();
    try {
      return WAFConfigStoreUtil.getDataFromJSONFile(appCaptchaConfigFile);
    } catch (GeneralException e) {
      LOGGER.log(Level.SEVERE, "App Captcha Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appCaptchaConfigFile.getPath(), e.getMessage()});
      throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
    }
  }

  private DataFormat getAppTIPData() throws GeneralException {
        // Same null-or-wrapped pattern for the app TIP property file, filled from the app's
        // CONFIGURATION collection.
        File appTIPConfigPropertyFile = getAppTIPConfigPropertyFile();
        try {
            DataFormat fullData = null;
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(appTIPConfigPropertyFile);
            if (data != null) {
                fullData = getFormatter().newInstance();
                fullData.putChildViaFormat("CONFIGURATION", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Tip Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appTIPConfigPropertyFile.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    private DataFormat getAppHttpFirewall() throws WAFRemoteConfigurationException {
        // App version of getPortalHttpFirewall: the HTTP firewall property file under
        // CONFIGURATION and the app policy file under POLICY, with the first failure aborting the
        // read.
        DataFormat fullData = getFormatter().newInstance();
        try {
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppHttpFirewallConfigPropertyFile());
            if (data != null) {
                fullData.putChildViaFormat("CONFIGURATION", data);
            }
            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppPolicyFile());
            if (data != null) {
                fullData.putChildViaFormat("POLICY", data);
            }
            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Http firewall Config file read failed.Module File: {0} and Exception: {1}", new Object[]{appDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    private DataFormat getAppHttpAPIFirewall() throws GeneralException {
        // Assembles thirteen app files: twelve collections whose keys match the child names
        // storeAppData writes from, so these sections keep their names across a round trip, plus
        // APP_PROTECTION, which is read as one object because storeAppProtection saves a single
        // object. Files whose reader returns null are left out.
        DataFormat fullData = getFormatter().newInstance();
        try {
            Collection<DataFormat> data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppHttpAPIFirewallConfigPropertyFile());
            if (data != null) {
                fullData.putChildViaFormat("CONFIG_PROPERTY", data);
            }
            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppAPIFile());
            if (data != null) {
                fullData.putChildViaFormat("APP_HTTP_API", data);
            }
            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppAPIProtectionPolicyFile());
            if (data != null) {
                fullData.putChildViaFormat("API_PROTECTION_POLICY", data);
            }

            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getApiProtectionFile());
            if (data != null) {
                fullData.putChildViaFormat("API_PROTECTION", data);
            }

            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppRoleFeatureOperationFile());
            if (data != null) {
                // ROLE is backed by the file named from HTTP_API_ROLE, so the key and the file
                // name differ.
                fullData.putChildViaFormat("ROLE", data);
            }

            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppAPITemplateFile());
            if (data != null) {
                fullData.putChildViaFormat("TEMPLATE", data);
            }


            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppAPISchemaRegexFile());
            if (data != null) {
                fullData.putChildViaFormat("SCHEMA_REGEX", data);
            }

            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppDefaultParamFile());
            if (data != null) {
                fullData.putChildViaFormat("DEFAULT_PARAM", data);
            }

            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppDefaultReqHeaderFile());
            if (data != null) {
                fullData.putChildViaFormat("DEFAULT_REQ_HEADER", data);
            }

            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppDefaultCookieFile());
            if (data != null) {
                fullData.putChildViaFormat("DEFAULT_COOKIE", data);
            }

            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppHttpProtectionPolicyFile());
            if (data != null) {
                fullData.putChildViaFormat("HTTP_PROTECTION_POLICY", data);
            }
            data = WAFConfigStoreUtil.getDataAsCollectionFromJSONFile(getAppUserThreatActorFile());
            if (data != null) {
                fullData.putChildViaFormat("USER_THREAT_ACTOR", data);
            }

            DataFormat appProtectionData = WAFConfigStoreUtil.getDataFromJSONFile(getAppProtectionFile());
            if (appProtectionData != null) {
                fullData.putChildViaFormat("APP_PROTECTION", appProtectionData);
            }

            return fullData;
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Http API Config file read failed.Dir: {0} Exception: {1}", new Object[]{appDirectory.getPath(), e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_REMOTE_CONFIG_READ_FAILED, e);
        }
    }

    private void storePortalData(DataFormat configData) throws WAFRemoteConfigurationException {
        // Writes each named child collection of the portal payload to its own file; a child that
        // is absent returns null and its file is not written, so any earlier copy in the directory
        // stays. Each writer throws its own error code, and the first failure stops the remaining
        // writes.
        Collection<DataFormat> data = configData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            storePortalSystemConfigProperty(data);
        }

        //HTTP FIREWALL STORE
        data = configData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            // The same CONFIGURATION collection is fetched again and written to the HTTP firewall
            // property file; together with the AMW and TIP steps below, one store call gives four
            // files the same content.
            storePortalHttpFWConfigProperty(data);
        }

        data = configData.getAllChildAsFormat("POLICY");
        if (data != null) {
            storePortalPolicy(data);
        }

        //API FIREWALL STORE
        data = configData.getAllChildAsFormat("CONFIG_PROPERTY");
        if (data != null) {
            storePortalAPIHttpFWConfigProperty(data);
        }
        data = configData.getAllChildAsFormat("USER_THREAT_ACTOR");
        if (data != null) {
            storePortalThreatActor(data);
        }

        // Stored from PORTAL_IP_GROUP; getPortalHttpAPIFirewall returns this file under IP_GROUP.
        data = configData.getAllChildAsFormat("PORTAL_IP_GROUP");
        if (data != null) {
            storePortalIPGroup(data);
        }

        data = configData.getAllChildAsFormat("PIICATEGORY");
        if (data != null) {
            storePortalPIICategory(data);
        }

        data = configData.getAllChildAsFormat("LOCATION");
        if (data != null) {
            storePortalLocation(data);
        }
        data = configData.getAllChildAsFormat("INBOUND_LOADBALANCER_IPS");
        if (data != null) {
            storePortalInboundLoadBalancerIP(data);
        }
        // Stored from PORTAL_PROTECTION_POLICY; getPortalHttpAPIFirewall returns this file under
        // HTTP_PROTECTION_POLICY.
        data = configData.getAllChildAsFormat("PORTAL_PROTECTION_POLICY");
        if (data != null) {
            storePortalHttpProtectionPolicy(data);
        }

        //AMW STORE
        // Feeds the AMW property file read by getPortalAMWData.
        data = configData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            storePortalAMWConfigProperty(data);
        }

        //TIP STORE
        // Feeds the TIP property file read by getPortalTIPData.
        data = configData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            storePortalTIPConfigProperty(data);
        }
    }

    private void storePortalSystemConfigProperty(Collection<DataFormat> portalData) throws WAFRemoteConfigurationException {
        // Converts the collection back to its underlying JSON with toOriginalData and the JSON
        // formatter, then passes the string form to WAFAgentStoreUtil.storeToLocal. The other
        // collection writers in this class follow the same two steps and differ only in the target
        // file and the error code they throw.
        File portalSystemFirewallConfigPropertyFile = getPortalSystemFWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(portalData, getFormatter()).toString(), portalSystemFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalDirectory, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storePortalAPIHttpFWConfigProperty(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        // Target is <portal>/<HTTP_API_FIREWALL>/config_property.json, read back as
        // CONFIG_PROPERTY inside HTTP_API_FIREWALL_CONFIGURATION.
        File portalAPIFirewallConfigPropertyFile = getPortalHttpAPIFWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalAPIFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalDirectory, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.HTTP_API_FIREWALL_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storePortalPIICategory(Collection<DataFormat> piiCategory) throws WAFRemoteConfigurationException {
        // Target is the portal <PII_CATEGORY>.json file, read back under PIICATEGORY; failures map
        // to PORTAL_PII_CATEGORY_AGENT_DB_WRITE_FAILED.
        File portalPIICategoryFile = getPortalPIICategoryFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(piiCategory, getFormatter()).toString(), portalPIICategoryFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "PII Category Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalPIICategoryFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_PII_CATEGORY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storePortalIPGroup(Collection<DataFormat> iPGroup) throws WAFRemoteConfigurationException {
        // Target is the portal <IP_GROUP>.json file; failures map to
        // PORTAL_IPGROUP_AGENT_DB_WRITE_FAILED.
        File portalIPGroupFile = getPortalIPGroupFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(iPGroup, getFormatter()).toString(), portalIPGroupFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "IP Group Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalIPGroupFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_IPGROUP_AGENT_DB_WRITE_FAILED, e);
        }
    }


    private void storePortalHttpFirewallRegex(Collection<DataFormat> portalRegex) throws WAFRemoteConfigurationException {
        File portalHttpFWRegexFile = getPortalHttpFWRegexFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(portalRegex, getFormatter()).toString(), portalHttpFWRegexFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "portal regex Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalHttpFWRegexFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_REGEX_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storePortalThreatActor(Collection<DataFormat> portalUserThreatActor) throws WAFRemoteConfigurationException {
        // Target is the portal <USER_THREAT_ACTOR>.json file, which shares its name with the app
        // threat actor file but lives directly under the portal directory.
        File portalUserThreatActorFile = getPortalUserThreatActorFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(portalUserThreatActor, getFormatter()).toString(), portalUserThreatActorFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal threat actor Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalUserThreatActorFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_THREAT_ACTOR_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storePortalLocation(Collection<DataFormat> portalLocation) throws WAFRemoteConfigurationException {
        // Target is the portal <LOCATION>.json file, read back under LOCATION; failures map to
        // PORTAL_LOCATION_AGENT_DB_WRITE_FAILED.
        File portalLocationFile = getPortalLocationFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(portalLocation, getFormatter()).toString(), portalLocationFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal location Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalLocationFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_LOCATION_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storePortalInboundLoadBalancerIP(Collection<DataFormat> inBoundLoadBalancerIPs) throws WAFRemoteConfigurationException {
        // Target is the portal <INBOUND_LOADBALANCER_IP_LIST>.json file, read back under
        // INBOUND_LOADBALANCER_IPS.
        File portalInboundLoadBalancerIPFile = getPortalInboundLoadBalancerIPFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(inBoundLoadBalancerIPs, getFormatter()).toString(), portalInboundLoadBalancerIPFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Java Instrumentation Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalInboundLoadBalancerIPFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_INBOUND_LOAD_BALANCER_IP_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storePortalTIPConfigProperty(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        // Target is <portal>/<TIP>/config_property.json; failures map to
        // PORTAL_TIP_CONFIG_PROPERTY_UPDATE_FAILED.
        File portalTIPConfigPropertyFile = getPortalTIPConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalTIPConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal TIP Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalTIPConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_TIP_CONFIG_PROPERTY_UPDATE_FAILED, e);
        }
    }

    private void storePortalAMWConfigProperty(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        // Target is <portal>/<AMW>/config_property.json; failures map to
        // PORTAL_AMW_CONFIG_PROPERTY_UPDATE_FAILED.
        File portalAMWConfigPropertyFile = getPortalAMWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalAMWConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal amw Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalAMWConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_AMW_CONFIG_PROPERTY_UPDATE_FAILED, e);
        }
    }

    private void storePortalHttpProtectionPolicy(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        // Target is the portal <HTTP_PROTECTION_POLICY>.json file; failures map to
        // PORTAL_PROTECTION_POLICY_AGENT_DB_WRITE_FAILED.
        File portalHttpProtectionPolicyFile = getPortalHttpProtectionPolicyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalHttpProtectionPolicyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal amw Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalHttpProtectionPolicyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_PROTECTION_POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storePortalPolicy(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        // Target is the portal <POLICY>.json file, read back as POLICY inside
        // HTTP_FIREWALL_CONFIGURATION.
        File portalPolicyFile = getPortalPolicyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalPolicyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal policy local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalPolicyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storePortalHttpFWConfigProperty(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        // Target is <portal>/<HTTP_FIREWALL>/config_property.json, read back as CONFIGURATION
        // inside HTTP_FIREWALL_CONFIGURATION.
        File portalHttpFirewallConfigPropertyFile = getPortalHttpFWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), portalHttpFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Portal policy local cache file store failed. File: {0} and Exception: {1}", new Object[]{portalHttpFirewallConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.PORTAL_HTTP_FW_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppFile(DataFormat appData) throws WAFRemoteConfigurationException {
        // Writes the single identity object through WAFConfigStoreUtil.storeToLocal, which takes a
        // DataFormat directly, unlike the collection writers that pass a JSON string to
        // WAFAgentStoreUtil.storeToLocal.
        File appFile = getAppFile();
        try {
            WAFConfigStoreUtil.storeToLocal(appData, appFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "APP local cache file store failed. File: {0} and Exception: {1}", new Object[]{appFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppData(DataFormat configData) throws WAFRemoteConfigurationException {
        // Same scheme as storePortalData: each child name maps to one file, a null child skips its
        // file, and the first failing writer stops the rest. CONFIGURATION feeds five files: the
        // system firewall, HTTP firewall, AMW, TIP and RASP property files.
        Collection<DataFormat> data = configData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            storeAppSystemFirewallConfigProperty(data);
        }

        data = configData.getAllChildAsFormat("JAVA_INSTRUMENTATION_CONFIG");
        if (data != null) {
            storeAppJavaInstrumentationConfig(data);
        }

        data = configData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            storeAppHttpFWConfigProperty(data);
        }

        data = configData.getAllChildAsFormat("POLICY");
        if (data != null) {
            storeAppPolicy(data);
        }

        data = configData.getAllChildAsFormat("APP_HTTP_API");
        if (data != null) {
            storeAppAPI(data);
        }
        data = configData.getAllChildAsFormat("DEFAULT_COOKIE");
        if (data != null) {
            storeAppDefaultCookie(data);
        }
        data = configData.getAllChildAsFormat("DEFAULT_PARAM");
        if (data != null) {
            storeAppDefaultParams(data);
        }
        data = configData.getAllChildAsFormat("DEFAULT_REQ_HEADER");
        if (data != null) {
            storeAppDefaultReqHeaders(data);
        }

        data = configData.getAllChildAsFormat("SCHEMA_REGEX");
        if (data != null) {
            storeAppAPISchemaRegex(data);
        }

        data = configData.getAllChildAsFormat("ROLE");
        if (data != null) {
            storeAppRole(data);
        }

        data = configData.getAllChildAsFormat("TEMPLATE");
        if (data != null) {
            storeAppAPITemplates(data);
        }

        data = configData.getAllChildAsFormat("API_PROTECTION");
        if (data != null) {
            storeAppAPIProtection(data);
        }

        data = configData.getAllChildAsFormat("API_PROTECTION_POLICY");
        if (data != null) {
            storeAppAPIProtectionPolicies(data);
        }

        data = configData.getAllChildAsFormat("CONFIG_PROPERTY");
        if (data != null) {
            storeAppHttpAPIFWConfigProperty(data);
        }

        data = configData.getAllChildAsFormat("USER_THREAT_ACTOR");
        if (data != null) {
            storeAppUserThreatActor(data);
        }

        data = configData.getAllChildAsFormat("HTTP_PROTECTION_POLICY");
        if (data != null) {
            storeAppHttpProtectionPolicy(data);
        }

        // APP_PROTECTION is taken as a single object with getFirstChildAsFormat rather than as a
        // collection, so only its first occurrence is stored.
        DataFormat appProtectionData = configData.getFirstChildAsFormat("APP_PROTECTION");
        if (appProtectionData != null) {
            storeAppProtection(appProtectionData);
        }

        data = configData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            storeAppAMWConfigProperty(data);
        }

        data = configData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            storeAppTIPConfigProperty(data);
        }

        data = configData.getAllChildAsFormat("CONFIGURATION");
        if (data != null) {
            storeAppRASPConfigProperty(data);
        }

        // Captcha settings are also a single object; only the first CAPTCHA_CONFIGURATION child is
        // stored.
        DataFormat captchaConfigData = configData.getFirstChildAsFormat("CAPTCHA_CONFIGURATION");
        if (captchaConfigData != null) {
          storeAppCaptchaConfig(captchaConfigData);
        }
    }

   private void storeAppCaptchaConfig(DataFormat<?> captchaConfigData) throws WAFRemoteConfigurationException {

    // Stores the captcha object through WAFConfigStoreUtil.storeToLocal in the form
    // getCaptchaConfiguration reads back with getDataFromJSONFile.
    File appCaptchaConfigFile = getAppCaptchaConfigFile();
    try {
      WAFConfigStoreUtil.storeToLocal(captchaConfigData, appCaptchaConfigFile);
    } catch (GeneralException e) {
      LOGGER.log(Level.SEVERE, "Captcha config cache to file failed. File: {0} and Exception: {1}", new Object[]{appCaptchaConfigFile, e.getMessage()});
      throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.CAPTCHA_CONFIG_AGENT_DB_WRITE_FAILED, e);
    }
    }


  private void storeAppRASPConfigProperty(Collection<DataFormat> configData) throws WAFRemoteConfigurationException {
        // Writes the CONFIGURATION collection to <app>/<RASP>/config_property.json, which
        // getRASPConfiguration wraps under RASP_CONFIGURATION.
        File appRASPConfigPropertyFile = getAppRASPConfigPropertyFile();
        try {
          WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(configData, getFormatter()).toString(), appRASPConfigPropertyFile);
        } catch (GeneralException e) {
          LOGGER.log(Level.SEVERE, "RASP app config property store failed in local cache file store failed. File: {0} and Exception: {1}", new Object[]{appRASPConfigPropertyFile, e.getMessage()});
          throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.RASP_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

   private void storeAppAMWConfigProperty(Collection<DataFormat> amwConfigProperty) throws WAFRemoteConfigurationException {
        // Target is <app>/<AMW>/config_property.json; failures map to
        // AMW_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED.
        File appAMWConfigPropertyFile = getAppAMWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(amwConfigProperty, getFormatter()).toString(), appAMWConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "app AMW store failed in local cache file store failed. File: {0} and Exception: {1}", new Object[]{appAMWConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.AMW_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppTIPConfigProperty(Collection<DataFormat> tipConfigProperty) throws WAFRemoteConfigurationException {
        // Target is <app>/<TIP>/config_property.json; failures map to
        // TIP_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED.
        File appTIPConfigPropertyFile = getAppTIPConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(tipConfigProperty, getFormatter()).toString(), appTIPConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "Local cache file store failed. File: {0} and Exception: {1}", new Object[]{appTIPConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.TIP_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppHttpFWConfigProperty(Collection<DataFormat> httpConfigProperty) throws WAFRemoteConfigurationException {
        // Target is <app>/<HTTP_FIREWALL>/config_property.json, read back as CONFIGURATION inside
        // HTTP_FIREWALL_CONFIGURATION.
        File appHttpFirewallConfigPropertyFile = getAppHttpFirewallConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(httpConfigProperty, getFormatter()).toString(), appHttpFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Local cache file store failed. File: {0} and Exception: {1}", new Object[]{appHttpFirewallConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.HTTP_FW_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppHttpAPIFWConfigProperty(Collection<DataFormat> httpConfigProperty) throws WAFRemoteConfigurationException {
        // Target is <app>/<HTTP_API_FIREWALL>/config_property.json, read back as CONFIG_PROPERTY
        // inside HTTP_API_FIREWALL_CONFIGURATION.
        File appHttpAPIFirewallConfigPropertyFile = getAppHttpAPIFirewallConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(httpConfigProperty, getFormatter()).toString(), appHttpAPIFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Local cache file store failed. File: {0} and Exception: {1}", new Object[]{appHttpAPIFirewallConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.HTTP_API_FIREWALL_CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }


    private void storeAppPolicy(Collection<DataFormat> policy) throws WAFRemoteConfigurationException {
        // Target is the app <POLICY>.json file, read back as POLICY inside
        // HTTP_FIREWALL_CONFIGURATION.
        File appPolicyFile = getAppPolicyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(policy, getFormatter()).toString(), appPolicyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App policy write in local cache file store failed. File: {0} and Exception: {1}", new Object[]{appPolicyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppHttpProtectionPolicy(Collection<DataFormat> protectionPolicy) throws WAFRemoteConfigurationException {
        // Target is the app <HTTP_PROTECTION_POLICY>.json file; on the app side the stored key and
        // the read key are both HTTP_PROTECTION_POLICY.
        File appHttpProtectionPolicyFile = getAppHttpProtectionPolicyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(protectionPolicy, getFormatter()).toString(), appHttpProtectionPolicyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Http protection policy local cache file store failed. File: {0} and Exception: {1}", new Object[]{appHttpProtectionPolicyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.HTTP_PROTECTION_POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppProtection(DataFormat appProtection) throws WAFRemoteConfigurationException {
        // Writes the object's original form with getOriginal().toString() instead of
        // toOriginalData, since there is a single object rather than a collection to convert.
        File appProtectionFile = getAppProtectionFile();
        try {
            WAFAgentStoreUtil.storeToLocal(appProtection.getOriginal().toString(), appProtectionFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App protection local cache file store failed. File: {0} and Exception: {1}", new Object[]{appProtectionFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.APP_PROTECTION_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppUserThreatActor(Collection<DataFormat> appUserThreatActor) throws WAFRemoteConfigurationException {
        // Target is the app <USER_THREAT_ACTOR>.json file; failures map to
        // USER_THREATACTOR_AGENT_DB_WRITE_FAILED.
        File appUserThreatActorFile = getAppUserThreatActorFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appUserThreatActor, getFormatter()).toString(), appUserThreatActorFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App User threat actor Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{appUserThreatActorFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.USER_THREATACTOR_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppHttpFWRegex(Collection<DataFormat> appRegex) throws WAFRemoteConfigurationException {
        File appHttpFirewallRegexFile = getAppHttpFirewallRegexFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appRegex, getFormatter()).toString(), appHttpFirewallRegexFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "APP http firewall write in regex local cache file store failed. File: {0} and Exception: {1}", new Object[]{appHttpFirewallRegexFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.HTTP_FW_REGEX_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppAPIProtectionPolicies(Collection<DataFormat> apiProtectionPolicy) throws WAFRemoteConfigurationException {
        // Target is the app <HTTP_API_PROTECTION_POLICY>.json file; the log records e.toString(),
        // which includes the exception class as well as its message.
        File appAPIProtectionPolicyFile = getAppAPIProtectionPolicyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(apiProtectionPolicy, getFormatter()).toString(), appAPIProtectionPolicyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "app api protection policy store failed in local cache file store failed. File: {0} and Exception: {1}", new Object[]{appAPIProtectionPolicyFile, e.toString()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.API_PROTECTION_POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppAPI(Collection<DataFormat> apiDataCollection) throws WAFRemoteConfigurationException {
        // Target is the app <API>.json file, read back under APP_HTTP_API; failures map to
        // API_AGENT_DB_WRITE_FAILED.
        File appAPIFile = getAppAPIFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(apiDataCollection, getFormatter()).toString(), appAPIFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "API cache to file failed. File: {0} and Exception: {1}", new Object[]{appAPIFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.API_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppDefaultReqHeaders(Collection<DataFormat> appDefaultReqHeaders) throws WAFRemoteConfigurationException {
        // Target is the app <DEFAULT_REQ_HEADER>.json file, read back under DEFAULT_REQ_HEADER.
        File appDefaultReqHeaderFile = getAppDefaultReqHeaderFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appDefaultReqHeaders, getFormatter()).toString(), appDefaultReqHeaderFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Default header local cache file store failed. File: {0} and Exception: {1}", new Object[]{appDefaultReqHeaderFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.DEFAUlT_HEADER_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppDefaultParams(Collection<DataFormat> appDefaultParams) throws WAFRemoteConfigurationException {
        // Target is the app <DEFAULT_PARAM>.json file, read back under DEFAULT_PARAM.
        File appDefaultParamFile = getAppDefaultParamFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appDefaultParams, getFormatter()).toString(), appDefaultParamFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Default param Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{appDefaultParamFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.DEFAULT_PARAM_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppDefaultCookie(Collection<DataFormat> appDefaultCookie) throws WAFRemoteConfigurationException {
        // Target is the app <DEFAULT_COOKIE>.json file, read back under DEFAULT_COOKIE.
        File appDefaultCookieFile = getAppDefaultCookieFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appDefaultCookie, getFormatter()).toString(), appDefaultCookieFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Default cookie, local cache file store failed. File: {0} and Exception: {1}", new Object[]{appDefaultCookieFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.DEFAULT_COOKIE_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppRole(Collection<DataFormat> role) throws WAFRemoteConfigurationException {
        // Target is the app file named from HTTP_API_ROLE, stored from and read back under ROLE.
        File appRoleFeatureOperationFile = getAppRoleFeatureOperationFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(role, getFormatter()).toString(), appRoleFeatureOperationFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Role Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{appRoleFeatureOperationFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.ROLE_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppAPISchemaRegex(Collection<DataFormat> appRegex) throws WAFRemoteConfigurationException {
        // Target is the app <SCHEMA_REGEX>.json file, read back under SCHEMA_REGEX.
        File appAPISchemaRegexFile = getAppAPISchemaRegexFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(appRegex, getFormatter()).toString(), appAPISchemaRegexFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "APP schema regex local cache file store failed. File: {0} and Exception: {1}", new Object[]{appAPISchemaRegexFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.SCHEMA_REGEX_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppAPITemplates(Collection<DataFormat> templates) throws WAFRemoteConfigurationException {
        // Target is the app <TEMPLATE>.json file, read back under TEMPLATE.
        File appAPITemplateFile = getAppAPITemplateFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(templates, getFormatter()).toString(), appAPITemplateFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App API Template write in local cache file store failed. File: {0} and Exception: {1}", new Object[]{appAPITemplateFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.API_TEMPLATES_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppAPIProtection(Collection<DataFormat> apiProtection) throws WAFRemoteConfigurationException {
        // Target is the app <API_PROTECTION>.json file. It throws the same
        // API_PROTECTION_POLICY_AGENT_DB_WRITE_FAILED code as storeAppAPIProtectionPolicies, so
        // the code alone does not tell which of the two files failed.
        File apiProtectionFile = getApiProtectionFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(apiProtection, getFormatter()).toString(), apiProtectionFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "APP API protection Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{apiProtectionFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.API_PROTECTION_POLICY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppJavaInstrumentationConfig(Collection<DataFormat> javaInstrumentationConfigDataCollection) throws WAFRemoteConfigurationException {
        // Target is the app <JAVA_INSTRUMENTATION>.json file; failures map to
        // JAVA_INSTRUMENTATION_AGENT_DB_WRITE_FAILED.
        File appJavaInstrumentationConfigFile = getAppJavaInstrumentationConfigFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(javaInstrumentationConfigDataCollection, getFormatter()).toString(), appJavaInstrumentationConfigFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Java Instrumentation Config local cache file store failed. File: {0} and Exception: {1}", new Object[]{appJavaInstrumentationConfigFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.JAVA_INSTRUMENTATION_AGENT_DB_WRITE_FAILED, e);
        }
    }

    private void storeAppSystemFirewallConfigProperty(Collection<DataFormat> data) throws WAFRemoteConfigurationException {
        // Target is <app>/_m_system_firewall/config_property.json, the first of the five files
        // filled from the app's CONFIGURATION collection.
        File appSystemFirewallConfigPropertyFile = getAppSystemFWConfigPropertyFile();
        try {
            WAFAgentStoreUtil.storeToLocal(WAFConfigStoreUtil.toOriginalData(data, getFormatter()).toString(), appSystemFirewallConfigPropertyFile);
        } catch (GeneralException e) {
            LOGGER.log(Level.SEVERE, "App Config Property local cache file store failed. File: {0} and Exception: {1}", new Object[]{appSystemFirewallConfigPropertyFile, e.getMessage()});
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.CONFIG_PROPERTY_AGENT_DB_WRITE_FAILED, e);
        }
    }

    void clearLocalCache() throws WAFRemoteConfigurationException {
        // Removes the portal directory, app data included, then its _fresh and _archive siblings.
        // If the portal directory does not exist the method does nothing at all, so siblings left
        // over from earlier staging are kept. The sibling paths can still be derived after the
        // delete because getCanonicalPath does not require the path to exist.
        if (portalDirectory.exists()) {
            if (!FileUtil.deleteDir(portalDirectory)) {
                LOGGER.log(Level.SEVERE, "Failed to delete portal folder.Folder :{0}", portalDirectory.getPath());
                throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.AGENT_DB_DELETE_FAILED);
            }
            //delete fresh and archive folder
            clearAllTempConfig();
        }
    }

    private File getPortalSystemFWConfigPropertyFile() {
        // Portal module property files sit at <portalDirectory>/<module>/config_property.json and
        // flat lists at <portalDirectory>/<name>.json; this one uses a literal _m_system_firewall
        // folder instead of a WAFStoreConstant value. Each getter builds its path on every call
        // from the current portalDirectory, so paths follow makePrimaryConfig's reassignment.
        return new File(portalDirectory, "_m_system_firewall" + File.separator + "config_property.json");
    }

    private File getPortalTIPConfigPropertyFile() {
        // The TIP and AMW folder names are shared with the app getters; only the base directory
        // separates the portal copy from the app copy.
        return new File(portalDirectory, WAFStoreConstant.TIP + File.separator + "config_property.json");
    }

    private File getPortalAMWConfigPropertyFile() {
        return new File(portalDirectory, WAFStoreConstant.AMW + File.separator + "config_property.json");
    }

    private File getPortalHttpProtectionPolicyFile() {
        return new File(portalDirectory, WAFStoreConstant.HTTP_PROTECTION_POLICY + ".json");
    }

    private File getPortalLocationFile() {
        return new File(portalDirectory, WAFStoreConstant.LOCATION + ".json");
    }

    private File getPortalUserThreatActorFile() {
        return new File(portalDirectory, WAFStoreConstant.USER_THREAT_ACTOR + ".json");
    }

    private File getPortalIPGroupFile() {
        return new File(portalDirectory, WAFStoreConstant.IP_GROUP + ".json");
    }


    private File getPortalHttpFWRegexFile() {
        return new File(portalDirectory, WAFStoreConstant.HTTP_FW_REGEX + ".json");
    }

    private File getPortalInboundLoadBalancerIPFile() {
        return new File(portalDirectory, WAFStoreConstant.INBOUND_LOADBALANCER_IP_LIST + ".json");
    }

    private File getPortalPIICategoryFile() {
        return new File(portalDirectory, WAFStoreConstant.PII_CATEGORY + ".json");
    }

    private File getPortalPolicyFile() {
        return new File(portalDirectory, WAFStoreConstant.POLICY + ".json");
    }

    private File getPortalHttpFWConfigPropertyFile() {
        return new File(portalDirectory, WAFStoreConstant.HTTP_FIREWALL + File.separator + "config_property.json");
    }

    private File getPortalHttpAPIFWConfigPropertyFile() {
        return new File(portalDirectory, WAFStoreConstant.HTTP_API_FIREWALL + File.separator + "config_property.json");
    }

    private File getAppFile() {
        // App getters resolve against appDirectory, so the identity file sits at
        // <portalDirectory>/<appName>/<APP>.json and moves with the portal directory when it is
        // promoted.
        return new File(appDirectory, WAFStoreConstant.APP + ".json");
    }

    private File getAppSystemFWConfigPropertyFile() {
        // Same literal _m_system_firewall folder as the portal getter, under the app directory
        // instead.
        return new File(appDirectory, "_m_system_firewall" + File.separator + "config_property.json");
    }

    private File getAppJavaInstrumentationConfigFile() {
        return new File(appDirectory, WAFStoreConstant.JAVA_INSTRUMENTATION + ".json");
    }

    private File getAppAMWConfigPropertyFile() {
        return new File(appDirectory, WAFStoreConstant.AMW + File.separator + "config_property.json");
    }

    private File getAppTIPConfigPropertyFile() {
        return new File(appDirectory, WAFStoreConstant.TIP + File.separator + "config_property.json");
    }

    private File getAppRASPConfigPropertyFile() {
        // RASP has only an app-level property file; no portal getter uses this folder name.
        return new File(appDirectory, WAFStoreConstant.RASP + File.separator + "config_property.json");
    }

    private File getAppCaptchaConfigFile() {
      return new File(appDirectory, WAFStoreConstant.CAPTCHA_CONFIG + ".json");
    }

    private File getAppProtectionFile() {
        return new File(appDirectory, WAFStoreConstant.APP_PROTECTION + ".json");
    }


    private File getAppHttpFirewallRegexFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_FW_REGEX + ".json");
    }

    private File getAppUserThreatActorFile() {
        return new File(appDirectory, WAFStoreConstant.USER_THREAT_ACTOR + ".json");
    }

    private File getAppHttpProtectionPolicyFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_PROTECTION_POLICY + ".json");
    }

    private File getAppPolicyFile() {
        return new File(appDirectory, WAFStoreConstant.POLICY + ".json");
    }

    private File getAppHttpFirewallConfigPropertyFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_FIREWALL + File.separator + "config_property.json");
    }

    private File getAppHttpAPIFirewallConfigPropertyFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_API_FIREWALL + File.separator + "config_property.json");
    }

    private File getApiProtectionFile() {
        return new File(appDirectory, WAFStoreConstant.API_PROTECTION + ".json");
    }

    private File getAppDefaultCookieFile() {
        return new File(appDirectory, WAFStoreConstant.DEFAULT_COOKIE + ".json");
    }

    private File getAppDefaultReqHeaderFile() {
        return new File(appDirectory, WAFStoreConstant.DEFAULT_REQ_HEADER + ".json");
    }

    private File getAppDefaultParamFile() {
        return new File(appDirectory, WAFStoreConstant.DEFAULT_PARAM + ".json");
    }

    private File getAppAPISchemaRegexFile() {
        return new File(appDirectory, WAFStoreConstant.SCHEMA_REGEX + ".json");
    }

    private File getAppAPITemplateFile() {
        return new File(appDirectory, WAFStoreConstant.TEMPLATE + ".json");
    }

    private File getAppRoleFeatureOperationFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_API_ROLE + ".json");
    }

    private File getAppAPIProtectionPolicyFile() {
        return new File(appDirectory, WAFStoreConstant.HTTP_API_PROTECTION_POLICY + ".json");
    }

    private File getAppAPIFile() {
        return new File(appDirectory, WAFStoreConstant.API + ".json");
    }

    /**
     * Fixed to JSON: the writers use it to turn collections back into JSON text, and the readers
     * use it to create the containers they fill, so the files and the rebuilt trees share one
     * format.
     */
    @Override
    public FormatFactory getFormatter() {
        return FormatFactory.JSON;
    }
}
