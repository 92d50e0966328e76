/*
 * Reads JSON files of the configuration store into DataFormat wrappers and writes wrappers back as
 * text. A missing file reads as null rather than an error. An unreadable file or malformed JSON
 * becomes a GeneralException that names the file. Writes go through WAFAgentStoreUtil, which
 * creates parent folders first.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.WAFAgentStoreUtil;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFRemoteConfigurationException;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.format.JSONDataFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the configuration store's files.
 */
public class WAFConfigStoreUtil {

    /**
     * Scratch child key that toOriginalData uses to let the format convert a collection.
     */
    private static final String DATA = "data";

    public static void createDirectories(File directory) throws WAFConfigurationException {
        try {
            Files.createDirectories(directory.toPath());
        } catch (IOException e) {
            // Any IOException, such as the path existing as a plain file, is reported as
            // AGENT_DB_CREATE_FAILED.
            throw new WAFRemoteConfigurationException(WAFRemoteConfigurationException.WAFRemoteConfiguartionErrorCode.AGENT_DB_CREATE_FAILED, e);
        }
    }

    /**
     * @return one DataFormat per object of the file's JSON array, or null when the file is missing
     */
    public static Collection<DataFormat> getDataAsCollectionFromJSONFile(File file) throws GeneralException {
        String text = read(file);
        if (text == null) {
            return null;
        }
        try {
            // An empty array gives an empty list, not null. An element that is not an object makes
            // getJSONObject throw, which is reported as an invalid array.
            JSONArray array = new JSONArray(text);
            List<DataFormat> data = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                data.add(new JSONDataFormat(array.getJSONObject(i)));
            }
            return data;
        } catch (JSONException e) {
            throw new GeneralException("Invalid JSON array in " + file.getPath(), e);
        }
    }

    /**
     * @return the file's JSON object, or null when the file is missing
     */
    public static DataFormat getDataFromJSONFile(File file) throws GeneralException {
        String text = read(file);
        if (text == null) {
            return null;
        }
        try {
            return new JSONDataFormat(new JSONObject(text));
        } catch (JSONException e) {
            throw new GeneralException("Invalid JSON object in " + file.getPath(), e);
        }
    }

    /**
     * Checking existence first lets callers tell an absent file (null) from a failed read
     * (exception).
     */
    private static String read(File file) throws GeneralException {
        if (!file.exists()) {
            return null;
        }
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GeneralException("Failed to read " + file.getPath(), e);
        }
    }

    /**
     * @return the collection in the format's own form, e.g. a JSONArray for JSON
     */
    public static Object toOriginalData(Collection<DataFormat> data, FormatFactory formatter) {
        // Puts the collection under the scratch key in a fresh holder so the format builds its own
        // container, then returns just that child.
        DataFormat holder = formatter.newInstance();
        holder.putChildViaFormat(DATA, data);
        return holder.get(DATA);
    }

    public static void storeToLocal(DataFormat<?> data, File file) throws GeneralException {
        // Stores the text form of the wrapped original object, replacing any existing file at that
        // path.
        WAFAgentStoreUtil.storeToLocal(data.getOriginal().toString(), file);
    }
}
