package com.zoho.security.agent;

import com.zoho.security.util.FileUtil;
import com.zoho.security.util.error.GeneralException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * File operations of the agent's local store.
 */
public class WAFAgentStoreUtil {

    private static final String REMOTE_CONFIG_DIR = "remote_config";

    /**
     * @return the folder under the agent DB location that holds the configuration pushed by the
     *         control plane
     */
    public static String getServerRemoteConfigDir(String agentDBLocation) {
        return new File(agentDBLocation, REMOTE_CONFIG_DIR).getPath();
    }

    /**
     * Moves a file or directory to the target path, deleting whatever is there first.
     */
    public static void moveFileWithReplace(String source, String target) throws IOException {
        File targetFile = new File(target);
        if (targetFile.exists() && !FileUtil.deleteDir(targetFile)) {
            throw new IOException("Failed to delete " + target);
        }
        Files.move(Paths.get(source), targetFile.toPath());
    }

    /**
     * Writes the text to the file, creating its parent folders.
     */
    public static void storeToLocal(String data, File file) throws GeneralException {
        try {
            Path path = file.toPath();
            Files.createDirectories(path.toAbsolutePath().getParent());
            Files.writeString(path, data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GeneralException("Failed to write " + file.getPath(), e);
        }
    }
}
